/*
 * Wraps one map key with a mutable Byte value so it can be handed out as a Map.Entry, and forwards
 * each value change to the object reached through the owning de. The entry keeps the value it was
 * built with in a and the current value in d. Equality and hashing use the current value. Two
 * helper operations, hashing the value and forwarding a write, run through call sites that are
 * linked on first use by the bootstrap method SA and then cached in the Linkage$ slots, so that
 * later calls skip the lookup.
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
 * Equality and hashing follow d, which setValue changes, so an entry used as a key in a hash-based
 * collection can stop being found after its value is set.
 */
class df implements Map.Entry {
    /**
     * The key, returned unchanged by getKey.
     */
    final Object b;
    /**
     * The owning object; a(Byte) reaches through c.a.a to find the target each write is forwarded
     * to.
     */
    final de c;
    /**
     * The value given at construction; nothing in this class reassigns it after the constructor.
     */
    final Byte a;
    /**
     * The current value, starting equal to a and replaced on every a(Byte) or setValue call.
     */
    private Byte d;

    df(de owner, Byte initialValue, Object key) {
        this.c = owner;
        this.a = initialValue;
        this.b = key;
        this.d = this.a;
    }

    @Override
    public boolean equals(Object obj) {
        // Objects.equals lets a null key or value compare without throwing; only the current value
        // d takes part, never a.
        return (obj instanceof Map.Entry) && java.util.Objects.equals(((Map.Entry) obj).getKey(), b) && java.util.Objects.equals(((Map.Entry) obj).getValue(), d);
    }

    @Override
    public Object getKey() {
        return b;
    }

    public Byte a() {
        return d;
    }

    @Override
    public int hashCode() {
        // A null key throws NullPointerException here, unlike equals, which tolerates null.
        return b.hashCode() + site$0(d);
    }

    public Byte a(Byte newValue) {
        // d is assigned before the forwarded call, so if site$1 throws, this entry already reports
        // the new value.
        d = newValue;
        return site$1(c.a.a, b, newValue);
    }

    @Override
    public Object setValue(Object value) {
        // A value that is not a Byte fails the cast with ClassCastException before d changes.
        return a((Byte) value);
    }

    @Override
    public Object getValue() {
        return a();
    }

    // Resolves a call site by decoding the owner class, method name and descriptor from the encoded string.
    private static Object SA(MethodHandles.Lookup lookup, String varName, MethodType invokedType, String encoded) {
        int       attempt = 0        ;
        Object     result = null     ;
        int         state = 0        ;
        Exception failure = null     ;
        // The state bit is set on entry, so the body runs at most once; an exception leads back to
        // the test, which now ends the loop, and BootstrapMethodError is thrown without the caught
        // exception.
        loop:
        while (!((state & (1 << 1)) != 0)) {
            state |= 1 << 1;
            try {
                Class<?> fw;
                String   mName;
                MethodType mType;
                char[]   data;
                {
                    int   a, b, c, d    ;
                    int[] key           ;
                    {
                        a = 0            ;
                        b = 0            ;
                        c = 0            ;
                        d = 0            ;
                        // The key is four ints built from the first eight chars of varName; for
                        // example, key[0] holds chars[1] in its high 16 bits and chars[0] in its
                        // low 16. A shorter name throws inside the try and so ends in
                        // BootstrapMethodError.
                        char chars[]      = varName.toCharArray()        ;
                        key               = new int[4]                   ;
                        key[0]           |= chars[1] << 16 | chars[0]    ;
                        key[1]           |= chars[3] << 16 | chars[2]    ;
                        key[2]           |= chars[5] << 16 | chars[4]    ;
                        key[3]           |= chars[7] << 16 | chars[6]    ;
                    }
                    data = encoded.toCharArray();
                    for (int i = 0, max = data.length; i < max; ++i) {
                        // At each index that is a multiple of eight, the four accumulators are
                        // stirred for 48 rounds with the key; this state carries over from one
                        // block of eight chars to the next.
                        if (i % 8 == 0) {
                            for (int j = 0; j <= 47; ++j) {
                                b += a + ((a << 6) ^ (a >> 8)) + (key[j % 4] + j);
                                a += b + ((b << 6) ^ (b >> 8)) + (key[j % 4] + j);
                                d += c + ((c << 6) ^ (c >> 8)) + (key[j % 4] + j);
                                c += d + ((d << 6) ^ (d >> 8)) + (key[j % 4] + j);
                            }
                        }
                        // Within a block, positions use a, b, c, d in turn, twice over; a and c
                        // give their upper 16 bits, b and d their low bits once narrowed to char.
                        switch (i % 8) {
                            case 0: data[i] ^= a >> 16; break;
                            case 1: data[i] ^= b      ; break;
                            case 2: data[i] ^= c >> 16; break;
                            case 3: data[i] ^= d      ; break;
                            case 4: data[i] ^= a >> 16; break;
                            case 5: data[i] ^= b      ; break;
                            case 6: data[i] ^= c >> 16; break;
                            case 7: data[i] ^= d      ; break;
                        }
                    }
                }
                // Decoded layout: data[0] picks the lookup kind and data[1] is the class-name
                // length, with the name starting at index 2. For example, with data[1] = 5 the
                // name spans indices 2 to 6, index 7 holds the method-name length, the name starts
                // at 8, and the rest is the descriptor.
                fw = Class.forName(new String(data, 2, data[1]));
                // 184 selects a static lookup; any other value selects a virtual lookup, whose
                // receiver becomes the first parameter.
                switch (data[0]) {
                    case 184: {
                        mName = new String(data, 3 + data[1], data[2 + data[1]])             ;
                        mType = MethodType.fromMethodDescriptorString(new String(data, 3 + data[1] + data[2 + data[1]], data.length - (3 + data[1] + data[2 + data[1]])), df.class.getClassLoader());
                        // asType adapts the handle to the exact type the caller requested;
                        // ConstantCallSite then fixes that target permanently.
                        return new ConstantCallSite(lookup.findStatic(fw, mName, mType).asType(invokedType));
                    }
                    default: {
                        mName = new String(data, 3 + data[1], data[2 + data[1]])             ;
                        mType = MethodType.fromMethodDescriptorString(new String(data, 3 + data[1] + data[2 + data[1]], data.length - (3 + data[1] + data[2 + data[1]])), df.class.getClassLoader());
                        return new ConstantCallSite(lookup.findVirtual(fw, mName, mType).asType(invokedType));
                    }
                }
            }
            catch (Exception caught) {
                failure = caught;
                continue loop;
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * Uses slot 0: it links once through handle$0 with type (Object)int and caches either the call
     * site or the LinkageError. The Object parameter and int cast are required for invokeExact to
     * match type$1 exactly.
     */
    private static int site$0(Object receiver) {
        Linkage$ cache = Linkage$.cells.get(0);
        if (cache == null) {
            try {
                cache = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(0, null, e);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Uses slot 1; a reflective failure is turned into a LinkageError and cached, so every later
     * call rethrows that same error.
     */
    private static MethodHandle handle$0() {
        Linkage$ cache = Linkage$.cells.get(1);

        if (cache == null) {
            try {
                cache = Linkage$.keep(1, MethodHandles.lookup().findStatic(df.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                cache = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                cache = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Matches the parameter list and Object return of SA, the only shape findStatic will accept.
     */
    private static MethodType type$0() {
        Class<?>[] types = new Class<?>[4];
        types[0] = MethodHandles.Lookup.class;
        types[1] = java.lang.String.class;
        types[2] = MethodType.class;
        types[3] = java.lang.String.class;

        return MethodType.methodType(Object.class, types);
    }

    private static MethodType type$1() {
        Class<?>[] types = new Class<?>[1];
        types[0] = Object.class;

        return MethodType.methodType(int.class, types);
    }

    /**
     * Uses slot 2, linked with three Object parameters and a Byte result, which matches type$2.
     */
    private static Byte site$1(Object target, Object key, Object value) {
        Linkage$ cache = Linkage$.cells.get(2);
        if (cache == null) {
            try {
                cache = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (Byte) ((CallSite) cache.get()).getTarget().invokeExact(target, key, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] types = new Class<?>[3];
        types[0] = Object.class;
        types[1] = Object.class;
        types[2] = Object.class;

        return MethodType.methodType(Byte.class, types);
    }

    // Caches linked call sites and method handles, one slot per site.
    private static final class Linkage$ {
        /**
         * Slots 0 and 2 hold call sites, and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(3);
        final Object                                value                                    ;
        final LinkageError                          error                                    ;
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage$ keep(int i, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so threads racing on first use all end
            // up with whichever entry landed first.
            cells.compareAndSet(i, null, new Linkage$(value, error));
            return cells.get   (i);
        }
        Object get() {
            if (error != null) {
                // A cached linkage failure is rethrown on every use, not retried.
                throw error;
            }
            return value;
        }
        /**
         * args are lookup, name, type and extra; a result that is not a CallSite, or whose target
         * type differs from args[2], is rejected. An Error passes through, and any other throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    if (!((CallSite) result).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return result;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first; its result
                // then passes through identity on the class in args[2], which casts it to that
                // type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Passes through a LinkageError cause as it is; otherwise it maps the reflective exception
         * to the matching LinkageError, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable>
        RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

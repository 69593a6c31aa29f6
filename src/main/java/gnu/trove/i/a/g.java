/*
 * Keeps a running int total: a(Object) adds the int that the slot-0 call site returns for each
 * object, and a() reads the total. That site is linked on first use through a bootstrap handle
 * cached in slot 1. rL, which has the bootstrap's parameters, rebuilds an owner class, method name
 * and descriptor from an encoded string and binds them to a ConstantCallSite. The first site,
 * handle or LinkageError stored in each slot of Linkage$.cells serves every later call.
 */
package gnu.trove.i.a;

import gnu.trove.visit.l;
import gnu.trove.g.aj;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Sums an int value computed for each object.
 */
public final class g implements aj {
    /**
     * int addition wraps: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
     */
    private int           b;
    final l a;
    
    public g(l referer) {
        a = referer;
        b = 0;
    }

    
    /**
     * Returns 0 until the first value is added.
     */
    public int a() {
        
        return b;
    }


    /**
     * Example: objects mapping to 3 and 4 leave 7; the method always returns true.
     */
    @Override
    public final boolean a(Object value) {

        b += site$0(value);
        
        return true;
    }
    
    private static Object rL(MethodHandles.Lookup caller, String name, MethodType kind, String bytes) {
        // The first eight chars of name form the key; with fewer, the indexing throws and rL ends
        // in BootstrapMethodError.
        int i, length, state = 0, vector_0, vector_1, vector_2, vector_3;
        int[] buffer;
        char buff[];
        char data[];
        Class<?> owner;
        MethodHandle method;
        Exception failure;
        // state becomes 2 inside the first pass, so a continue after a caught exception leaves the
        // loop for the throw.
        while (state == 0) {
            try {
                state = 2;
                vector_0 = vector_1 = vector_2 = vector_3 = 0;
                buffer = new int[4];
                buff = name.toCharArray();

                // Each key int holds two name chars with the odd one high: chars 0x61, 0x62 give
                // 0x00620061.
                buffer[0] = buff[1] << 16 | buff[0];
                buffer[1] = buff[3] << 16 | buff[2];
                buffer[2] = buff[5] << 16 | buff[4];
                buffer[3] = buff[7] << 16 | buff[6];

                length = (data = bytes.toCharArray()).length;
                for (i = 0; i < length; ++ i) {
                    // Before chars 0, 8, 16 and so on, 48 rounds remix the four state ints with
                    // the key.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; ++ j) {
                            vector_1 += vector_0 + (vector_0 << 6 ^ vector_0 >> 8) + (buffer[j % 4] + j);
                            vector_0 += vector_1 + (vector_1 << 6 ^ vector_1 >> 8) + (buffer[j % 4] + j);
                            vector_3 += vector_2 + (vector_2 << 6 ^ vector_2 >> 8) + (buffer[j % 4] + j);
                            vector_2 += vector_3 + (vector_3 << 6 ^ vector_3 >> 8) + (buffer[j % 4] + j);
                        }
                    }
                    // Even positions take the high 16 bits of vector_0 or vector_2, and odd
                    // positions take vector_1 or vector_3 directly; the char XOR keeps the low 16
                    // bits.
                    switch (i % 8) {
                        case 0: data[i] ^= vector_0 >> 16; break;
                        case 1: data[i] ^= vector_1; break;
                        case 2: data[i] ^= vector_2 >> 16; break;
                        case 3: data[i] ^= vector_3; break;
                        case 4: data[i] ^= vector_0 >> 16; break;
                        case 5: data[i] ^= vector_1; break;
                        case 6: data[i] ^= vector_2 >> 16; break;
                        case 7: data[i] ^= vector_3; break;
                    }
                }
                // data[1] is the owner name length and the name starts at 2, followed by the
                // method name length, the method name and the descriptor. Example: data[1] = 4 and
                // a name length of 2 give the owner at 2..5, the name at 7..8 and the descriptor
                // from 9.
                owner = Class.forName(new String(data, 2, data[1]));
                // 184 picks findStatic; other values pick findVirtual, with the receiver as the
                // handle's first parameter.
                switch (data[0]) {
                    case 184:
                        method = caller.findStatic(owner,
                            new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
                                    g.class.getClassLoader())); break;
                    default:
                        method = caller.findVirtual(owner,
                            new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
                                    g.class.getClassLoader())); break;
                }
                // Converts to the call-site type; a failure ends in BootstrapMethodError.
                method = method.asType(kind);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return new ConstantCallSite(method);
        }
        throw new BootstrapMethodError();
    }


    /**
     * invokeExact needs the exact (Object)int type that site checked against type$1; the int cast
     * keeps the call's type matching.
     */
    private static int site$0(Object value) {
        
        Linkage$ linkage;
        CallSite callsite;
        
        linkage = Linkage$.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                                ""),
                        null);
            } catch (LinkageError e) {
                // Caching the error makes later calls rethrow it instead of relinking.
                linkage = Linkage$.keep(0, null, e);
            }
        }

        try {
            callsite = (CallSite) linkage.get();
            return (int) callsite.getTarget().invokeExact(value);
        } catch (Throwable t) {
            // pass rethrows t unchanged.
            throw Linkage$.pass(t);
        }
    }

    
    /**
     * Finds the static bootstrap of type type$0 in g and caches it, or the error, in slot 1.
     */
    private static MethodHandle handle$0() {

        Linkage$ linkage;
        MethodHandle handle;

        linkage = Linkage$.cells.get(1);

        if (linkage != null) {

        } else {

            try {

                handle = MethodHandles.lookup().findStatic(g.class, "",
                        type$0());
                linkage = Linkage$.keep(1, handle, null);

            } catch (ReflectiveOperationException e) {

                // Reflective exceptions become LinkageErrors before caching, so get() can throw
                // them unchecked.
                linkage = Linkage$.keep(1, null, Linkage$.failure(e));

            } catch (LinkageError e) {

                linkage = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }


    private static MethodType type$0() {
        
        return MethodType.methodType(Object.class, new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class, String.class
        });
    }

    private static MethodType type$1() {

        return MethodType.methodType(int.class, new Class<?>[] {
                Object.class
        });
    }
    
    private static final class Linkage$ {
        
        static final AtomicReferenceArray<Linkage$> cells;
    
        static {
            // Slot 0 holds the call site and slot 1 the bootstrap handle.
            cells = new AtomicReferenceArray<Linkage$>(2);
        }
        
        final Object value;

        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }


        /**
         * Only an empty slot is filled, so racing threads all get the first stored entry, not
         * necessarily their own.
         */
        static Linkage$ keep(int mask, Object v, LinkageError e) {
            cells.compareAndSet(mask, null, new Linkage$(v, e));

            return cells.get(mask);
        }


        /**
         * Rethrows the cached linking error, if there is one.
         */
        Object get() {

            if (error != null) {
                throw error;
            }
            return value;
        }


        /**
         * tv[2] is the requested type, and the bootstrap's result must be a CallSite with exactly
         * that target type. Errors are rethrown; other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle m, Object... tv) {
            
            Object result;
            
            try {
                result = m.invokeWithArguments(tv);
                if (!(result instanceof CallSite)) throw new ClassCastException();

                if (!((CallSite) result).getTarget().type().equals(tv[2])) {
                    throw new WrongMethodTypeException();
                }
                return (CallSite) result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }


        /**
         * Rejects handles with fewer than two parameters or a non-Lookup first parameter, then
         * casts the result to class tv[2] through an identity handle.
         */
        static Object constant(MethodHandle m, Object... tv) {
            try {
                if ((m.type().parameterCount() < 2) || (m.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) tv[2]).invoke(m.invokeWithArguments(tv));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }


        /**
         * Returns a LinkageError cause unchanged; otherwise maps access, missing-method and
         * missing-field exceptions to their Error types and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            String m;
            LinkageError v;
            
            if (e.getCause() instanceof LinkageError) { 
            	return (LinkageError) e.getCause();
            }

            v = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException) {
                m = e.getMessage();

                v = new IllegalAccessError(m);
            }
            if (e instanceof NoSuchMethodException) {
                m = e.getMessage();

                v = new NoSuchMethodError(m);
            }
            if (e instanceof NoSuchFieldException) {
                m = e.getMessage();

                v = new NoSuchFieldError(m);
            }
            v.initCause(e.getCause() == null ? e : e.getCause());

            return v;
        }


        /**
         * T is inferred unchecked, so checked throwables escape unwrapped; callers write throw
         * pass(t) so the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            
            throw (T) e;
        }
    }
}

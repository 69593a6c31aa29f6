/*
 * Feeds characters one at a time into the StringBuilder in a, and before every character except
 * the first it also passes the result of bX$dz.y to a second write. Neither write is a direct
 * call. site$0 and site$1 each link a call site once through the bootstrap handle from handle$0,
 * cache the outcome in a slot of Linkage$.cells, and invoke the cached target on later calls. OZ
 * is a bootstrap that rebuilds a class, a method name and a descriptor from an encoded string,
 * then binds them into a ConstantCallSite. Linkage$ records each outcome as either a value or a
 * LinkageError, so a failed link fails the same way on every later call.
 */
package gnu.trove.f.b;

import gnu.trove.g.q;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ih implements q {
    final StringBuilder a;
    /**
     * Stays true until the first character arrives, so only later characters get the extra site$0
     * write. For input 'x','y' the calls run site$1(x), then site$0, then site$1(y).
     */
    private boolean c;
    final ig b;

    ih(ig owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(char value) {
        if (c) {
            c = false;
        } else {
            site$0(a, bX$dz.y(""));
        }
        site$1(a, value);
        return true;
    }

    // Bootstrap method: decodes the target class, method name and descriptor from the encoded argument
    // using a key taken from the invoked name, then binds a constant call site to that method.
    private static Object OZ(MethodHandles.Lookup caller, String invokedName, MethodType invokedType, String encoded) {
        int d0 = 0, d1 = 0;
        int d2 = 0, d3 = 0;

        boolean done = false;
        Exception failure = null;
        // The loop body always runs exactly once, because done is set before any step that can
        // throw. A failure is recorded in the catch, and the method then falls through to
        // BootstrapMethodError.
        while (!done) {
            try {
                done = true;

                // The first eight chars of invokedName are paired, low char first, into four
                // 32-bit key words. A name shorter than eight chars throws here and ends in
                // BootstrapMethodError.
                int[] key = new int[4];
                char[] name = invokedName.toCharArray();

                key[0] = (name[1] << 16) | name[0];
                key[1] = (name[3] << 16) | name[2];
                key[2] = (name[5] << 16) | name[4];
                key[3] = (name[7] << 16) | name[6];

                char[] data = encoded.toCharArray();

                // Every eighth char, 48 mixing rounds fold the key into d0..d3. Those words carry
                // over between blocks, so each block's keystream depends on all earlier blocks.
                for (int b = 0, i = 0, l = data.length; i < l; i++) {
                    if ((i % 8) == 0) {
                        for (int j = 0; j <= 0x2f; j++) {
                            d1 += d0 + ((d0 << 6) ^ (d0 >> 8)) + (key[j % 4] + j);
                            d0 += d1 + ((d1 << 6) ^ (d1 >> 8))  + (key[j % 4] + j);
                            d3 += d2 + ((d2 << 6) ^ (d2 >> 8)) + (key[j % 4] + j);
                            d2 += d3 + ((d3 << 6) ^ (d3 >> 8))  + (key[j % 4] + j);
                        }
                    }
                    // Positions 4 to 7 reuse the same four words as positions 0 to 3 within a
                    // block. Even positions take the high half of d0 or d2, and odd positions take
                    // d1 or d3 whole.
                    switch (i % 8) {
                        case 0:
                            b = (d0 >> 16);
                            break;
                        case 1:
                            b = d1;
                            break;
                        case 2:
                            b = (d2 >> 16);
                            break;
                        case 3:
                            b = d3;
                            break;
                        case 4:
                            b = (d0 >> 16);
                            break;
                        case 5:
                            b = d1;
                            break;
                        case 6:
                            b = (d2 >> 16);
                            break;
                        case 7:
                            b = d3;
                        break;
                    }
                    // The compound XOR narrows the result back to char, so only the low 16 bits of
                    // b change the data.
                    data[i] ^= b;
                }
                // The decoded layout is as follows: data[0] is a kind, data[1] is the class-name
                // length n, and the class name fills 2..n+1. data[n+2] is the method-name length
                // m, the name starts at n+3, and the descriptor fills the rest. For example, with
                // n=5 and m=3 the class name is chars 2..6, m sits at 7, the name is 8..10, and
                // the descriptor starts at 11.
                Class<?> decodedClass = Class.forName(String.valueOf(data, 2, data[1]));

                MethodHandle handle;
                // A kind of 0xb8 selects findStatic, and any other value selects findVirtual.
                switch (data[0]) {
                    case 0xb8:
                        handle = caller.findStatic(decodedClass, String.valueOf(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(String.valueOf(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), ih.class.getClassLoader()));
                        break;
                    default:
                        handle = caller.findVirtual(decodedClass, String.valueOf(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(String.valueOf(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), ih.class.getClassLoader()));
                         break;
                }
                // asType converts the found method to the call site's exact type, such as
                // (Object,char)StringBuilder, and throws if no conversion exists.
                MethodHandle adapted = (handle).asType(invokedType);

                return new ConstantCallSite(adapted);
            } catch (Exception x) {
				failure = x;
            }
        }
        throw new BootstrapMethodError();
    }

    // Links call site 0 on first use, then invokes its target.
    private static StringBuilder site$0(Object receiver, Object argument) {
        // Slot 0 holds this site, slot 1 holds the bootstrap handle and slot 2 holds site$1, which
        // accounts for all three cells.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // The error is cached so that every later call rethrows it through get instead of
                // linking again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (Object,Object)StringBuilder, which
            // Linkage$.site checked against type$1() when linking.
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable unchecked, so checked exceptions from the target reach
            // the caller unwrapped.
            throw Linkage$.pass(thrown);
        }
    }

    // Resolves the bootstrap method handle once and caches it.
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // The lookup selects a static method of ih by the bootstrap shape given in type$0.
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ih.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError so that the
                // cache stores only errors.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    // Links call site 2 on first use, then invokes its target.
    private static StringBuilder site$1(Object receiver, char argument) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            // The target must exactly match type$2(), (Object,char)StringBuilder, for invokeExact
            // to succeed.
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, char.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Holds one cached link outcome, a value or an error. get rethrows a stored error on every
     * call.
     */
    private static final class Linkage$ {
        final Object value;

        final LinkageError error;

        static final AtomicReferenceArray<Linkage$> cells
                = new AtomicReferenceArray<Linkage$>(3);

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // The slot is set only while it is still null, so when threads race the first stored
            // outcome wins. Every caller then uses the stored object rather than its own.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * arguments[2] is the MethodType passed after the lookup and the name. The returned call
         * site must be a CallSite whose target has exactly that type. Errors pass through as they
         * are, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap,
                           Object...arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                BootstrapMethodError error =
                    new BootstrapMethodError(cause);
                throw error;
            }
        }

        static Object constant(MethodHandle bootstrap,
                               Object...arguments) {
            try {
                // The bootstrap must take at least two parameters, the first being Lookup. Its
                // result is then run through an identity handle for the class in arguments[2],
                // which casts it to that type.
                if ((bootstrap.type().parameterCount() < 2) ||
                        (bootstrap.type().parameterType(0) != (MethodHandles.Lookup.class))) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles
                        .identity((Class<?>) arguments[2]);
                return identity.invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                BootstrapMethodError error =
                    new BootstrapMethodError(cause);
                throw error;
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the checks run in order, so a
            // later match replaces an earlier one, and IncompatibleClassChangeError remains only
            // when none matches.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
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
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}

/*
 * Hands each long it receives to a shared StringBuilder through two call sites that are bound
 * lazily at first use: before every value except the first it passes the builder and the string
 * from bX$dz.y to one site, then the builder and the value to the other. Each site is linked by
 * running the bootstrap gD, which decodes a payload into a class, method name and descriptor and
 * wraps the found method in a ConstantCallSite. Linkage$ caches each linked site, or its failure,
 * in a fixed slot, so linking happens once per slot and later calls reuse the site or rethrow the
 * same error.
 */
package gnu.trove.f.b;

import gnu.trove.g.aa;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bw implements aa {
    final bv b;
    /**
     * True until the first call of a; it makes the first value skip the separator step, so the
     * separator only goes between values.
     */
    private boolean c;

    /**
     * Starts with c set, so a fresh instance treats its next value as the first; the builder
     * reference is stored and receives every later call.
     */
    bw(bv owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(long value) {
        // Example: values 3, 5, 8 give site$1 alone for 3, then site$0 and site$1 for 5 and again
        // for 8, so three values produce two separator calls.
        if (c) {
            c = false;
        } else {
            site$0(a, bX$dz.y(""));
        }

        site$1(a, value);
        // Returns true on every call, the first included; the results of both sites are dropped.
        return true;
    }

    /**
     * Builder shared with the creator; every call of a passes it as the receiver to both call
     * sites.
     */
    final StringBuilder a;

    /**
     * Uses slot 0: the first call builds the site from handle$0 and type$1 and stores it or its
     * LinkageError; the (Object, Object) to StringBuilder shape must match type$1 exactly or
     * invokeExact throws.
     */
    private static StringBuilder site$0(Object receiver, Object argument0) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError error)  {
                // A failed link is cached too, so later calls rethrow this same error from get
                // instead of retrying.
                linked = Linkage$.keep(0, null, error);
            }
        }

        try {
            // get rethrows any cached error; exceptions from the target, checked ones included,
            // leave unwrapped through pass.
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(receiver, argument0);
        }
        catch (Throwable throwable)  {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Slot 1 caches the handle of this class's static bootstrap method of type type$0, shared by
     * both call sites.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(bw.class, "", type$0()),
                        null);
            }
            catch (ReflectiveOperationException exception)  {
                // Reflective lookup failures are turned into the matching LinkageError by failure
                // and cached like other link errors.
                linked = Linkage$.keep(1, null, Linkage$.failure(exception));
            }
            catch (LinkageError error)  {
                linked = Linkage$.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    // Bootstrap: decodes the payload with a key taken from the call name and binds the method it names.
    private static Object gD(MethodHandles.Lookup environment, String name, MethodType type, String payload) {
        // Any Exception here, such as a name under eight chars or a length that points past the
        // payload's end, ends as a BootstrapMethodError without a cause.
        try {
            /* decode */
            int mixA = 0;
            int mixB = 0;
            int mixC = 0;
            int mixD = 0;
            // Each key word packs two name chars, the odd-index one in the high 16 bits; only the
            // first eight chars of name are read.
            int[] key = new int[4];
            {
                char[] value;
                value = name.toCharArray();
                key[0] = ((value[1] << 16) | (value[0]));
                key[1] = ((value[3] << 16) | (value[2]));
                key[2] = ((value[5] << 16) | (value[4]));
                key[3] = ((value[7] << 16) | (value[6]));
                value = payload.toCharArray();
                for (int index = 0, length = value.length; index < length; index++) {
                    // The four mix words carry over across the payload and get 48 more rounds at
                    // the start of each block of eight chars, so every char depends on all rounds
                    // before it and decoding must run from index 0.
                    if ((index % 8) == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mixB = (mixB + (mixA + ((mixA << 6) ^ (mixA >> 8)) + (key[round % 4] + round)));
                            mixA = (mixA + (mixB + ((mixB << 6) ^ (mixB >> 8)) + (key[round % 4] + round)));
                            mixD = (mixD + (mixC + ((mixC << 6) ^ (mixC >> 8)) + (key[round % 4] + round)));
                            mixC = (mixC + (mixD + ((mixD << 6) ^ (mixD >> 8)) + (key[round % 4] + round)));
                        }
                    }
                    // Positions 0 and 4 use the high half of mixA, 1 and 5 the low half of mixB
                    // after the char cast, 2 and 6 the high half of mixC, 3 and 7 the low half of
                    // mixD; XOR makes the step its own inverse.
                    switch (index % 8) {
                        case 0:
                            value[index] = (char)((mixA >> 16) ^ value[index]);
                            break;

                        case 1:
                            value[index] = (char)(mixB ^ value[index]);
                            break;

                        case 2:
                            value[index] = (char)((mixC >> 16) ^ value[index]);
                            break;

                        case 3:
                            value[index] = (char)(mixD ^ value[index]);
                            break;

                        case 4:
                            value[index] = (char)((mixA >> 16) ^ value[index]);
                            break;

                        case 5:
                            value[index] = (char)(mixB ^ value[index]);
                            break;

                        case 6:
                            value[index] = (char)((mixC >> 16) ^ value[index]);
                            break;

                        case 7:
                            value[index] = (char)(mixD ^ value[index]);
                            break;
                    }
                }
                payload = new String(value);
            }

            // Decoded layout: char 0 is a kind marker, char 1 the class name length L, then the
            // class name, then a method name length N, the name, and a descriptor; with L = 5 and
            // N = 3 the class is chars 2..6, N sits at 7, the name is 8..10 and the descriptor
            // starts at 11.
            Class<?> owner = Class.forName(payload.substring(2, 2 + payload.charAt(1)));
            MethodHandle handle;
            switch (payload.charAt(0)) {
                case '\u00b8':
                    handle = environment.findStatic(owner,
                            payload.substring(2 + payload.charAt(1) + 1,
                                    2 + payload.charAt(1) + 1 +
                                            payload.charAt(2 + payload.charAt(1))),
                            MethodType.fromMethodDescriptorString(
                                    payload.substring(2 + payload.charAt(1) + 1 + payload.charAt(2 + payload.charAt(1))),
                                    bw.class.getClassLoader())
                    );
                    break;

                default:
                    handle = environment.findVirtual(owner,
                            payload.substring(2 + payload.charAt(1) + 1,
                                    2 + payload.charAt(1) + 1 +
                                            payload.charAt(2 + payload.charAt(1))),
                            MethodType.fromMethodDescriptorString(
                                    payload.substring(2 + payload.charAt(1) + 1 + payload.charAt(2 + payload.charAt(1))),
                                    bw.class.getClassLoader())
                    );
                    break;
            }
            // asType fits the handle to the requested call type so the exact type check in
            // Linkage$.site holds; a conversion asType cannot make becomes a BootstrapMethodError.
            return new ConstantCallSite(handle.asType(type));
        }
        catch (Exception throwable)  {
            throw new BootstrapMethodError();
        }
    }

    /**
     * Bootstrap signature: lookup, call name, call type and payload string, returning the call
     * site as Object.
     */
    private static MethodType type$0() {
        return MethodType.methodType(Object.class,
                new Class<?>[]{MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class,
                        String.class});
    }

    /**
     * Call type of site$0: receiver and one argument, both as Object, returning StringBuilder.
     */
    private static MethodType type$1() {
        return MethodType.methodType(StringBuilder.class,
                new Class<?>[]{Object.class,
                        Object.class});
    }

    /**
     * Same pattern as site$0 using slot 2 and type$2, with the value kept as a primitive long so
     * the exact invocation matches.
     */
    private static StringBuilder site$1(Object receiver, long argument0) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            }
            catch (LinkageError error)  {
                linked = Linkage$.keep(2, null, error);
            }
        }

        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(receiver, argument0);
        }
        catch (Throwable throwable)  {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(StringBuilder.class,
                new Class<?>[]{Object.class,
                        Long.TYPE});
    }

    /**
     * Holds one link result, either a value or the LinkageError that stopped it; slots 0 and 2
     * hold the two sites and slot 1 the bootstrap handle.
     */
    private static final class Linkage$ {
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);

        static Linkage$ keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result if two threads link at once, and the
            // re-read returns that winner, so every caller uses the same site.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * args are lookup, name, type and payload; the bootstrap result must be a CallSite whose
         * target type equals args[2] exactly.
         */
        static Object site(MethodHandle bootstrapHandle, Object... args) {
            try {
                Object value = bootstrapHandle.invokeWithArguments(args);
                if (value instanceof CallSite) {
                    CallSite site = (CallSite)value;
                    if (site.getTarget().type().equals(args[2])) {
                        return site;
                    }
                    else {
                        throw new WrongMethodTypeException();
                    }
                }
                else {
                    throw new ClassCastException();
                }
            }
            catch (Error error)  {
                throw error;
            }
            catch (Throwable throwable)  {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only a bootstrap whose first of at least two parameters is a Lookup, and
         * converts its result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrapHandle, Object... args) {
            try {
                if (bootstrapHandle.type().parameterCount() >= 2 && bootstrapHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object value = bootstrapHandle.invokeWithArguments(args);
                    return MethodHandles.identity((Class<?>)args[2]).invoke(value);
                }
                else {
                    throw new BootstrapMethodError();
                }
            }
            catch (Error error)  {
                throw error;
            }
            catch (Throwable throwable)  {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException gives
         * IllegalAccessError, NoSuchMethodException NoSuchMethodError, NoSuchFieldException
         * NoSuchFieldError, and anything else IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }

            LinkageError value = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                value = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
                value = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
                value = new NoSuchFieldError(cause.getMessage());
            }

            // The new error's cause is the inner cause if there is one, else the exception itself.
            value.initCause(cause.getCause() == null ? cause : cause.getCause());
            return value;
        }

        /**
         * Throws any throwable, checked or not, without declaring it, because T is inferred as
         * RuntimeException at the call; the return type only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}

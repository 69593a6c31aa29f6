/*
 * Writes char values into a caller-supplied StringBuilder through lazily linked call sites. Every
 * call to a passes the builder and the char to site$1. Every call after the first also passes the
 * builder and the result of bX$dz.y to site$0 beforehand. Each site$ method links its target on
 * first use: handle$0 finds a static bootstrap with CE's signature, and the resulting CallSite, or
 * the LinkageError from linking, is cached in a Linkage$.cells slot for reuse. CE builds each
 * target by decoding its spec with a keystream derived from the call-site name, then looking up
 * the decoded class, method name and descriptor.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.fs;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ft implements gnu.trove.g.q {

    /**
     * The flag c makes the first call skip site$0. For calls a('x') then a('y'), the targets run
     * as site$1 with 'x', then site$0, then site$1 with 'y', so site$0 runs one time fewer than
     * site$1.
     */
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

    /**
     * Builder handed to every call site as its first argument; the constructor stores the caller's
     * reference, so output lands in the caller's builder.
     */
    final StringBuilder a;

    final fs b;

    /**
     * True only until the first call to a; nothing in the shown code sets it back to true, so each
     * new ft instance starts over.
     */
    private boolean c;

    public ft(fs owner, StringBuilder builder) {
        super();
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    // Bootstrap for the call sites below: decodes the target from the encoded spec, keyed by the call-site name.
    private static Object CE(MethodHandles.Lookup lookup, String name, MethodType type, String spec) {
        int index = 0;
        Object result = null;
        int level = 0;
        Exception exception = null;
        // level is set to 2 before any work, so the body runs once; an exception during decoding
        // or lookup is stored, continue leaves the loop, and a BootstrapMethodError is thrown.
        while (level == 0) {
            MethodHandle handle;
            try {
                level = 2;
                int k0 = 0, k1 = 0, k2 = 0, k3 = 0, i = 0, j = 0;
                // The first eight name chars form four 32-bit key words, low char in the low half,
                // e.g. key[0] = c1 << 16 | c0; a name under eight chars throws
                // ArrayIndexOutOfBoundsException, which ends in the BootstrapMethodError.
                int[] key = new int[4];
                char[] akey = name.toCharArray();
                key[0] = (int) akey[1] << 16 | akey[0];
                key[1] = (int) akey[3] << 16 | akey[2];
                key[2] = (int) akey[5] << 16 | akey[4];
                key[3] = (int) akey[7] << 16 | akey[6];
                MethodHandle target = null;
                char[] data = spec.toCharArray();
                // At each eight-char boundary, 48 rounds mix the key words into k0..k3; positions
                // 0 and 4 XOR with k0's high half, 1 and 5 with k1's low half, 2 and 6 with k2's
                // high half, 3 and 7 with k3's low half. The accumulators carry across blocks, so
                // the spec must be decoded from its start in one pass.
                for (i = 0, j = data.length; i < j; i++) {
                    if (i % 8 == 0) {
                        for (int r = 0; r <= 47; r++) {
                            k1 += k0 + (k0 << 6 ^ k0 >> 8) + (key[r % 4] + r);
                            k0 += k1 + (k1 << 6 ^ k1 >> 8) + (key[r % 4] + r);
                            k3 += k2 + (k2 << 6 ^ k2 >> 8) + (key[r % 4] + r);
                            k2 += k3 + (k3 << 6 ^ k3 >> 8) + (key[r % 4] + r);
                        }
                    }
                    switch(i % 8) {
                        case 0:
                            data[i] = (char) ((int) (k0 >> 16) ^ (int) data[i]);
                            break;
                        case 1:
                            data[i] = (char) ((int) k1 ^ (int) data[i]);
                            break;
                        case 2:
                            data[i] = (char) ((int) (k2 >> 16) ^ (int) data[i]);
                            break;
                        case 3:
                            data[i] = (char) ((int) k3 ^ (int) data[i]);
                            break;
                        case 4:
                            data[i] = (char) ((int) (k0 >> 16) ^ (int) data[i]);
                            break;
                        case 5:
                            data[i] = (char) ((int) k1 ^ (int) data[i]);
                            break;
                        case 6:
                            data[i] = (char) ((int) (k2 >> 16) ^ (int) data[i]);
                            break;
                        case 7:
                            data[i] = (char) ((int) k3 ^ (int) data[i]);
                            break;
                    }
                }
                // data[1] is the class-name length n, with the name in data[2..n+1]; data[n+2] is
                // the method-name length m, and the name starts at s1 = n+3. With n = 10 and m =
                // 4, the name is data[13..16] and the descriptor is everything from 17 on.
                Class<?> targetClass = Class.forName(new String(data, 2, (int) data[1]));
                int s1, s2;
                // A first char of 184 resolves a static method; any other value resolves a virtual
                // one, whose handle takes the receiver as its first parameter.
                switch(data[0]) {
                    case (char) 184:
                        target = lookup.findStatic(targetClass, new String(data, s1 = data[1] + 3, s2 = data[s1 - 1]), MethodType.fromMethodDescriptorString(new String(data, s1 + s2, data.length - (s1 + s2)), ft.class.getClassLoader()));
                        break;
                    default:
                        target = lookup.findVirtual(targetClass, new String(data, s1 = data[1] + 3, s2 = data[s1 - 1]), MethodType.fromMethodDescriptorString(new String(data, s1 + s2, data.length - (s1 + s2)), ft.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the requested call-site type, casting Object
                // parameters where needed, so Linkage$.site's exact type check can pass.
                handle = target.asType(type);
            } catch (Exception ex) {
                exception = ex;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception failure = exception;
        throw new BootstrapMethodError();
    }

    /**
     * Immutable record of one link result, holding either the linked value or the LinkageError;
     * cells slot 0 serves site$0, slot 1 the bootstrap handle, slot 2 site$1.
     */
    private static final class Linkage$ {

        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);

        final Object value;

        final LinkageError error;

        Linkage$(Object site, LinkageError failure) {
            this.value = site;
            this.error = failure;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race to link the same
         * slot, every caller gets back the first stored record rather than its own.
         */
        static Linkage$ keep(int index, Object site, LinkageError failure) {
            cells.compareAndSet(index, null, new Linkage$(site, failure));
            return cells.get(index);
        }

        /**
         * A cached failure is rethrown on every use, so a site that failed to link keeps failing
         * with the same error object instead of retrying.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * args are Lookup, name, MethodType and spec; the result must be a CallSite whose target
         * type equals args[2] exactly, otherwise the exception is wrapped in BootstrapMethodError,
         * while Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error rethrow) {
                throw rethrow;
            } catch (Throwable fault) {
                throw new BootstrapMethodError(fault);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error rethrow) {
                throw rethrow;
            } catch (Throwable fault) {
                throw new BootstrapMethodError(fault);
            }
        }

        /**
         * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the
         * matching Error, and anything else to IncompatibleClassChangeError, keeping the message;
         * a LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable undeclared: E is inferred as RuntimeException and the cast is
         * erased, so checked exceptions from a target reach a's caller unwrapped; the return type
         * only lets callers write throw before the call.
         */
        static <E extends Throwable> RuntimeException pass(Throwable exception) throws E {
            throw (E) exception;
        }
    }

    /**
     * Must equal site$0's exact invocation: Object, Object arguments and a StringBuilder result.
     */
    private static MethodType type$1() {
        final Class<?>[] parameters = { java.lang.Object.class, java.lang.Object.class };
        return MethodType.methodType(java.lang.StringBuilder.class, parameters);
    }

    /**
     * Slot 1 is shared by both call sites, so the bootstrap is looked up at most once; a
     * reflective failure is converted and cached.
     */
    private static MethodHandle handle$0() {
        Linkage$ handle = Linkage$.cells.get(1);
        if (handle == null) {
            try {
                handle = Linkage$.keep(1, MethodHandles.lookup().findStatic(ft.class, "", type$0()), null);
            } catch (ReflectiveOperationException failure) {
                handle = Linkage$.keep(1, null, Linkage$.failure(failure));
            } catch (LinkageError failure) {
                handle = Linkage$.keep(1, null, failure);
            }
        }
        return (MethodHandle) handle.get();
    }

    /**
     * Matches CE's parameters and return type.
     */
    private static MethodType type$0() {
        final Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class };
        return MethodType.methodType(java.lang.Object.class, parameters);
    }

    /**
     * Links slot 0 on first use with type$1, then calls invokeExact; these parameter types and the
     * StringBuilder cast must stay identical to type$1 or the call throws
     * WrongMethodTypeException.
     */
    private static StringBuilder site$0(Object a0, Object a1) {
        Linkage$ instance = Linkage$.cells.get(0);
        if (instance == null) {
            try {
                instance = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError failure) {
                instance = Linkage$.keep(0, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) instance.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable fault) {
            throw Linkage$.pass(fault);
        }
    }

    /**
     * Same as site$0 but with slot 2 and type$2; the char stays primitive so the exact type is
     * (Object, char)StringBuilder.
     */
    private static StringBuilder site$1(Object a0, char a1) {
        Linkage$ instance = Linkage$.cells.get(2);
        if (instance == null) {
            try {
                instance = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError failure) {
                instance = Linkage$.keep(2, null, failure);
            }
        }
        try {
            return (StringBuilder) ((CallSite) instance.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable fault) {
            throw Linkage$.pass(fault);
        }
    }

    private static MethodType type$2() {
        final Class<?>[] parameters = { java.lang.Object.class, java.lang.Character.TYPE };
        return MethodType.methodType(java.lang.StringBuilder.class, parameters);
    }
}

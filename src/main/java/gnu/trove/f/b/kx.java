/*
 * Feeds short values one at a time to the StringBuilder a through lazily linked call sites rather
 * than direct calls. a(short) is the per-value callback. The flag c marks that no value has
 * arrived yet, so site$0 runs on the builder only before the second and later values; site$1 then
 * receives the value widened to int. Each site helper links on first use through handle$0 and the
 * resolver JJ, and Linkage$ caches the linked site or the error per cell.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.UnmodifiableShortSet4;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class kx implements gnu.trove.g.as {
    /**
     * Builder passed as receiver to both site calls; the field holds the caller's own instance.
     */
    final StringBuilder a;
    final UnmodifiableShortSet4 b;
    /**
     * True until the first value arrives, and set only in the constructor, so one kx instance
     * handles one run of values.
     */
    private boolean c;

    public kx(UnmodifiableShortSet4 owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(short value) {
        // The first value clears c and skips site$0. Every later value goes through site$0 with
        // the result of bX$dz.y first, so n values cause n - 1 site$0 calls.
        if (c) {
            c = false;
        } else {
            site$0(a, bX$dz.y(""));
        }
        // The short is widened to int to match type$2. The method returns true in every case, so a
        // caller that stops on false never stops early.
        site$1(a, value);
        return true;
    }

    // Decodes the call-site descriptor and resolves the target method handle.
    private static Object JJ(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        int marker = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        // Runs at most once, because state is 2 from the first statement: a caught exception leads
        // to continue, the loop ends and BootstrapMethodError follows.
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] keyWords = new int[4];
                // Needs at least eight key chars; pairs are packed low char first, so chars
                // 'A','B' become 0x00420041.
                char[] keyChars = key.toCharArray();
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int pos = 0; pos < length; pos++) {
                    if (pos % 8 == 0) {
                        // Forty-eight key-mixed rounds run before each 8-char block. The
                        // accumulators carry over between blocks, so later chars depend on all
                        // earlier rounds.
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (keyWords[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (keyWords[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (keyWords[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Positions 0 to 7 of each block XOR with the upper half of h0, the lower half
                    // of h1, the upper half of h2, the lower half of h3, and then the same
                    // sequence again.
                    switch (pos % 8) {
                        case 0:
                            data[pos] = (char) (h0 >> 16 ^ data[pos]);
                            break;
                        case 1:
                            data[pos] = (char) (h1 ^ data[pos]);
                            break;
                        case 2:
                            data[pos] = (char) (h2 >> 16 ^ data[pos]);
                            break;
                        case 3:
                            data[pos] = (char) (h3 ^ data[pos]);
                            break;
                        case 4:
                            data[pos] = (char) (h0 >> 16 ^ data[pos]);
                            break;
                        case 5:
                            data[pos] = (char) (h1 ^ data[pos]);
                            break;
                        case 6:
                            data[pos] = (char) (h2 >> 16 ^ data[pos]);
                            break;
                        case 7:
                            data[pos] = (char) (h3 ^ data[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // Layout example: with data[1] = 4 and data[6] = 2, the class name is data[2..5],
                // the method name is data[7..8] and the descriptor runs from 9 to the end.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), kx.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), kx.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the site's requested type; a mismatch throws and ends in
                // BootstrapMethodError.
                target = found.asType(type);
            } catch ( Exception anErr){
                failure = anErr;
                continue;
            }
            
            return new ConstantCallSite(target);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    // Lazily links call sites and caches the result or the linkage failure.
    private final static class Linkage$ {
        /**
         * Three cells: 0 for site$0, 1 for the resolver handle, 2 for site$1.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        Linkage$(final Object aValue, final LinkageError anErr) {
            value = aValue;
            error = anErr;
        }
        /**
         * The first writer wins the cell, and later callers get its stored linkage rather than
         * their own.
         */
        final static Linkage$ keep(final int anIndex, final Object aValue, final LinkageError anErr) {
            cells.compareAndSet(anIndex, null, new Linkage$(aValue, anErr));
            return cells.get(anIndex);
        }
        /**
         * Rethrows a cached linking error every time, so a failed site keeps failing the same way.
         */
        final Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * The returned object must be a CallSite whose target type equals the expected type in
         * slot 2; otherwise ClassCastException or WrongMethodTypeException is thrown and wrapped.
         */
        static Object site(MethodHandle aBootstrap, Object... thisParameters) {
            try {
                final Object tempResult = aBootstrap.invokeWithArguments(thisParameters);
                if (!(tempResult instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)tempResult).getTarget().type().equals(thisParameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return tempResult;
            } catch (final Error tempErr) {
                throw tempErr;
            } catch (final Throwable tempErr) {
                throw new BootstrapMethodError(tempErr);
            }
        }
        static Object constant(MethodHandle aBootstrap, Object... thisParameters) {
            try {
                if (aBootstrap.type().parameterCount() < 2 || aBootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) thisParameters[2]).invoke(aBootstrap.invokeWithArguments(thisParameters));
            } catch (final Error tempErr) {
                throw tempErr;
            } catch (final Throwable tempErr) {
                throw new BootstrapMethodError(tempErr);
            }
        }
        /**
         * Produces the LinkageError matching the reflective exception, or reuses a cause that
         * already is one.
         */
        final static LinkageError failure(final ReflectiveOperationException anErr) {
            if (anErr.getCause() instanceof LinkageError) {
                return (LinkageError) anErr.getCause();
            }
            LinkageError tempResult = new IncompatibleClassChangeError(anErr.getMessage());
            if (anErr instanceof IllegalAccessException) {
                tempResult = new IllegalAccessError(anErr.getMessage());
            }
            if (anErr instanceof NoSuchMethodException) {
                tempResult = new NoSuchMethodError(anErr.getMessage());
            }
            if (anErr instanceof NoSuchFieldException) {
                tempResult = new NoSuchFieldError(anErr.getMessage());
            }
            tempResult.initCause(anErr.getCause() == null ? anErr : anErr.getCause());
            return tempResult;
        }
        /**
         * The erased cast lets a checked Throwable leave a method that declares none.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Cell 0 links once. The call must match (Object,Object)StringBuilder exactly, so the argument
     * is passed as Object.
     */
    private static StringBuilder site$0(Object receiver, Object argument) {
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(0, Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(0, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    /**
     * Resolves the static resolver of kx by type$0's shape and caches the handle, or the mapped
     * error, in cell 1.
     */
    private static MethodHandle handle$0() {
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(kx.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType type$0() {
        Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType type$1() {
        Class<?>[] types = { Object.class, Object.class };
        return MethodType.methodType(StringBuilder.class, types);
    }

    /**
     * Cell 2; the int parameter receives the widened short from a(short).
     */
    private static StringBuilder site$1(Object receiver, int value) {
        Linkage$ linkage = Linkage$.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(2, Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""), null);
            } catch (LinkageError e) {
                linkage = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, value);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodType type$2() {
        Class<?>[] types = { Object.class, int.class };
        return MethodType.methodType(StringBuilder.class, types);
    }
}

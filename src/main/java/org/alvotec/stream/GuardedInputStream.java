/*
 * Wraps an InputStream in ReadHookStream and gives each instance a value from newUuid; every
 * IOException reaching wrap is rethrown as a StreamException that carries that value. The value,
 * the failure test and the logging are not direct calls. Each goes through a CallSite in its own
 * slot, built on first use by bootstrap, which turns its info string into a class, a method name
 * and a descriptor and then looks that method up. CallLinkage cells store each slot's outcome, so
 * later calls reuse the first result or the first error. Slot 1 holds the bootstrap handle that
 * slots 0, 2 and 3 need before they can link.
 */
package org.alvotec.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import org.a.a.filecheck.StreamException;

public class GuardedInputStream extends ReadHookStream {

    /**
     * Set during construction through slot 0, so the first instance forces slots 0 and 1 to link,
     * and a link failure escapes the constructor.
     */
    private final Serializable uuid = newUuid();

    public GuardedInputStream(InputStream in) {
        super(in);
    }

    /**
     * Goes through slot 2 with this instance's uuid as the second argument; the answer comes from
     * whatever method that site is bound to.
     */
    public boolean isFailure(Throwable t) {
        return isFailureSite(t, uuid);
    }



    /**
     * Goes through slot 3 in the same way as isFailure and returns nothing.
     */
    public void log(Throwable t) {
        logSite(t, uuid);
    }

    @Override
    protected void wrap(IOException e) throws org.a.a.filecheck.StreamException {
        // Pairs each IOException with this instance's uuid before rethrowing it.
        throw new StreamException(e, uuid);
    }


    /**
     * Has the shape given by bootstrapType: lookup, name, requested type and an encoded info
     * string. Returns a ConstantCallSite permanently bound to one handle.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
        MethodHandle target = null;
        boolean yield = false;
        Exception trap = null;
        // Runs exactly once, because yield becomes true before any step that can throw; an
        // exception is kept in trap instead of causing a retry.
        do {
            try {
                yield = true;
                int stateA = 0;
                int stateB = 0;
                int stateC = 0;
                int stateD = 0;
                // Packs chars 0..7 of name into four ints, two chars each, with the odd-index char
                // in the high 16 bits. A name shorter than eight chars throws here, and trap
                // catches it.
                int[] key = new int[4];
                char[] in = name.toCharArray();
                key[0] = (in[1] << 0x10) | in[0];
                key[1] = (in[3] << 0x10) | in[2];
                key[2] = (in[5] << 0x10) | in[4];
                key[3] = (in[7] << 0x10) | in[6];
                char[] out = info.toCharArray();
                for (int i = 0, l = out.length; i < l; i++) {
                    // The mixing reruns at i = 0, 8, 16 and so on, so each block of eight chars
                    // gets new state. It continues from the previous block's state instead of
                    // starting again at zero.
                    if ((i & 0x07) == 0) {
                        for (int k = 0; k <= 47; k++) {
                            // Sums wrap in 32-bit int, and >> is signed, so a negative state
                            // shifts in ones.
                            stateB += stateA + ((stateA << 6) ^ (stateA >> 8)) + (key[k % 4] + k);
                            stateA += stateB + ((stateB << 6) ^ (stateB >> 8)) + (key[k % 4] + k);
                            stateD += stateC + ((stateC << 6) ^ (stateC >> 8)) + (key[k % 4] + k);
                            stateC += stateD + ((stateD << 6) ^ (stateD >> 8)) + (key[k % 4] + k);
                        }
                    }
                    // Positions 0 and 4 use the high half of stateA, 1 and 5 stateB, 2 and 6 the
                    // high half of stateC, and 3 and 7 stateD; the char cast keeps the low 16
                    // bits.
                    switch (i & 0x07) {
                        case 0:
                            out[i] = (char) ((stateA >> 0x10) ^ out[i]);
                            break;
                        case 1:
                            out[i] = (char) ((stateB) ^ out[i]);
                            break;
                        case 2:
                            out[i] = (char) ((stateC >> 0x10) ^ out[i]);
                            break;
                        case 3:
                            out[i] = (char) ((stateD) ^ out[i]);
                            break;
                        case 4:
                            out[i] = (char) ((stateA >> 0x10) ^ out[i]);
                            break;
                        case 5:
                            out[i] = (char) ((stateB) ^ out[i]);
                            break;
                        case 6:
                            out[i] = (char) ((stateC >> 0x10) ^ out[i]);
                            break;
                        case 7:
                            out[i] = (char) ((stateD) ^ out[i]);
                            break;
                    }
                }
                // Result layout: out[0] is a kind code and out[1] is the class name length n,
                // followed by the name; out[n+2] is the method name length m, then the name, then
                // the descriptor. For n = 5 and m = 3, the class name is at 2..6, m at 7, the
                // method name at 8..10 and the descriptor from 11.
                Class<?> declaringClass = Class.forName(new String(out, 2, out[1]));
                // 0xb8 selects a static lookup; any other code selects a virtual one, whose handle
                // takes the receiver as its first parameter.
                switch (out[0]) {
                    case 0xb8:
                        target = lookup.findStatic(declaringClass, new String(out, 3 + out[1], out[2 + out[1]]), MethodType.fromMethodDescriptorString(new String(out, 3 + out[1] + out[2 + out[1]], out.length - (3 + out[1] + out[2 + out[1]])), GuardedInputStream.class.getClassLoader()));
                        break;
                    default:
                        target = lookup.findVirtual(declaringClass, new String(out, 3 + out[1], out[2 + out[1]]), MethodType.fromMethodDescriptorString(new String(out, 3 + out[1] + out[2 + out[1]], out.length - (3 + out[1] + out[2 + out[1]])), GuardedInputStream.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the site's type and throws WrongMethodTypeException when no
                // conversion exists.
                target = target.asType(type);
            } catch (Exception e) {
                trap = e;
            }
        } while (!yield);
        // Any failure becomes a BootstrapMethodError with no cause attached.
        if (trap != null) {
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(target);
    }

    private static UUID newUuid() {
        CallLinkage cl;
        // Threads racing here may each link, but keep stores only the first cell and all of them
        // use it.
        if ((cl = CallLinkage.cells.get(0)) == null) {
            try {
                cl = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", uuidType(), ""), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // The UUID cast gives invokeExact the exact type ()UUID, and CallLinkage.site has
            // already checked the target against uuidType.
            return (UUID) ((CallSite) cl.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            // Rethrows the original throwable unchanged, checked ones included.
            throw CallLinkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage cl;
        if ((cl = CallLinkage.cells.get(1)) == null) {
            try {
                // Finds bootstrap reflectively by bootstrapType; checked lookup failures are
                // turned into LinkageErrors so they can be cached.
                cl = CallLinkage.keep(1, MethodHandles.lookup().findStatic(GuardedInputStream.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cl = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cl = CallLinkage.keep(1, null, e);
            }
        }
        // If linking failed, the stored error is thrown again on each call.
        return (MethodHandle) cl.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType uuidType() {
        return MethodType.methodType(UUID.class);
    }

    private static boolean isFailureSite(Object first, Object second) {
        CallLinkage cl;
        if ((cl = CallLinkage.cells.get(2)) == null) {
            try {
                cl = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", isFailureType(), ""), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(2, null, e);
            }
        }
        try {
            // The boolean cast matches the (Object,Object)boolean type that invokeExact requires.
            return (boolean) ((CallSite) cl.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static MethodType isFailureType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    private static void logSite(Object first, Object second) {
        CallLinkage cl;
        if ((cl = CallLinkage.cells.get(3)) == null) {
            try {
                cl = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", logType(), ""), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) cl.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static MethodType logType() {
        return MethodType.methodType(void.class, Object.class, Object.class);
    }

    /**
     * Immutable result of one linking attempt: either the linked value or the LinkageError it
     * raised.
     */
    private static final class CallLinkage {

        /**
         * Slots: 0 the UUID site, 1 the bootstrap handle, 2 the failure site, 3 the log site.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
        final LinkageError error;
        final Object value;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int i, Object value, LinkageError error) {
            // Only the first writer wins, so a slot's stored error is permanent.
            cells.compareAndSet(i, null, new CallLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are lookup, name, type and info, so args[2] is the requested type that the target
         * must match exactly.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object target = bootstrap.invokeWithArguments(args);
                if (!(target instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) target).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return target;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Identity on class args[2] casts the bootstrap's result to that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the error type follows the
         * exception type, defaulting to IncompatibleClassChangeError, with the cause or the
         * exception itself attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError link = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                link = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(e.getMessage());
            }
            link.initCause(e.getCause() == null ? e : e.getCause());
            return link;
        }

        /**
         * Through an unchecked generic cast, throws t as it is and never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }
}

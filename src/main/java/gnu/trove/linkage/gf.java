/*
 * Forwards each (int, Object) pair given to a() to the wrapped ge object through a call site that
 * is linked lazily at run time. invokeAction links the site on first use by running a bootstrap
 * handle, stores the site or the LinkageError from linking in a shared atomic slot, and then calls
 * its target exactly. rt decodes a linkage string keyed by the call-site name into a class, method
 * name and descriptor, and returns a ConstantCallSite. CallSiteLinker holds the slots and the
 * helpers that check bootstrap results and convert or rethrow failures.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.ge;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class gf implements gnu.trove.g.Q {
    final ge a;

    public gf(ge target) {
        this.a = target;
    }

    /**
     * Always returns true; any Throwable from the linked target reaches the caller unchanged
     * through CallSiteLinker.pass.
     */
    @Override
    public boolean a(int key, Object value) {
        gf.invokeAction(this.a, key, value);
        return true;
    }

    private static Object rt(MethodHandles.Lookup lookup, String name, MethodType methodType, String linkageData) {
        // The loop body runs once: done is set before any work, so after an exception the continue
        // reaches a false loop test and control falls to the BootstrapMethodError below, which
        // carries no cause.
        boolean done = false;
        Exception failure = null;
        while (!done) {
            MethodHandle handle;
            try {
                done = true;
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                // the key is built from the first eight chars of the call-site name
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // Each key word packs two name chars, the odd-indexed one in the high half: 'A'
                // and 'B' at positions 0 and 1 give 0x00420041. A name shorter than eight chars
                // throws here and ends in BootstrapMethodError.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                // decodes the linkage data in place, refreshing the key stream every eight chars
                char[] chars = linkageData.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        // The state words are never reset, so each eight-char block gets 48 more
                        // mixing rounds on top of the earlier ones; int overflow wraps.
                        for (int round = 0; round <= 47; round++) {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 use bits 16 to 31 of state0, 1 and 5 the low 16 bits of
                    // state1, 2 and 6 the upper half of state2, 3 and 7 the low half of state3;
                    // XORing the same stream twice restores the input.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (state0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (state1 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (state2 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (state3 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (state0 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (state1 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (state2 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (state3 ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: chars[1] is the class-name length n, the class name fills
                // chars[2] to chars[n+1], chars[n+2] is the method-name length m, the name follows
                // for m chars and the descriptor runs to the end. With n = 5 and m = 3 the name
                // spans 8 to 10 and the descriptor starts at 11.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle target;
                // 0xB8 (the invokestatic opcode) selects a static target, anything else a virtual one
                switch (chars[0]) {
                    case '\u00b8':
                        target = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), gf.class.getClassLoader()));
                        break;
                    default:
                        target = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), gf.class.getClassLoader()));
                        break;
                }
                // Converts the found handle to the requested type; an unconvertible handle throws
                // WrongMethodTypeException, which the catch turns into a bootstrap failure.
                handle = target.asType(methodType);
            } catch (Exception exception) {
                failure = exception;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 holds the linked site; the first caller builds it, later callers reuse what was
     * stored, and a stored LinkageError is rethrown by get() on every call, so a failed link is
     * never retried.
     */
    private static Object invokeAction(Object object, int key, Object v) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.site(gf.bootstrapHandle(), MethodHandles.lookup(), "BrMBguir", gf.callType(), ""), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) callSiteLinker.get();
            MethodHandle methodHandle = callSite.getTarget();
            // invokeExact needs the static types here to match the target type exactly; site() has
            // already checked that the target type equals callType(), which is (Object, int,
            // Object)Object.
            return (Object) methodHandle.invokeExact(object, key, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Slot 1 caches a static method of this class with the bootstrapType() signature; lookup
     * failures become cached LinkageErrors through failure().
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(gf.class, "", gf.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinker.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType callType() {
        Class<?>[] classArray = new Class[]{Object.class, Integer.TYPE, Object.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinker keep(int cell, Object object, LinkageError linkageError) {
            // Only an empty slot is written, so when two threads link at once the first stored
            // result wins and both return it, dropping the other's value.
            CallSiteLinker.cells.compareAndSet(cell, null, new CallSiteLinker(object, linkageError));
            return CallSiteLinker.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * objectArray[2] must be the requested MethodType, and the bootstrap result must be a
         * CallSite whose target has exactly that type. Errors pass through unchanged and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2
                        || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error and anything
         * else to IncompatibleClassChangeError, caused by the original cause or by the exception
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(null == reflectiveOperationException.getCause() ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * The cast to T is erased, so the throwable leaves as itself even when checked; the
         * RuntimeException return type lets callers write throw pass(t) so the compiler sees the
         * path end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

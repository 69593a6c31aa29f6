/*
 * Reads short values from the v array of its bH owner at the position this.c, and can delete the
 * entry at that position. a() calls the inherited b() and then reads the array. remove() compares
 * a saved count with modCountOf, then runs removeAt between lock and setLocked(false). Each of
 * those helpers calls through a method handle that is linked on first use via bootstrapHandle and
 * CallSiteLinker.site. The outcome, a call site or a LinkageError, is cached in one slot of the
 * shared cells array, so later calls reuse it or rethrow the same error.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.bH;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bL extends gnu.trove.c.a.J implements gnu.trove.d.ar {
    /**
     * Owner whose v array a() reads and from which remove() deletes the entry at this.c.
     */
    final bH d;

    bL(bH owner, gnu.trove.c.a.ab flagArray) {
        super(flagArray);
        this.d = owner;
    }

    @Override
    public short a() {
        // The inherited b() runs before this.c is used as an index into d.v.
        b();
        return d.v[this.c];
    }

    @Override
    public void remove() {
        // The count saved in this.b must equal what modCountOf reports for this.a. Any other
        // value, such as a saved 7 against a current 8, throws ConcurrentModificationException
        // before anything changes.
        if (this.b != modCountOf(this.a)) {
            throw new ConcurrentModificationException();
        }
        // lock runs before removeAt, and the finally block passes false to setLocked even when
        // removeAt throws, so that flag on this.a is never left set by this method.
        try {
            lock(this.a);
            removeAt(d, this.c);
        } finally {
            setLocked(this.a, false);
        }
        // Lowered only after removeAt returns normally, so the next remove() compares modCountOf
        // against a saved count one smaller.
        this.b--;
    }

    // Decodes the packed owner, name and descriptor and links a constant call site to that method.
    private static Object resolveHandle(MethodHandles.Lookup lookup, String descriptors, MethodType type, String encoded) {
        int counter = 0;
        Object result = null;
        int status = 0;
        Exception failure = null;
        // status is set to 2 at the start of the first pass, so the loop body runs once. On
        // success it returns a ConstantCallSite. On any Exception, continue re-tests the
        // condition, leaves the loop, and a BootstrapMethodError with no cause is thrown.
        while (status == 0) {
            MethodHandle handle;
            try {
                status = 2;
                int first = 0;
                int second = 0;
                int third = 0;
                int fourth = 0;
                int[] key = new int[4];
                char[] keyChars = descriptors.toCharArray();
                // The first eight chars of descriptors make four 32-bit key words, each built from
                // two chars with the higher-indexed char in the top 16 bits. With fewer than eight
                // chars this throws, which ends in BootstrapMethodError.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                // Decoding works in blocks of eight chars. At each block start the four state
                // words are mixed for 48 rounds with the key, and the state carries over between
                // blocks. Positions 0 and 4 are XORed with the top 16 bits of first, 1 and 5 with
                // the low 16 bits of second, 2 and 6 with the top of third, and 3 and 7 with the
                // low bits of fourth.
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            second += first + (first << 6 ^ first >> 8) + (key[round % 4] + round);
                            first += second + (second << 6 ^ second >> 8) + (key[round % 4] + round);
                            fourth += third + (third << 6 ^ third >> 8) + (key[round % 4] + round);
                            third += fourth + (fourth << 6 ^ fourth >> 8) + (key[round % 4] + round);
                        }
                    }
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (first >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (second ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (third >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (fourth ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (first >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (second ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (third >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (fourth ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: chars[0] picks the lookup kind and chars[1] holds the owner name
                // length n. The owner name follows from index 2, then chars[n+2] holds the method
                // name length m, the name starts at n+3, and the descriptor runs from n+m+3 to the
                // end. With n = 5 and m = 3, the name starts at 8 and the descriptor at 11.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                switch (chars[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), bL.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), bL.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's requested type; if the types
                // cannot be converted, the resulting exception also ends in BootstrapMethodError.
                handle = found.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 holds a call site of type (Object)int that is linked on first use. A LinkageError
     * from linking is cached and rethrown by get() on every later call, so linking is never
     * retried. The (int) cast makes the invokeExact type match modCountType() exactly.
     */
    private static int modCountOf(Object collection) {
        CallSite site;
        MethodHandle target;
        CallSiteLinker link = CallSiteLinker.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", modCountType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            site = (CallSite) link.get();
            target = site.getTarget();
            return (int) target.invokeExact(collection);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target or get() threw, checked or not, without wrapping
            // it.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle for this class's static method whose type is bootstrapType(). A
     * reflective failure is turned into a matching LinkageError by failure() and cached like any
     * other outcome.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker link = CallSiteLinker.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(bL.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType modCountType() {
        return MethodType.methodType(Integer.TYPE, Object.class);
    }

    /**
     * Same slot-cached linking as modCountOf, using slot 2 and an (Object)void type.
     */
    private static void lock(Object collection) {
        CallSite site;
        MethodHandle target;
        CallSiteLinker link = CallSiteLinker.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", lockType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            site = (CallSite) link.get();
            target = site.getTarget();
            target.invokeExact(collection);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType lockType() {
        return MethodType.methodType(Void.TYPE, Object.class);
    }

    /**
     * Slot 3, type (Object, int)void. The index stays a primitive int so that invokeExact matches
     * removeAtType().
     */
    private static void removeAt(Object owner, int index) {
        CallSite site;
        MethodHandle target;
        CallSiteLinker link = CallSiteLinker.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            site = (CallSite) link.get();
            target = site.getTarget();
            target.invokeExact(owner, index);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType removeAtType() {
        return MethodType.methodType(Void.TYPE, Object.class, Integer.TYPE);
    }

    /**
     * Slot 4, type (Object, boolean)void, linked and cached the same way.
     */
    private static void setLocked(Object obj, boolean value) {
        CallSite site;
        MethodHandle target;
        CallSiteLinker link = CallSiteLinker.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            site = (CallSite) link.get();
            target = site.getTarget();
            target.invokeExact(obj, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType flagType() {
        return MethodType.methodType(Void.TYPE, Object.class, Boolean.TYPE);
    }

    /**
     * Holds one linking outcome: a value, or the error that get() rethrows in its place.
     */
    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;

        /**
         * Five slots, used as 0 to 4 by the helpers above. A null slot means that helper has not
         * linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

        CallSiteLinker(Object obj, LinkageError e) {
            this.error = e;
            this.value = obj;
        }

        static CallSiteLinker keep(int cell, Object obj, LinkageError e) {
            // compareAndSet only fills an empty slot. When two threads link at once, the first
            // stored outcome wins and both return it.
            cells.compareAndSet(cell, null, new CallSiteLinker(obj, e));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] must be the expected MethodType. A result that is not a CallSite, or a target of
         * another type, throws an exception that the catch wraps in BootstrapMethodError. Any
         * Error passes through unchanged.
         */
        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object callSite = bootstrapMethod.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) callSite).getTarget().type().equals(args[2])) {
                    return callSite;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap handle must take at least two parameters with Lookup first. args[2] is
         * cast to Class, and the identity handle for that class checks that the bootstrap result
         * fits that type.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> objClass = (Class<?>) args[2];
                return MethodHandles.identity(objClass).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the specific kind, with the cause set to the
         * exception's own cause or the exception itself. A NoSuchMethodException with no cause
         * becomes a NoSuchMethodError caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            Throwable cause;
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
            if (e.getCause() == null) {
                cause = e;
            } else {
                cause = e.getCause();
            }
            error.initCause(cause);
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

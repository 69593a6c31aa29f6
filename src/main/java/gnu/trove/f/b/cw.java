/*
 * Reads doubles from an array of the ct table d at position c, and removes the element at c.
 * remove() compares the int that modCount returns for a with b, then calls beginRemove(a),
 * removeAt(d, c) and endRemove(a, false) in that order. Those helpers reach their targets through
 * ConstantCallSites that bootstrap builds from a character payload naming an owner class, a method
 * and a descriptor. Each site, or the LinkageError raised while building it, is cached in a fixed
 * slot of CallSiteLinker.cells, so linking happens at most once per slot.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class cw
    extends J
    implements gnu.trove.d.y {

    /**
     * Set once from the constructor's table argument. a() indexes its array, and remove() passes
     * it to removeAt.
     */
    final ct d;

    cw( ct table, ab hash ) {
        // hash, an ab, goes to J's constructor, while table is stored in d.
        super( hash );
        this.d = table;
    }

    @Override
    public double a() {
        // b() runs before the read, so the value comes from whatever position b() leaves in c.
        b();
        return d.b[ c ];
    }

    @Override
    public void remove() {
        // The count check comes first, so a mismatch throws before anything is changed.
        if ( b != modCount( a ) ) {
            throw new ConcurrentModificationException();
        }

        try {
            // The try starts after beginRemove, so if beginRemove throws, endRemove is skipped.
            beginRemove( a );
            removeAt( d, c );
        } finally {
            // Runs even when removeAt throws.
            endRemove( a, false );
        }

        // Skipped if removeAt throws, so b changes only after a completed removal.
        b--;
    }

    /**
     * Bootstrap method. It derives a four-int key from name, XORs a keyed stream over the payload
     * chars in place, and reads a call kind, owner class, method name and descriptor from the
     * result. It returns a ConstantCallSite bound to that method.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String bytes) {
        MethodHandle handle;
        try {
            int first = 0;
            int second = 0;
            int third = 0;
            int fourth = 0;
            int[] key = new int[4];
            char[] nameChars = name.toCharArray();
            // Two chars per key int, with the odd-indexed char in the high half. A name shorter
            // than 8 chars makes this throw, which ends as BootstrapMethodError.
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            char[] chars = bytes.toCharArray();
            int length = chars.length;
            for (int index = 0; index < length; index++) {
                // the key stream is stirred again every 8 characters
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        // 48 mixing rounds per 8-char block. The state words carry over between
                        // blocks rather than restarting from zero.
                        second += first + (first << 6 ^ first >> 8) + (key[round % 4] + round);
                        first += second + (second << 6 ^ second >> 8) + (key[round % 4] + round);
                        fourth += third + (third << 6 ^ third >> 8) + (key[round % 4] + round);
                        third += fourth + (fourth << 6 ^ fourth >> 8) + (key[round % 4] + round);
                    }
                }
                // Positions 0 and 4 XOR with the upper half of first, 1 and 5 with second, 2 and 6
                // with the upper half of third, and 3 and 7 with fourth. The char cast keeps 16
                // bits. For example, index 14 gives 14 % 8 = 6 and uses third >> 16.
                switch (index % 8) {
                    case 0:
                    case 4:
                        chars[index] = (char) (first >> 16 ^ chars[index]);
                        break;
                    case 1:
                    case 5:
                        chars[index] = (char) (second ^ chars[index]);
                        break;
                    case 2:
                    case 6:
                        chars[index] = (char) (third >> 16 ^ chars[index]);
                        break;
                    case 3:
                    case 7:
                        chars[index] = (char) (fourth ^ chars[index]);
                        break;
                    default:
                        break;
                }
            }
            // chars[1] = n is the owner name length, from index 2. chars[n+2] = m is the method
            // name length, from n+3. The descriptor starts at n+m+3. For n = 4 and m = 2, the name
            // is at 7 to 8 and the descriptor starts at 9.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            String methodName = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
            int descriptorStart = chars[1] + chars[chars[1] + 2] + 3;
            // Descriptor classes are resolved through cw's class loader.
            MethodType methodType = MethodType.fromMethodDescriptorString(
                    new String(chars, descriptorStart, chars.length - descriptorStart), cw.class.getClassLoader());
            MethodHandle target;
            // 0xb8 is the invokestatic opcode
            if (chars[0] == '\u00b8') {
                target = lookup.findStatic(owner, methodName, methodType);
            } else {
                target = lookup.findVirtual(owner, methodName, methodType);
            }
            // Converts the handle to the exact call type requested, so later invokeExact calls
            // match it.
            handle = target.asType(type);
        } catch (Exception e) {
            // Every exception in decoding or lookup becomes a bare BootstrapMethodError.
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(handle);
    }

    /**
     * Slot 0, with type (Object)int. The first call links the site and caches it. A link failure
     * is cached too and rethrown on every later call.
     */
    private static int modCount(Object target) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", modCountType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, (Object)null, error);
            }
        }

        try {
            // The cast and the Object parameter give invokeExact the exact symbolic type
            // (Object)int that the site was built with.
            return (int)((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the handle to cw's static bootstrap method with bootstrapType's signature. Each
     * helper site is built through it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(1);
        if (null == linked) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(cw.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                // Converts reflective lookup failures into the matching LinkageError before
                // caching.
                linked = CallSiteLinker.keep(1, (Object)null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType modCountType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Slot 2, with type (Object)void, cached the same way as modCount.
     */
    private static void beginRemove(Object target) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", beginRemoveType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType beginRemoveType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 3, with type (Object,int)void. Declaring target as Object keeps the invokeExact type
     * equal to the site type when d is passed.
     */
    private static void removeAt(Object target, int index) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, index);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType removeAtType() {
        Class[] parameters = new Class[]{Object.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 4, with type (Object,boolean)void.
     */
    private static void endRemove(Object target, boolean flag) {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", endRemoveType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, flag);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType endRemoveType() {
        Class[] parameters = new Class[]{Object.class, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Holds one link outcome, a value or a LinkageError, and the static slot array shared by the
     * helpers.
     */
    private static final class CallSiteLinker {

        /**
         * Five slots: modCount, the bootstrap handle, beginRemove, removeAt and endRemove, in that
         * order.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int i, Object site, LinkageError failure) {
            // compareAndSet keeps the first stored holder. Racing threads that build the same slot
            // all return that one.
            cells.compareAndSet(i, (Object)null, new CallSiteLinker(site, failure));
            return (CallSiteLinker)cells.get(i);
        }

        /**
         * A cached error is thrown again on each call, so no relinking is attempted.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap and accepts only a CallSite whose target type equals args[2]. A
         * mismatch throws WrongMethodTypeException, a non-CallSite throws ClassCastException, and
         * non-Error throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (made instanceof CallSite) {
                    if (((CallSite)made).getTarget().type().equals(args[2])) {
                        return made;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two parameters with Lookup first. It converts the bootstrap result to
         * the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError cause if present. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }

                // The cause is set to the inner cause, or to the reflective exception when there
                // is none.
                error.initCause(cause.getCause() == null ? cause : cause.getCause());
                return error;
            }
        }

        /**
         * Throws x unchanged, checked or not, since the generic cast is erased. Callers write
         * throw pass(x) so the compiler sees no fall-through.
         */
        static <T extends Throwable>RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}

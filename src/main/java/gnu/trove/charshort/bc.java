/*
 * A Set of Map.Entry objects whose contents are answered by the adapter passed to the constructor.
 * Size and removal call the adapter's b field directly. Emptiness, key lookup, value lookup, key
 * unboxing and clearing go through private helpers that each link one method handle on first use
 * and invoke it. Those helpers share a static table of seven cells; each cell is filled once with
 * either a call site or the LinkageError raised while building it, so later calls reuse or rethrow
 * that outcome. Adding always throws, and iteration is handed to bd.
 */
package gnu.trove.charshort;

import gnu.trove.a.bb;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bc extends AbstractSet {
    /**
     * Every operation reads this adapter. It is set once and not null-checked, so a null adapter
     * fails on first use rather than at construction.
     */
    final bb a;

    public bc(bb adapter) {
        this.a = adapter;
    }

    @Override
    public int size() {
        // Size is read straight from a.b, while isEmpty goes through the linked handle in slot 0,
        // so the two answers come from different calls.
        return a.b.size();
    }

    @Override
    public boolean isEmpty() {
        return callIsEmpty(a);
    }

    @Override
    public boolean contains(Object o) {
        // A non-entry argument, including null, gives false rather than an exception.
        if (o instanceof Map.Entry) {
            Object k = ((Map.Entry<?, ?>) o).getKey();
            Object v = ((Map.Entry<?, ?>) o).getValue();
            // The key check runs first, so the value lookup only happens for present keys;
            // Objects.equals lets a null stored value match an entry whose value is null.
            return callContainsKey(a, k)
                    && java.util.Objects.equals(callGetValue(a, k), v);
        } else {
            return false;
        }
    }

    @Override
    public Iterator<Map.Entry<Float, Byte>> iterator() {
        return new bd(this);
    }

    /**
     * Always throws, so add fails too; add casts first, so a non-Entry argument raises
     * ClassCastException before this is reached.
     */
    public boolean a(Map.Entry<Float, Byte> t) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // Removal needs both key and value to match, so an entry with a present key but a
        // different value leaves the set unchanged and returns false.
        if (contains(o)) {
            Float key = (Float) ((Map.Entry) o).getKey();
            // The boxed key is unboxed through the slot 5 handle before being passed to a.b.a_;
            // the result of a_ is ignored and true is reported.
            a.b.a_(callToPrimitiveKey(a, key));
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        callClear(a);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean add(Object tObject) {
        return a((Map.Entry) tObject);
    }

    // Links an invokedynamic call site: the encoded string is decrypted with a key stream
    // derived from the cookie and names the owner class, the member and its descriptor.
    private static Object bootstrap(MethodHandles.Lookup lookup, String cookie, MethodType type, String salt) {
        MethodHandle target;
        try {
            // The four state words start at zero and change only inside the loop, so the output
            // depends on nothing but the cookie and salt contents.
            int s0 = 0;
            int s1 = 0;
            int s2 = 0;
            int s3 = 0;
            int[] key = new int[4];
            char[] cookieChars = cookie.toCharArray();
            // The first eight cookie chars are packed two per int, odd index in the high half:
            // chars 0x0041 and 0x0042 give key[0] = 0x00420041. A cookie shorter than eight chars
            // throws here, and the catch turns that into BootstrapMethodError.
            key[0] = cookieChars[1] << 16 | cookieChars[0];
            key[1] = cookieChars[3] << 16 | cookieChars[2];
            key[2] = cookieChars[5] << 16 | cookieChars[4];
            key[3] = cookieChars[7] << 16 | cookieChars[6];
            char[] data = salt.toCharArray();
            int length = data.length;

            for (int i = 0; i < length; i++) {
                // At i = 0, 8, 16 and so on the state is stirred by 48 rounds, each adding
                // key[round % 4] + round, so each block of eight chars sees fresh state.
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                        s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                        s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                        s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                    }
                }

                // Even positions XOR with the upper 16 bits of a state word, odd positions with
                // the lower 16 bits via the char cast; positions 4 to 7 reuse the same words as 0
                // to 3. The default branch is unreachable because i is never negative.
                switch (i % 8) {
                    case 0:
                        data[i] = (char) (s0 >> 16 ^ data[i]);
                        break;
                    case 1:
                        data[i] = (char) (s1 ^ data[i]);
                        break;
                    case 2:
                        data[i] = (char) (s2 >> 16 ^ data[i]);
                        break;
                    case 3:
                        data[i] = (char) (s3 ^ data[i]);
                        break;
                    case 4:
                        data[i] = (char) (s0 >> 16 ^ data[i]);
                        break;
                    case 5:
                        data[i] = (char) (s1 ^ data[i]);
                        break;
                    case 6:
                        data[i] = (char) (s2 >> 16 ^ data[i]);
                        break;
                    case 7:
                        data[i] = (char) (s3 ^ data[i]);
                        break;
                    default:
                        break;
                }
            }

            // In the decoded layout, data[1] is the owner class name length and the name starts at
            // index 2. The char after the name holds the member name length, the name follows, and
            // the rest is the descriptor. For example, with data[1] = 5, the class name fills
            // indexes 2 to 6, the member length sits at 7, and the member name starts at 8.
            Class owner = Class.forName(new String(data, 2, data[1]));
            MethodHandle handle;
            // A leading value of 184 selects a static lookup; any other value selects a virtual
            // one.
            switch (data[0]) {
                case 184:
                    handle = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), bc.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), bc.class.getClassLoader()));
                    break;
            }
            // asType adapts the handle to the call-site type; a mismatch throws here and becomes
            // BootstrapMethodError.
            target = handle.asType(type);
        } catch (Exception ex) {
            // Any failure above becomes a BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite is never relinked, so the target chosen here stays for the life of
        // the class.
        return new ConstantCallSite(target);
    }

    private static boolean callIsEmpty(Object o0) {
        // The cell is read without locking. Two threads may both build a site, but keep stores
        // only the first, and both use the stored one.
        CallSiteLinker link = CallSiteLinker.cells.get(0);

        build:
        {
            if (link == null) {
                try {
                    link = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(),
                            MethodHandles.lookup(), "", isEmptyType(), ""), null);
                    break build;
                } catch (LinkageError e) {
                    // The linkage error is stored, so every later call rethrows the same instance
                    // without trying to link again.
                    link = CallSiteLinker.keep(0, null, e);
                }
            }
        }

        try {
            // invokeExact needs the exact type, so the boolean cast and the single Object argument
            // must match isEmptyType.
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(o0);
        } catch (Throwable t) {
            // pass rethrows any Throwable unchecked, so checked exceptions from the target
            // propagate undeclared.
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the bootstrap method itself, which every other helper uses
        // to build its site.
        CallSiteLinker link = CallSiteLinker.cells.get(1);

        build:
        {
            if (link == null) {
                try {
                    link = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(
                            bc.class, "", bootstrapType()), null);
                    break build;
                } catch (ReflectiveOperationException e) {
                    // Reflective failures are turned into the matching LinkageError so the cell
                    // can store them.
                    link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
                } catch (LinkageError e) {
                    link = CallSiteLinker.keep(1, null, e);
                }
            }
        }

        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap parameters (Lookup, String, MethodType, String) with an Object
        // result.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    private static MethodType isEmptyType() {
        return MethodType.methodType(boolean.class, new Class<?>[] { Object.class });
    }

    private static boolean callContainsKey(Object o0, Object o1) {
        CallSiteLinker link = CallSiteLinker.cells.get(2);

        build:
        {
            if (link == null) {
                try {
                    link = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(),
                            MethodHandles.lookup(), "", binaryPredicateType(), ""), null);
                    break build;
                } catch (LinkageError e) {
                    link = CallSiteLinker.keep(2, null, e);
                }
            }
        }

        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(o0, o1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType binaryPredicateType() {
        // Shared by slots 2 and 3, which both link with this two-argument boolean type.
        return MethodType.methodType(boolean.class, new Class<?>[] { Object.class, Object.class });
    }

    private static boolean callEquals(Object o0, Object o1) {
        CallSiteLinker link = CallSiteLinker.cells.get(3);

        build:
        {
            if (link == null) {
                try {
                    link = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(),
                            MethodHandles.lookup(), "", binaryPredicateType(), ""), null);
                    break build;
                } catch (LinkageError e) {
                    link = CallSiteLinker.keep(3, null, e);
                }
            }
        }

        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(o0, o1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static Byte callGetValue(Object o0, Object o1) {
        // Slot 4 returns the boxed value compared in contains.
        CallSiteLinker link = CallSiteLinker.cells.get(4);

        build:
        {
            if (link == null) {
                try {
                    link = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(),
                            MethodHandles.lookup(), "", getValueType(), ""), null);
                    break build;
                } catch (LinkageError e) {
                    link = CallSiteLinker.keep(4, null, e);
                }
            }
        }

        try {
            return (Byte) ((CallSite) link.get()).getTarget().invokeExact(o0, o1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType getValueType() {
        return MethodType.methodType(Byte.class, new Class<?>[] { Object.class, Object.class });
    }

    private static float callToPrimitiveKey(Object o0, Object o1) {
        // Slot 5 yields the primitive float that remove hands to a.b.a_.
        CallSiteLinker link = CallSiteLinker.cells.get(5);

        build:
        {
            if (link == null) {
                try {
                    link = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(),
                            MethodHandles.lookup(), "", toPrimitiveKeyType(), ""), null);
                    break build;
                } catch (LinkageError e) {
                    link = CallSiteLinker.keep(5, null, e);
                }
            }
        }

        try {
            return (float) ((CallSite) link.get()).getTarget().invokeExact(o0, o1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType toPrimitiveKeyType() {
        return MethodType.methodType(float.class, new Class<?>[] { Object.class, Object.class });
    }

    private static void callClear(Object o0) {
        // Slot 6 links a void handle, so there is no result to cast.
        CallSiteLinker link = CallSiteLinker.cells.get(6);

        build:
        {
            if (link == null) {
                try {
                    link = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(),
                            MethodHandles.lookup(), "", clearType(), ""), null);
                    break build;
                } catch (LinkageError e) {
                    link = CallSiteLinker.keep(6, null, e);
                }
            }
        }

        try {
            ((CallSite) link.get()).getTarget().invokeExact(o0);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType clearType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class });
    }

    /**
     * Each instance holds either a linked value or the error raised while linking, and get turns
     * the error back into a throw.
     */
    private static final class CallSiteLinker {
        /**
         * Seven cells, indexes 0 to 6, one per helper; each is written at most once.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int i, Object value, LinkageError error) {
            // compareAndSet only replaces null, so the first writer wins; returning cells.get(i)
            // gives every caller that stored outcome.
            cells.compareAndSet(i, null, new CallSiteLinker(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Errors pass through unchanged. A result that is not a CallSite, or whose target type
         * differs from args[2] (the requested type), is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object r = bootstrap.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return r;
            } catch (Error x) {
                throw x;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first of type Lookup. The result
         * passes through an identity handle for class args[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error x) {
                throw x;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) e = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) e = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) e = new NoSuchFieldError(ex.getMessage());
            // The new error's cause is the original cause if there is one, else the exception
            // itself.
            e.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            return e;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

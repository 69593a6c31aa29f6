/*
 * Iterates over the entries of the map behind a bg view. a(), dt_(), c() and hasNext() are
 * forwarded to an iterator obtained from that map, while a(int) and remove() throw
 * UnsupportedOperationException. The map is fetched through site$0, which links a call site once
 * via the Ld bootstrap. The result, or its linkage error, is cached in a static cell shared by all
 * bh instances.
 */
package gnu.trove.c.c;

import gnu.trove.d.Z;
import gnu.trove.f.S;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Unmodifiable Map Iterator
 * <p>
 * Attempts at modifying this iterator with {@link #a(int)}
 * or {@link #remove()} throw {@link UnsupportedOperationException}
 */
class bh  implements Z {

    /**
     * The iterator from the wrapped map; every read and position call goes straight to it.
     */
    Z a;

    final bg b;

    bh(bg map) {
        this.b = map;
        // site$0 yields an S from the view, and the g() of that S supplies the iterator this
        // object forwards to.
        a = site$0(map).g();
    }

    public  long a() {
        return a.a();
    }

    public  int dt_() {
        return a.dt_();
    }

    public  void c() {
        a.c();
    }

    public  boolean hasNext() {
        return a.hasNext();
    }

    public  int a(int val) {
        // Refusing value replacement and removal keeps the wrapped map unchanged through this
        // iterator as well as through the view.
        throw new UnsupportedOperationException();
    }

    public  void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Bootstrap for the linked call sites: decodes the target description and
     * binds a static or virtual method handle to it.
     */
    private static Object Ld(MethodHandles.Lookup lookup, String name, MethodType type, String payload) {
        // Runs the same algorithm as the bootstrap in bg. Four key words come from the first eight
        // characters of name, and the payload is XORed against a keystream refreshed every eight
        // characters. The body runs once because state is set to 2 at the start; any Exception
        // ends in BootstrapMethodError.
        int index = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                int w0 = 0;
                int w1 = 0;
                int w2 = 0;
                int w3 = 0;
                int[] keyWords = new int[4];
                char[] nameChars = name.toCharArray();
                // Two name characters per word, the odd-indexed one shifted into the upper 16
                // bits.
                keyWords[0] = nameChars[1] << 16 | nameChars[0];
                keyWords[1] = nameChars[3] << 16 | nameChars[2];
                keyWords[2] = nameChars[5] << 16 | nameChars[4];
                keyWords[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = payload.toCharArray();
                int length = chars.length;
                for (int pos = 0; pos < length; pos++) {
                    // the key stream is stirred again every eight characters
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            w1 += w0 + (w0 << 6 ^ w0 >> 8) + (keyWords[round % 4] + round);
                            w0 += w1 + (w1 << 6 ^ w1 >> 8) + (keyWords[round % 4] + round);
                            w3 += w2 + (w2 << 6 ^ w2 >> 8) + (keyWords[round % 4] + round);
                            w2 += w3 + (w3 << 6 ^ w3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // High half of w0 or w2 for even slots, low half of w1 or w3 for odd slots,
                    // truncated to 16 bits by the char cast.
                    switch (pos % 8) {
                        case 0:
                            chars[pos] = (char) (w0 >> 16 ^ chars[pos]);
                            break;
                        case 1:
                            chars[pos] = (char) (w1 ^ chars[pos]);
                            break;
                        case 2:
                            chars[pos] = (char) (w2 >> 16 ^ chars[pos]);
                            break;
                        case 3:
                            chars[pos] = (char) (w3 ^ chars[pos]);
                            break;
                        case 4:
                            chars[pos] = (char) (w0 >> 16 ^ chars[pos]);
                            break;
                        case 5:
                            chars[pos] = (char) (w1 ^ chars[pos]);
                            break;
                        case 6:
                            chars[pos] = (char) (w2 >> 16 ^ chars[pos]);
                            break;
                        case 7:
                            chars[pos] = (char) (w3 ^ chars[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // decoded layout: kind, owner length, owner, name length, name, descriptor
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // With an owner length of 4 and a name length of 2, the owner spans indexes 2 to 5
                // and the name length sits at index 6. The name spans 7 to 8 and the descriptor
                // starts at 9, resolved with the class loader of bh.
                switch (chars[0]) {
                    // 0xB8 selects a static target, anything else a virtual one
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), bh.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), bh.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the requested type so the exact type check in Linkage$.site
                // succeeds.
                target = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                // state is already 2 here, so the loop exits and the BootstrapMethodError below is
                // thrown.
                continue;
            }
            return new ConstantCallSite(target);
        }
        Exception cause = failure;
        throw new BootstrapMethodError();
    }
 /**
  * Two static slots here: 0 for the (Object)S call site and 1 for the bootstrap handle.
  */
 private static final class Linkage$ {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int index, Object value, LinkageError error) {
            // Only an empty slot is filled, so racing threads all end up with the first stored
            // cell.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored linkage error is rethrown on every access rather than retried.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a CallSite whose target type equals the requested type in args[2].
                // Errors pass through; other throwables become BootstrapMethodError.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Checks that the first bootstrap parameter is a Lookup, then type-checks the
                // result with the identity handle for args[2].
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Converts a reflective failure into the matching LinkageError, keeping an existing
            // LinkageError cause as is.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Rethrows any throwable unchecked; the return type exists only so callers can write
            // throw pass(t).
            throw (T) t;
        }
    }

    private static S site$0(Object source) {
        // Links slot 0 on first use with call type (Object)S and invokes it exactly; the result is
        // the map whose iterator bh wraps.
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(0, null, e);
            }
        }
        try {
            return (S) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(source);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle handle$0() {
        // Resolves the bootstrap in bh with the type$0 signature once, caching the handle or the
        // mapped LinkageError in slot 1.
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup()
                        .findStatic(bh.class, "", type$0());
                cell = Linkage$.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                cell = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                cell = Linkage$.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType type$0() {
        // Matches the parameter list of Ld: lookup, name, requested call type and payload.
        Class<?>[] args = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class};
        return java.lang.invoke.MethodType.methodType(Object.class, args);
    }

    private static java.lang.invoke.MethodType type$1() {
        // Call type for site$0; its Object parameter and S return type must match the invokeExact
        // call exactly.
        Class<?>[] args = {Object.class};
        return java.lang.invoke.MethodType.methodType(S.class, args);
    }
}

/*
 * Writes a run of long values into a shared builder, putting a separator before every value after
 * the first, and returns true for each so a traversal keeps feeding it. Both writes go through
 * call sites linked lazily: a site$ helper reads its Linkage$ cell, on first use runs the
 * bootstrap wM through the handle from handle$0 to build a ConstantCallSite, stores either that
 * site or the LinkageError, and then invokes the target exactly. Later calls reuse the stored
 * cell, so linking cost and failures happen once per site.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.UnmodifiableLongSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Visitor of long values; because the first-value flag is never reset, reusing an instance for a
 * second list would put a separator before that list's first value.
 */
public class ab implements gnu.trove.g.aa {
    /**
     * True until the first value is written; it keeps a separator from leading the text.
     */
    private boolean c;
    final StringBuilder a;
    final UnmodifiableLongSet b;

    public ab(UnmodifiableLongSet sink, StringBuilder builder) {
        b = sink;
        a = builder;
        c = true;
    }

    /**
     * Always returns true, so the caller never stops early because of this visitor; any throwable
     * from a linked target propagates unchanged through Linkage$.pass.
     */
    @Override
    public boolean a(long value) {
        if (c) {
            c = false;
        } else {
            // Hands the builder and the separator text to the target linked in cell 0; the first
            // such call is what triggers the linking.
            site$0(a, bX$dz.y(""));
        }
        // The value goes to its own call site typed (Object, long), so it reaches the target
        // without boxing.
        site$1(a, value);
        return true;
    }

    // Bootstrap for the dynamic call sites: the target's owner, name and descriptor are
    // decoded from info with a key stream derived from the first eight chars of name.
    private static Object wM(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
        int i = 0;
        Object o = null;
        int state = 0;
        Exception e = null;
        // The body runs at most once: state becomes 2 before any work, so a caught exception makes
        // the while test fail and the method falls through to the BootstrapMethodError below.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                // Each key word packs two chars of name, the higher-indexed one shifted into the
                // upper 16 bits; key[0], for example, holds name[1] above name[0]. A name shorter
                // than eight chars throws inside the try and so ends in BootstrapMethodError.
                int[] key = new int[4];
                char[] keyChars = name.toCharArray();
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = info.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    // At the start of every block of eight chars the four accumulators are stirred
                    // by 48 rounds that add in the key words in turn; their state carries over, so
                    // each block sees fresh values.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Each char is XORed with 16 bits of one accumulator, the upper half of h0 or
                    // h2 and the lower half of h1 or h3, the pattern repeating every four
                    // positions; the cast to char keeps only those 16 bits.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (h0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (h1 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (h2 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (h3 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (h0 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (h1 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (h2 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (h3 ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded text holds a kind tag, a class-name length n, the class name at 2 to
                // n+1, a member-name length m at n+2, the name at n+3 to n+m+2 and the descriptor
                // after it; with n = 5 and m = 3 the descriptor starts at index 11.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle resolved;
                switch (chars[0]) {
                    case '\u00b8':
                        resolved = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ab.class.getClassLoader()));
                        break;
                    default:
                        resolved = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ab.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type, so the Object-typed
                // parameters of the site$ helpers are cast on each call; an impossible adaptation
                // throws here and ends in BootstrapMethodError.
                handle = resolved.asType(type);
            } catch (Exception thrown) {
                e = thrown;
                continue;
            }
            // A ConstantCallSite keeps its target for good, so decoding and lookup run once per
            // call site.
            return new ConstantCallSite(handle);
        }
        Exception last = e;
        throw new BootstrapMethodError();
    }

    /**
     * Links on first use and caches the result in cell 0; if two threads race, keep stores only
     * the first result and both use it, and a stored LinkageError is rethrown by every later call
     * instead of retrying.
     */
    private static StringBuilder site$0(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types here to match type$1 exactly, which is why the
            // arguments are typed Object and the result is cast to StringBuilder.
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves wM itself as a static handle of type type$0 and caches it in cell 1, shared by both
     * call sites; reflective failures become the matching LinkageError through failure so they can
     * be stored and rethrown.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ab.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap signature: lookup, name, call site type and the static String argument,
     * returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type of the separator site: two Object arguments, returning StringBuilder.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Same lazy pattern as site$0, using cell 2 and type$2, so the long is passed as a primitive.
     */
    private static StringBuilder site$1(Object p0, long p1) {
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
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, long.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Holds, per cell, either a linked value or the error linking produced; cells has three slots:
     * the call site of site$0, the bootstrap handle and the call site of site$1.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, and the method returns whatever the cell holds
         * afterwards, so a thread that loses a race drops its own result and uses the winner's.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A cell that recorded an error rethrows that same error on every access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals arguments[2], the requested MethodType; Errors pass through as they are and
         * anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup, then passes
         * its result through an identity handle of the class in arguments[2], which converts the
         * value to that type or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Uses a LinkageError already set as the cause when there is one; otherwise picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, defaulting
         * to IncompatibleClassChangeError, and chains the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable without wrapping: the cast to T is erased, so checked exceptions
         * escape undeclared; the return type only lets callers write throw in front of the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

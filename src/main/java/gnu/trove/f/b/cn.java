/*
 * Gives access to the double at index c of d.b after calling the inherited b() first, and can
 * remove slot c from d. J holds the index c and the counters a and b, and the constructor's ab
 * argument is passed on to it. remove() compares b with a count read from a, then runs three calls
 * in a fixed order through call sites linked at run time. bootstrap resolves each call site from
 * the call's name and data strings. Linkage caches the site, or its linking error, in one of five
 * cells.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.y;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class cn extends J implements y {

    /**
     * Read through d.b at index c and passed as the map argument to removeAt.
     */
    final ck d;

    /**
     * The ab value goes to J's constructor, and the ck is kept in d for the array reads and the
     * removal.
     */
    cn(ck ck1, ab hash) {
        super(hash);
        this.d = ck1;
    }

    @Override
    public double a() {
        // b() runs before the read, so c is updated by the superclass before d.b[c] is returned.
        b();
        return d.b[c];
    }

    @Override
    public void remove() {
        // A count from a that differs from b means the data changed by another path, and the
        // removal stops before any change is made.
        if (b != modCount(a)) {
            throw new ConcurrentModificationException();
        }
        // finishRemoving(a, false) sits in finally, so it runs after markRemoving even when
        // removeAt throws.
        try {
            markRemoving(a);
            removeAt(d, c);
        } finally {
            finishRemoving(a, false);
        }
        // Reached only when the try block did not throw. A failed removal leaves b as it was.
        b--;
    }

    // Resolves the call target from the encoded owner, name and descriptor in data.
    private static Object bootstrap(Lookup lookup, String name, MethodType type, String data) {
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle target;
            try {
                // state becomes 2 before any work, so an exception's continue exits the loop and
                // leads to the BootstrapMethodError.
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                // Builds four ints from name's first eight chars, two chars each with the
                // odd-indexed char in the top 16 bits. For example, key 3 is name[7] << 16 |
                // name[6].
                int[] keys = new int[]{name.charAt(1) << 16 | name.charAt(0), name.charAt(3) << 16 | name.charAt(2), name.charAt(5) << 16 | name.charAt(4), name.charAt(7) << 16 | name.charAt(6)};
                char[] chars = data.toCharArray();
                int length = chars.length;

                for (int i = 0; i < length; ++i) {
                    // The accumulators are advanced 48 rounds at indices 0, 8, 16 and so on. Their
                    // values persist across blocks, so later blocks depend on every earlier round.
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (keys[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (keys[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (keys[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (keys[round % 4] + round);
                        }
                    }

                    // Even positions XOR the char with the upper 16 bits of mixA or mixC. Odd
                    // positions use mixB or mixD, whose lower 16 bits survive the char cast.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) (mixA >> 16 ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char) (mixB ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char) (mixC >> 16 ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char) (mixD ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char) (mixA >> 16 ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char) (mixB ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char) (mixC >> 16 ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char) (mixD ^ chars[i]);
                    }
                }

                // chars[1] gives the class-name length L, with the name starting at index 2. For L
                // = 4 the name is indices 2 to 5 and index 6 holds the method-name length.
                Class<?> owner = Class.forName(new String(chars, 2, (char) chars[1]));
                MethodHandle resolved;
                // Only the single marker value in the case label selects findStatic, and every
                // other value in chars[0] selects findVirtual. For L = 4 with a method-name length
                // of 2, the name is 7 to 8 and the descriptor is 9 to the end.
                switch ((char) chars[0]) {
                    case '\u00b8':
                        resolved = lookup.findStatic(owner, new String(chars, (char) chars[1] + 3, (char) chars[(char) chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, (char) chars[1] + (char) chars[(char) chars[1] + 2] + 3, chars.length - ((char) chars[1] + (char) chars[(char) chars[1] + 2] + 3)), cn.class.getClassLoader()));
                        break;
                    default:
                        resolved = lookup.findVirtual(owner, new String(chars, (char) chars[1] + 3, (char) chars[(char) chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, (char) chars[1] + (char) chars[(char) chars[1] + 2] + 3, chars.length - ((char) chars[1] + (char) chars[(char) chars[1] + 2] + 3)), cn.class.getClassLoader()));
                }

                // Converts the found handle to the caller's requested type, so later invokeExact
                // calls match it exactly.
                target = resolved.asType(type);
            } catch (Exception thrown) {
                failure = thrown;
                continue;
            }
            // The ConstantCallSite target never changes, so linking is done once for each cell.
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Cell 0 is linked on first use, then invoked with an Object and read as an int. invokeExact
     * needs that exact (Object)int shape.
     */
    private static int modCount(Object hash) {
        Linkage linked = (Linkage) Linkage.cells.get(0);
        if (linked == null)
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", modCountType(), ""), null);
            } catch (LinkageError error) {
                // The error is stored in place of a site, so get() throws it again on this and
                // every later call.
                linked = Linkage.keep(0, null, error);
            }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(hash);
        } catch (Throwable thrown) {
            // Rethrows any Throwable from the target without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to bootstrap that the four site helpers use. Reflective failures
     * become LinkageErrors through failure before they are cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = (Linkage) Linkage.cells.get(1);
        if (linked == null)
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(cn.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }

        return (MethodHandle) linked.get();
    }

    /**
     * Gives the exact signature of bootstrap, which findStatic needs in order to find it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType modCountType() {
        Class<?>[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Cell 2, using the same pattern as modCount, with a void target taking one Object.
     */
    private static void markRemoving(Object hash) {
        Linkage linked = (Linkage) Linkage.cells.get(2);
        if (linked == null)
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", markRemovingType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(hash);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType markRemovingType() {
        Class<?>[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 3, a void target taking the map and an int index.
     */
    private static void removeAt(Object map, int index) {
        Linkage linked = (Linkage) Linkage.cells.get(3);
        if (linked == null)
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(map, index);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType removeAtType() {
        Class<?>[] parameters = new Class[]{Object.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 4, a void target taking an Object and a boolean. It is invoked from remove's finally
     * block.
     */
    private static void finishRemoving(Object hash, boolean flag) {
        Linkage linked = (Linkage) Linkage.cells.get(4);
        if (linked == null)
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", finishRemovingType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(hash, flag);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType finishRemovingType() {
        Class<?>[] parameters = new Class[]{Object.class, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    // Caches each linked call site, or the error its linking raised.
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * One cell per linked item: 0 is modCount, 1 is the bootstrap handle, 2 is markRemoving, 3
         * is removeAt and 4 is finishRemoving.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(5);

        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first compareAndSet into an empty cell wins. The re-read means racing callers
            // all get the stored entry rather than their own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage) cells.get(cell);
        }

        Object get() {
            // A stored error is thrown before the value is considered, so a failed cell stays
            // failed.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals arguments[2], the
         * requested type. Otherwise the ClassCastException or WrongMethodTypeException is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = (Object) bootstrap.invokeWithArguments(arguments);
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
         * Requires a bootstrap with at least two parameters and Lookup first. The value it returns
         * is converted through an identity handle for the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                MethodHandle identity;
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
                    identity = MethodHandles.identity((Class<?>) arguments[2]);
                    return identity.invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause directly. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error forms, defaults to
         * IncompatibleClassChangeError, and attaches the cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * Erasure makes the cast to T a no-op, so checked throwables are rethrown as they are. The
         * RuntimeException return type lets call sites write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

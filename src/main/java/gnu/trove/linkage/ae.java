/*
 * Writes byte-keyed entries into a shared StringBuilder, one call of a per entry, with one extra
 * call before each entry except the first. Each step goes through a private static site method
 * that links a CallSite on first use. It caches that site, or the link failure, in one slot of the
 * Linkage$ array. Linking runs a bootstrap handle with the same shape as Ub, which decodes a
 * descriptor string into a static or virtual method and wraps it in a ConstantCallSite of the
 * site's type. The cells are static, so every instance shares the linked targets.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.ac;
import gnu.trove.g.g;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ae implements g {
    /**
     * True until the first call of a, so the leading site$0 call is skipped exactly once per
     * instance.
     */
    private boolean c;


    final ac b;


    final StringBuilder a;


    /**
     * Both references are stored as given, so later calls of a write into the caller's own
     * builder.
     */
    public ae(final ac m, final StringBuilder s) {
        this.b = m;
        this.a = s;
        c = true;
    }

    @Override
    public boolean a( final byte key, final Object value ) {
        // Clearing the flag here means nothing is emitted before the first entry; for three
        // entries, site$0 runs twice.
        if ( c ) {
            c = false;
        } else {
            site$0(a, bX$dz.y(""));
        }
        // The byte key is widened to int to match the (Object, int) type of this site; the other
        // three sites take (Object, Object). The method always returns true.
        site$1(a, key);
        site$2(a, bX$dz.y(""));
        site$3(a, value);

        return true;
    }

    /**
     * Resolves an encoded call site. The first eight characters of the name
     * seed a key stream that decodes the descriptor, which holds the kind of
     * call, the owner class, the method name and the method type.
     */
    private static Object Ub(MethodHandles.Lookup caller, String name,
                             MethodType type, String concatlet) {
        // Only one try is made: attempts is set to 2 before any work, so an exception ends the
        // loop and the method throws BootstrapMethodError.
        int attempts = 0;
        Exception cause = null;
        while (attempts == 0) {
            try {
                attempts = 2;
                int foo0 = 0;
                int foo1 = 0;
                int foo2 = 0;
                int foo3 = 0;
                int i;
                int n;
                // Unpack the name into the key words
                int[] iv = new int[4];
                // The name needs at least eight characters; a shorter one throws
                // ArrayIndexOutOfBoundsException, which the catch turns into BootstrapMethodError.
                // Each key word packs two chars with the odd one in the high half, e.g. s[0]=0x41
                // and s[1]=0x42 give 0x00420041.
                char[] s = name.toCharArray();
                iv[0] = (s[1] << 16) | s[0];
                iv[1] = (s[3] << 16) | s[2];
                iv[2] = (s[5] << 16) | s[4];
                iv[3] = (s[7] << 16) | s[6];

                // Now decipher the segment; the key stream advances every eight characters
                char[] e = concatlet.toCharArray();
                n = e.length;
                // The four state words are never reset, so each block of eight chars is masked by
                // state that depends on every block before it; decoding happens in place on the
                // copy e.
                for (i = 0; i < n; ) {
                    if ((i % 8) == 0) {
                        // 48 mixing rounds per block, cycling through the key words with k added
                        // so that no two rounds add the same amount.
                        for (int k = 0; k <= 47; k++) {
                            foo1 += foo0 + (( foo0 << 6 ) ^ ( foo0 >> 8 )) + ( iv[k % 4] + k );
                            foo0 += foo1 + (( foo1 << 6 ) ^ ( foo1 >> 8 )) + ( iv[k % 4] + k );
                            foo3 += foo2 + (( foo2 << 6 ) ^ ( foo2 >> 8 )) + ( iv[k % 4] + k );
                            foo2 += foo3 + (( foo3 << 6 ) ^ ( foo3 >> 8 )) + ( iv[k % 4] + k );
                        }
                    }
                    // Even positions use the high 16 bits of foo0 or foo2, odd positions the low
                    // 16 bits of foo1 or foo3; positions 4 to 7 repeat the pattern of 0 to 3.
                    switch (i % 8) {
                        case 0:
                            e[i] ^= (char) (foo0 >> 16);
                            break;
                        case 1:
                            e[i] ^= (char) (foo1);
                            break;
                        case 2:
                            e[i] ^= (char) (foo2 >> 16);
                            break;
                        case 3:
                            e[i] ^= (char) (foo3);
                            break;
                        case 4:
                            e[i] ^= (char) (foo0 >> 16);
                            break;
                        case 5:
                            e[i] ^= (char) (foo1);
                            break;
                        case 6:
                            e[i] ^= (char) (foo2 >> 16);
                            break;
                        case 7:
                            e[i] ^= (char) (foo3);
                            break;
                    }
                    i++;
                }
                // Now lookup the pieces
                Class clazz = Class.forName(new String(e, 2, e[1]));
                // The descriptor is resolved with this class's loader, so every type it names must
                // be visible there.
                MethodType mType = MethodType.fromMethodDescriptorString(new String(e, e[1] + e[e[1] + 2] + 3, e.length - (e[1] + e[e[1] + 2]) - 3), ae.class.getClassLoader());
                switch (e[0]) {
                    case '\u00b8':
                        // asType adapts the found handle to the type the call site asked for,
                        // throwing WrongMethodTypeException if no conversion exists.
                        return new ConstantCallSite(caller.findStatic(clazz, new String(e, e[1] + 3, e[e[1] + 2]), mType).asType(type));
                    default:
                        return new ConstantCallSite(caller.findVirtual(clazz, new String(e, e[1] + 3, e[e[1] + 2]), mType).asType(type));
                }
            }
            catch ( Exception ex ) {
                cause = ex;
                continue;
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * Links cell 0 on first use. Concurrent first calls may each run the bootstrap, but keep lets
     * only the first result stand. A stored LinkageError is rethrown by get on every later call
     * without retrying.
     */
    private static StringBuilder site$0( Object p0, Object p1 ) {
        Linkage$ uniqueSite = Linkage$.cells.get(0);
        if (uniqueSite == null) {
            try {
                uniqueSite = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError ex) {
                uniqueSite = Linkage$.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the cast and the Object argument types to match type$1 exactly;
            // any Throwable from the target leaves unchanged through pass.
            return (StringBuilder) ((CallSite) uniqueSite.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Cell 1 holds a handle to a static method of ae with the shape of type$0; reflective lookup
     * failures are stored as the matching LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ uniqueSite = Linkage$.cells.get(1);
        if (uniqueSite == null) {
            try {
                uniqueSite = Linkage$.keep(1, MethodHandles.lookup().findStatic(ae.class, "", type$0()), null);
            } catch (ReflectiveOperationException ex) {
                uniqueSite = Linkage$.keep(1, null, Linkage$.failure(ex));
            } catch (LinkageError ex) {
                uniqueSite = Linkage$.keep(1, null, ex);
            }
        }
        return (MethodHandle) uniqueSite.get();
    }

    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Same scheme as site$0 on cell 2, with the int second argument that type$2 declares.
     */
    private static StringBuilder site$1(Object p0, int p1) {
        Linkage$ uniqueSite = Linkage$.cells.get(2);
        if (uniqueSite == null) {
            try {
                uniqueSite = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError ex) {
                uniqueSite = Linkage$.keep(2, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) uniqueSite.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Integer.TYPE});
    }

    /**
     * Same scheme as site$0 on cell 3 with type$1.
     */
    private static StringBuilder site$2(Object p0, Object p1) {
        Linkage$ uniqueSite = Linkage$.cells.get(3);
        if (uniqueSite == null) {
            try {
                uniqueSite = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError ex) {
                uniqueSite = Linkage$.keep(3, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) uniqueSite.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Same scheme as site$0 on cell 4 with type$1.
     */
    private static StringBuilder site$3(Object p0, Object p1) {
        Linkage$ uniqueSite = Linkage$.cells.get(4);
        if (uniqueSite == null) {
            try {
                uniqueSite = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError ex) {
                uniqueSite = Linkage$.keep(4, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) uniqueSite.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    // Lazily linked call sites and handles, one cell each; a link failure is kept and rethrown on every use.
    private static final class Linkage$ {

        /**
         * Five slots: 0, 2, 3 and 4 hold call sites and 1 the bootstrap handle; a null slot means
         * not yet linked.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int key, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, and the read-back returns whichever
            // entry won, so a slot never changes once set.
            cells.compareAndSet(key, null, new Linkage$(value, error));
            return cells.get(key);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args[2] is the requested MethodType; the result must be a CallSite whose target has
         * exactly that type. Errors pass through as they are, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object ex = bootstrap.invokeWithArguments(args);
                if (!(ex instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) ex).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return ex;
                }
            } catch (Error local_ex) {
                throw local_ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error local_ex) {
                throw local_ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError subtype, defaulting to
         * IncompatibleClassChangeError; a LinkageError cause is returned as it is. The new error's
         * cause is the original cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    error = new IllegalAccessError(ex.getMessage());
                }

                if (ex instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(ex.getMessage());
                }

                if (ex instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(ex.getMessage());
                }

                error.initCause(ex.getCause() == null ? ex : ex.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * Rethrows any Throwable, checked ones included, without wrapping: T is inferred as
         * unchecked at the call site and the erased cast lets it through. The declared return type
         * lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}

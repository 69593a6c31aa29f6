/*
 * Forwards a(), bX_(), c() and hasNext() to a gnu.trove.d.E obtained at construction, and throws
 * UnsupportedOperationException from a(double) and remove(). The constructor passes the ao it
 * receives through call site cell 0, which returns a gnu.trove.f.A, and stores that A's g() result
 * in field a. Linkage follows the same scheme as ao: a bootstrap handle in cell 1 and the call
 * site in cell 0. Each cell is fixed on its first outcome, so a failed link makes every later
 * construction throw the same error.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ap implements gnu.trove.d.E {


    ///////////////////////////////////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////////////////////////////////

    gnu.trove.d.E a;
    final ao b;


    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    ap(ao map) {
        this.b = map;
        // The A returned by the call site, not map itself, supplies the object that every
        // forwarding method below uses, and this happens once per construction.
        this.a = site$0(map).g();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Implementations
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public float a() {
        return a.a();
    }

    @Override
    public double bX_() {
        return a.bX_();
    }

    @Override
    public void c() {
        a.c();
    }

    @Override
    public boolean hasNext() {
        return a.hasNext();
    }

    @Override
    public double a(double val) {
        // Like remove, this throws instead of forwarding, so these calls never reach a.
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * linkage support runtime method
     */
    private static Object uy(MethodHandles.Lookup l, String callsiteClassBinary, MethodType callsiteMT, String dynamicMethod) {
        // Same steps as the linking method in ao. The first eight chars of callsiteClassBinary
        // form the key, dynamicMethod is rewritten in place, and the class, member name and
        // descriptor read from it are bound into a ConstantCallSite. The descriptor is resolved
        // with ap's class loader. Every Exception ends as a BootstrapMethodError without a cause.
        try {
            char[] callsiteClassInfo = callsiteClassBinary.toCharArray();
            char[] bin = dynamicMethod.toCharArray();
            int[] key = new int[4];
            // Chars at positions 1 and 0 fill the high and low halves of key[0]; the next three
            // pairs fill key[1] to key[3].
            key[0] = callsiteClassInfo[1] << 16 | callsiteClassInfo[0];
            key[1] = callsiteClassInfo[3] << 16 | callsiteClassInfo[2];
            key[2] = callsiteClassInfo[5] << 16 | callsiteClassInfo[4];
            key[3] = callsiteClassInfo[7] << 16 | callsiteClassInfo[6];
            int a = 0;
            int b = 0;
            int c = 0;
            int d = 0;
            for (int k = 0, len = bin.length; k < len; k++) {
                // The 48-round mix runs only at k = 0, 8, 16 and so on, so all eight chars of a
                // block are masked from the same four state words.
                if (k % 8 == 0) {
                    for (int r = 0; r <= 6 * 8 - 1; r++) {
                        b += a + (a << 6 ^ a >> 8) + (key[r % 4] + r);
                        a += b + (b << 6 ^ b >> 8) + (key[r % 4] + r);
                        d += c + (c << 6 ^ c >> 8) + (key[r % 4] + r);
                        c += d + (d << 6 ^ d >> 8) + (key[r % 4] + r);
                    }
                }
                // Slots 0 to 3 and 4 to 7 use the same masks in turn: a>>16, b, c>>16, d.
                switch (k % 8) {
                    case 0:
                        bin[k] = (char) (a >> 16 ^ bin[k]);
                        break;
                    case 1:
                        bin[k] = (char) (b ^ bin[k]);
                        break;
                    case 2:
                        bin[k] = (char) (c >> 16 ^ bin[k]);
                        break;
                    case 3:
                        bin[k] = (char) (d ^ bin[k]);
                        break;
                    case 4:
                        bin[k] = (char) (a >> 16 ^ bin[k]);
                        break;
                    case 5:
                        bin[k] = (char) (b ^ bin[k]);
                        break;
                    case 6:
                        bin[k] = (char) (c >> 16 ^ bin[k]);
                        break;
                    case 7:
                        bin[k] = (char) (d ^ bin[k]);
                        break;
                }
            }
            // The class-name length is bin[1]. idx then points past the class name and its length
            // char to the method name, whose length sits just before it; the descriptor runs from
            // the end of the name to the end of bin.
            Class<?> callSiteClass = Class.forName(new String(bin, 2, bin[1]));
            int idx = bin[1] + 3;
            String name = new String(bin, idx, bin[idx - 1]);
            idx = idx + bin[idx - 1];
            String type = new String(bin, idx, bin.length - idx);
            switch (bin[0]) {
                case '\u00b8':
                    return new ConstantCallSite(l.findStatic(callSiteClass, name, MethodType.fromMethodDescriptorString(type, ap.class.getClassLoader()))
                            .asType(callsiteMT));
                default:
                    return new ConstantCallSite(l.findVirtual(callSiteClass, name, MethodType.fromMethodDescriptorString(type, ap.class.getClassLoader()))
                            .asType(callsiteMT));
            }
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }

    /*
     * links the map call site once and invokes it
     */
    private static gnu.trove.f.A site$0(Object map) {
        // The first caller links cell 0. Later callers, including other threads once keep has run,
        // reuse that CallSite or rethrow the stored error.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // The target's type was checked against type$1 at link time, so invokeExact with one
            // Object argument and an A result matches it. Anything thrown is rethrown unchanged
            // through pass.
            return (gnu.trove.f.A) ((CallSite) linked.get()).getTarget().invokeExact(map);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /*
     * bootstrap method handle
     */
    private static MethodHandle handle$0() {
        // The bootstrap handle is looked up in ap itself. A reflective failure is mapped to a
        // LinkageError and stored, so later lookups fail the same way without retrying.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup()
                        .findStatic(ap.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /*
     * bootstrap method type
     */
    private static MethodType type$0() {
        // The four bootstrap parameters, in the order Linkage$.site passes them.
        Class<?>[] params = new Class<?>[4];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        params[3] = String.class;
        return MethodType.methodType(Object.class, params);
    }


    private static MethodType type$1() {
        // The exact type the call site target must have for site$0's invokeExact: one Object
        // argument and a gnu.trove.f.A result.
        Class<?>[] params = new Class<?>[1];
        params[0] = Object.class;
        return MethodType.methodType(gnu.trove.f.A.class, params);
    }

    private static final class Linkage$ {

        /**
         * Two cells: 0 for the call site and 1 for the bootstrap handle.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(2);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A cell is never overwritten; the first stored outcome is what every caller gets back.
         */
        static Linkage$ keep(int idx, Object value, LinkageError error) {
            Linkage$.cells.compareAndSet(
                    idx,
                    null,
                    new Linkage$(value, error));
            return cells.get(idx);
        }

        /**
         * Value and error are exclusive in practice: only one is ever passed non-null by the
         * callers here.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle dynamicHandle,
                           Object... filter) {
            try {
                // The result must be a CallSite whose target type equals the expected type in
                // filter[2]; otherwise ClassCastException or WrongMethodTypeException is raised
                // and then wrapped in BootstrapMethodError.
                Object result = dynamicHandle
                        .invokeWithArguments(filter);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(filter[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap,
                               Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> constType = (Class) args[2];
                return MethodHandles.identity(constType)
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }

        }

        static LinkageError failure(ReflectiveOperationException rex) {
            // Maps a reflective exception to the LinkageError subtype matching its kind. A cause
            // that is already a LinkageError is returned directly.
            if (rex.getCause() instanceof LinkageError) {
                return (LinkageError) rex.getCause();
            } else {
                LinkageError ler = new IncompatibleClassChangeError(rex.getMessage());
                if (rex instanceof IllegalAccessException) {
                    ler = new IllegalAccessError(rex.getMessage());
                }
                if (rex instanceof NoSuchMethodException) {
                    ler = new NoSuchMethodError(rex.getMessage());
                }
                if (rex instanceof NoSuchFieldException) {
                    ler = new NoSuchFieldError(rex.getMessage());
                }
                ler.initCause(rex.getCause() == null ? rex : rex.getCause());
                return ler;
            }
        }

        static <T extends Throwable>
        RuntimeException pass(Throwable t) throws T {
            // Rethrows t unchecked through the erased cast, so the exception's real type reaches
            // the caller unchanged.
            throw (T) t;
        }
    }

}

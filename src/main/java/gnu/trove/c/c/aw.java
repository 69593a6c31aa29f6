/*
 * Iterates over a read-only float-to-long map view. The constructor obtains a gnu.trove.f.D from
 * the view through a linked call site and takes that map's own iterator. hasNext and the other
 * reading methods forward to that iterator, while value replacement and removal throw
 * UnsupportedOperationException. Linkage$ and the bootstrap kR resolve the call site once and
 * cache it, or its linkage failure, in static atomic slots shared by all instances.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Read-only iterator over the read-only map view
class aw implements gnu.trove.d.I {

    /**
     * The underlying iterator that every reading call forwards to; this class holds no cursor of
     * its own.
     */
    gnu.trove.d.I a;
    /**
     * The view this iterator was created for; after construction no shown method reads it.
     */
    final av b;

    aw(av map) {
        this.b = map;
        // Applies the slot 0 call site to the view to get a gnu.trove.f.D, then asks that map for
        // its iterator; any linkage failure surfaces from this constructor.
        a = site$0(this.b).g();
    }


    @Override
    public float a() {
        return a.a();
    }

    @Override
    public long cj_() {
        return a.cj_();
    }

    /**
     * Forwarded unchanged, so the underlying iterator's position is the only position.
     */
    @Override
    public void c() {
        a.c();
    }

    @Override
    public boolean hasNext() {
        return a.hasNext();
    }

    /**
     * Both mutating operations throw before touching the underlying iterator, so the map is never
     * changed through it.
     */
    @Override
    public long a(long val) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    //Invokedynamic linkage internals
    private static final class Linkage$ {
        /**
         * Slot 0 holds the constructor's call site and slot 1 the bootstrap handle; each is filled
         * at most once, with a value or an error.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage$(Object callSite, LinkageError fail) {
            this.value = callSite;
            this.error = fail;
        }

        static Linkage$ keep(int index, Object callSite, LinkageError fail) {
            // compareAndSet keeps the first stored result, and every racing caller reads back that
            // same winner.
            cells.compareAndSet(index, null, new Linkage$(callSite, fail));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is rethrown on every later use.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                // The result must be a CallSite whose target type equals args[2]; other throwables
                // become a BootstrapMethodError.
                Object callSite = bootstrapMethod.invokeWithArguments(args);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                // Needs a bootstrap taking a Lookup first and at least two parameters, and
                // converts the result to the class in args[2].
                if (bootstrapMethod.type().parameterCount() < 2 ||
                        bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class
                        ) {
                    throw new BootstrapMethodError();
                }
                MethodHandle asType = MethodHandles.identity((Class<?>) args[2]);
                Object constant = bootstrapMethod.invokeWithArguments(args);
                constant = asType.invoke(constant);
                return constant;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Turns a reflective failure into the matching LinkageError, reusing an existing
            // LinkageError cause.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError fail = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException)
                    fail = new IllegalAccessError(e.getMessage());
                if (e instanceof NoSuchMethodException)
                    fail = new NoSuchMethodError(e.getMessage());
                if (e instanceof NoSuchFieldException)
                    fail = new NoSuchFieldError(e.getMessage());
                fail.initCause(e.getCause() == null ? e : e.getCause());
                return fail;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The erased cast rethrows any throwable unchanged, checked ones included.
            throw (T) t;
        }
    }

    //Invokedynamic bootstrap
    private static Object kR(MethodHandles.Lookup lookup, String unixSeed, MethodType type, String encoded) {
        // Same decoding and lookup as the view's bootstrap, except descriptor types resolve
        // through this class's loader.
        MethodHandle callSite = null;
        Exception failure = null;
        try {
            //Decode input
            int seedbuf0 = 0, seedbuf1 = 0, seedbuf2 = 0, seedbuf3 = 0;

            // Four 32-bit words built from pairs of seed chars, odd index in the high half.
            int[] env =
                    new int[]{(unixSeed.toCharArray()[1] << 16) | unixSeed.toCharArray()[0],
                            (unixSeed.toCharArray()[3] << 16) | unixSeed.toCharArray()[2],
                            (unixSeed.toCharArray()[5] << 16) | unixSeed.toCharArray()[4],
                            (unixSeed.toCharArray()[7] << 16) | unixSeed.toCharArray()[6]};


            char[] chars = encoded.toCharArray();
            // XOR-decodes chars in place; the mixing state advances every eight chars, so order
            // matters.
            for (int i = 0, len = chars.length; i < len; i++) {
                if ((i % 8) == 0) {
                    for (int j = 0; j <= 47; j++) {
                        seedbuf1 += seedbuf0 + ((seedbuf0 << 6) ^ (seedbuf0 >> 8)) + (env[j % 4] + j);
                        seedbuf0 += seedbuf1 + ((seedbuf1 << 6) ^ (seedbuf1 >> 8)) + (env[j % 4] + j);

                        seedbuf3 += seedbuf2 + ((seedbuf2 << 6) ^ (seedbuf2 >> 8)) + (env[j % 4] + j);
                        seedbuf2 += seedbuf3 + ((seedbuf3 << 6) ^ (seedbuf3 >> 8)) + (env[j % 4] + j);
                    }
                }

                // Even positions use the high 16 bits of seedbuf0 or seedbuf2; odd positions use
                // the low 16 bits of seedbuf1 or seedbuf3.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) ((char) (seedbuf0 >> 16) ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) ((char) (seedbuf1) ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) ((char) (seedbuf2 >> 16) ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) ((char) (seedbuf3) ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) ((char) (seedbuf0 >> 16) ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) ((char) (seedbuf1) ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) ((char) (seedbuf2 >> 16) ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) ((char) (seedbuf3) ^ chars[i]);
                        break;
                }
            }
            // chars[1] is the owner name length, and chars[0] decides whether the lookup is static
            // (184) or virtual.
            Class owner = Class.forName(new String(chars, 2, chars[1]));
            switch (chars[0]) {
                case 184: //INVOKESTATIC
                    callSite = lookup.findStatic(owner,
                            new String(chars, chars[1] + 3,
                                    chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    aw.class.getClassLoader()));
                    break;
                default:
                    callSite = lookup.findVirtual(owner,
                            new String(chars, chars[1] + 3,
                                    chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    aw.class.getClassLoader()));
            }
            // Exact type adaptation lets the caller use invokeExact.
            callSite = callSite.asType(type);
        } catch (Exception e) {
            failure = e;
        }
        // Failures end up as a BootstrapMethodError with no cause.
        if (failure != null)
            throw new BootstrapMethodError();
        return new ConstantCallSite(callSite);
    }

    /**
     * Resolves slot 0 once, then applies the target to arg0, expecting the type
     * (Object)gnu.trove.f.D.
     */
    private static gnu.trove.f.D site$0(Object arg0) {
        Linkage$ result = Linkage$.cells.get(0);
        if (result == null) {
            try {
                result = Linkage$.keep(0,
                        Linkage$.site(handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$1(), ""),
                        null);
            } catch (LinkageError e) {
                result = Linkage$.keep(0, null, e);
            }
        }
        try {
            return (gnu.trove.f.D) ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodHandle handle$0() {
        // Finds and caches the bootstrap handle, or its LinkageError, in slot 1.
        Linkage$ result = Linkage$.cells.get(1);
        if (result == null) {
            try {
                result = Linkage$.keep(1, MethodHandles.lookup().findStatic(aw.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                result = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType type$0() {
        // Parameter list of kR: lookup, seed string, call-site type, encoded string.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        // Call-site type: one Object in, gnu.trove.f.D out.
        return MethodType.methodType(gnu.trove.f.D.class, new Class<?>[]{Object.class});
    }

}

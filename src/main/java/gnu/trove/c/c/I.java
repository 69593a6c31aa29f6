/*
 * Implements q as a read-only view: a, aV_, c and hasNext forward to a delegate, while a(long) and
 * remove throw UnsupportedOperationException. The constructor builds that delegate once from its
 * source. It passes the source through site$0 and calls g() on the result. site$0 links a call
 * site on first use through handle$0 and the pj bootstrap, then keeps the outcome, either the site
 * or the LinkageError that stopped it, in the shared Linkage$ cells so later calls reuse it.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class I implements gnu.trove.d.q {
    /**
     * Receives every forwarded read; assigned only in the constructor in this class.
     */
    gnu.trove.d.q a;
    /**
     * Source given to the constructor; the delegate is derived from it.
     */
    final H b;

    I(final H source) {
        this.b = source;
        // Any linkage or invocation failure inside site$0 propagates out of the constructor, so no
        // instance exists without a delegate.
        a = site$0(this.b).g();
    }

    @Override
    public char a() {
        return a.a();
    }

    @Override
    public long aV_() {
        return a.aV_();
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
    public long a(final long l) {
        // Refused here rather than forwarded, so the delegate cannot be changed through this view.
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        // Same refusal as a(long); removal never reaches the delegate.
        throw new UnsupportedOperationException();
    }

    /**
     * Bootstrap that builds a call site from templateBytes. It derives a four-int key from the
     * first eight chars of prefix and transforms the template chars in place. It reads a selector,
     * class name, method name and descriptor from the result, then finds the method through
     * lookup. Last, it adapts the method to type and wraps it in a ConstantCallSite. A prefix
     * shorter than eight chars throws during key setup, and that failure ends as
     * BootstrapMethodError.
     */
    private static Object pj(final MethodHandles.Lookup lookup, final String prefix, final MethodType type,
                             final String templateBytes) {
        Exception err = null;

        for (; ; ) {
            try {
                // Key taken from the first eight chars of the call site name
                int k1 = 0, k2 = 0, k3 = 0, k4 = 0;
                // Each key word packs two chars, the odd-index one in the high 16 bits: chars
                // 0x0041 then 0x0042 give key[0] = 0x00420041.
                final int[] key = new int[4];
                final char[] keyBytes = prefix.toCharArray();
                key[0] = keyBytes[1] << 16 | keyBytes[0];
                key[1] = keyBytes[3] << 16 | keyBytes[2];
                key[2] = keyBytes[5] << 16 | keyBytes[4];
                key[3] = keyBytes[7] << 16 | keyBytes[6];

                final char[] cipher = templateBytes.toCharArray();

                for (int i = 0, MAX = cipher.length; i < MAX; i++) {
                    // At the start of each block of eight chars, the four state words are stirred
                    // for 48 rounds, carrying on from the previous block's values.
                    if ((i % 8) == 0) {
                        for (int j = 0; j <= (6 * 8 - 1); j++) {
                            k2 += k1 + (k1 << 6 ^ k1 >> 8) + (key[j % 4] + j);
                            k1 += k2 + (k2 << 6 ^ k2 >> 8) + (key[j % 4] + j);
                            k4 += k3 + (k3 << 6 ^ k3 >> 8) + (key[j % 4] + j);
                            k3 += k4 + (k4 << 6 ^ k4 >> 8) + (key[j % 4] + j);
                        }
                    }

                    // Positions 0 and 4 use the high half of k1, 1 and 5 the low 16 bits of k2, 2
                    // and 6 the high half of k3, and 3 and 7 the low 16 bits of k4. The compound
                    // XOR into a char keeps only the low 16 bits.
                    switch (i % 8) {
                        case 0:
                        case 4:
                            cipher[i] ^= k1 >> 16;
                            break;
                        case 1:
                        case 5:
                            cipher[i] ^= k2;
                            break;
                        case 2:
                        case 6:
                            cipher[i] ^= k3 >> 16;
                            break;
                        case 7:
                        case 3:
                            cipher[i] ^= k4;
                            break;
                    }
                }

                // class name starts at index 2, its length is at index 1
                final int classNameLength = cipher[1];
                // method name follows the class name and its own length char
                final int methodNameOffset = cipher[1] + 3;
                final int methodNameLength = cipher[methodNameOffset - 1];
                // the rest is the method descriptor
                final int methodDescriptorOffset = cipher[1] + cipher[cipher[1] + 2] + 3;
                // Example: with a class-name length of 5 at index 1, the name fills 2..6 and the
                // method-name length sits at 7. If that length is 3, the name fills 8..10 and the
                // descriptor runs from 11 to the end.
                final int methodDescriptorLength = cipher.length -
                        (cipher[1] + cipher[cipher[1] + 2] + 3);

                // A name that cannot be loaded throws here and is caught below like every other
                // failure.
                final Class targetClass = Class.forName(new String(cipher, 2, classNameLength));

                MethodHandle target;
                // 184 is the invokestatic opcode
                switch (cipher[0]) {
                    case 184:
                        target = lookup.findStatic(
                                targetClass,
                                new String(cipher, methodNameOffset, methodNameLength),
                                MethodType.fromMethodDescriptorString(
                                        new String(cipher, methodDescriptorOffset, methodDescriptorLength),
                                        I.class.getClassLoader()));
                        break;
                    // Any selector other than 184 is looked up as a virtual method on targetClass.
                    default:
                        target = lookup.findVirtual(
                                targetClass,
                                new String(cipher, methodNameOffset, methodNameLength),
                                MethodType.fromMethodDescriptorString(
                                        new String(cipher, methodDescriptorOffset, methodDescriptorLength),
                                        I.class.getClassLoader()));
                        break;
                }
                // asType throws WrongMethodTypeException when the found method cannot be adapted
                // to the site's type; the catch turns that into BootstrapMethodError.
                target = target.asType(type);

                return new ConstantCallSite(target);
            } catch (final Exception e) {
                err = e;
            }
            // err is always set when control reaches here, so any failure ends the loop with
            // BootstrapMethodError.
            if (err != null)
                throw new BootstrapMethodError();
        }
    }

    /**
     * On the first call, runs the handle$0 bootstrap with a fresh lookup and type$1 and keeps the
     * outcome in cell 0. It then invokes the site's target on receiver. Because keep stores only
     * the first outcome, concurrent first calls end up on one site, and a stored LinkageError is
     * rethrown on every later call.
     */
    private static gnu.trove.f.n site$0(Object receiver) {
        gnu.trove.f.n target;
        Linkage$ linker;
        if ((linker = Linkage$.cells.get(0)) == null) {
            Object site;
            try {
                site = Linkage$
                        .site(handle$0(),
                                MethodHandles.lookup(),
                                "", type$1(), "");
                linker = Linkage$.keep(0, site, null);
            } catch (LinkageError linkageException) {
                linker = Linkage$.keep(0, null, linkageException);
            }
        }
        try {
            // The n cast and the Object argument must match type$1 exactly, or invokeExact throws
            // WrongMethodTypeException.
            target = (gnu.trove.f.n) ((CallSite) linker.get()).getTarget().invokeExact(receiver);
        } catch (java.lang.Throwable cause) {
            // pass rethrows cause unchanged, checked throwables included, without wrapping it.
            throw Linkage$.<RuntimeException>pass(cause);
        }
        return target;
    }

    /**
     * Caches in cell 1 a static handle of this class whose type, from type$0, has the same
     * parameter list as pj. Reflective failures are converted by failure before caching, so later
     * calls rethrow the same LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ linker;
        MethodHandle mh;
        if ((linker = Linkage$.cells.get(1)) == null) {
            try {
                mh = MethodHandles.lookup()
                        .findStatic(I.class, "", type$0());
                linker = Linkage$.keep(1, mh, null);
            } catch (java.lang.ReflectiveOperationException roe) {
                linker = Linkage$.keep(1, null, Linkage$.failure(roe));
            } catch (LinkageError linkageException) {
                linker = Linkage$.keep(1, null, linkageException);
            }
        }
        mh = (MethodHandle) linker.get();
        return mh;
    }

    private static MethodType type$0() {
        Class[] array = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, array);
    }

    private static MethodType type$1() {
        Class[] array = {Object.class};
        // The site's expected type: one Object in, an n out. Linkage$.site compares the target's
        // type against this.
        return MethodType.methodType(gnu.trove.f.n.class, array);
    }

    /**
     * Holds one linkage outcome, a value or the LinkageError that prevented it. Cells 0 and 1 hold
     * the call site and the bootstrap handle.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(2);
        final Object value;
        final LinkageError error;

        Linkage$(Object value,
                 LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(final int index, final Object value,
                             final LinkageError error) {
            // compareAndSet installs only into an empty cell, so the first outcome wins and racing
            // callers read that one back.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A recorded failure is rethrown on each access; linking is not retried.
                throw error;
            }
            return value;
        }

        /**
         * Invokes bootstrap and checks that the result is a CallSite whose target type equals
         * arguments[2], where callers put the expected MethodType. Errors pass through; other
         * throwables become BootstrapMethodError with the cause attached.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);

                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                MethodHandle target = ((CallSite) site).getTarget();
                if (!target.type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, invokes it, and
         * casts the result through an identity handle on the Class in arguments[2]. A mismatch
         * throws ClassCastException, which is wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap
                        .type()
                        .parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object site = bootstrap.invokeWithArguments(arguments);

                Class<?> implementationType = (Class<?>) arguments[2];

                return MethodHandles.identity(implementationType).invoke(site);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else maps to IncompatibleClassChangeError. The original cause, or the exception
         * itself, is chained.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError be = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException) {
                be = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
                be = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
                be = new NoSuchFieldError(e.getMessage());
            }

            be.initCause(e.getCause() == null ? e : e.getCause());

            return be;
        }

        /**
         * The unchecked cast to T lets a checked throwable escape with no throws clause; the
         * return type only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

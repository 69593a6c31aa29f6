/*
 * Forwards a(), dl_(), c() and hasNext() to a delegate gnu.trove.d.X and throws
 * UnsupportedOperationException from a(double) and remove(). The constructor gets the delegate by
 * passing the owning bc through a call site linked at run time and calling g() on the
 * gnu.trove.f.Q that comes back. Linking uses the same bootstrap and cached-outcome scheme as bc,
 * with its own two-slot cells array.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bd implements gnu.trove.d.X {

    /**
     * Assigned once in the constructor; every forwarded call reads from it.
     */
    gnu.trove.d.X delegate;
    /**
     * The bc this object was made for; it is only used as the receiver for mapSite during
     * construction.
     */
    final bc owner;

    bd(bc owner) {
        this.owner = owner;
        // The call site runs before g(), so a failed link or a failing target surfaces here and no
        // object is created.
        this.delegate = mapSite(this.owner).g();
    }

    @Override
    public long a() {
        return delegate.a();
    }

    @Override
    public double dl_() {
        return delegate.dl_();
    }

    @Override
    public void c() {
        delegate.c();
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public double a(double val) {
        // Refuses the call without touching the delegate, like remove() below.
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Links a call site: the description is decoded with a key taken from the name,
     * then yields the owner class, the method name and its descriptor.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String description) {
        Exception lt = null;
        int state = 0;
        // Runs once; state becomes 2 right away. Any failure lands in lt and is followed by a
        // BootstrapMethodError with no cause attached.
        while (state == 0) try {
            state = 2;
            int a = 0, b = 0, c = 0, d = 0;
            final char[] ci = name.toCharArray();
            int[] k = new int[4];
            // Four 32-bit key words come from the first eight characters of name, two characters
            // per word with the odd index in the high half. A shorter name makes this indexing
            // fail, and the call ends in BootstrapMethodError.
            k[0] = ci[1] << 16 | ci[0];
            k[1] = ci[3] << 16 | ci[2];
            k[2] = ci[5] << 16 | ci[4];
            k[3] = ci[7] << 16 | ci[6];
            final char[] mi = description.toCharArray();
            final int cl = mi.length;
            for (int pos = 0; pos < cl; ++pos) {
                // the key stream is mixed again every eight characters
                if (pos % 8 == 0) {
                    // 48 rounds refresh a, b, c and d at every position divisible by 8 before that
                    // block's characters are XORed.
                    for (int n = 0; n <= 47; ++n) {
                        b += a + (a << 6 ^ a >> 8) + (k[n % 4] + n);
                        a += b + (b << 6 ^ b >> 8) + (k[n % 4] + n);
                        d += c + (c << 6 ^ c >> 8) + (k[n % 4] + n);
                        c += d + (d << 6 ^ d >> 8) + (k[n % 4] + n);
                    }
                }
                switch (pos % 8) {
                    case 0: 
                        mi[pos] ^=  (a >> 16);
                        break;
                    case 1: 
                        mi[pos] ^=  b;
                        break;
                    case 2: 
                        mi[pos] ^=  (c >> 16);
                        break;
                    case 3: 
                        mi[pos] ^=  d;
                        break;
                    case 4: 
                        mi[pos] ^=  (a >> 16);
                        break;
                    case 5: 
                        mi[pos] ^=  b;
                        break;
                    case 6: 
                        mi[pos] ^=  (c >> 16);
                        break;
                    case 7: 
                        mi[pos] ^=  d;
                        break;
                }
            }
            // Decoded layout: kind at 0, class-name length at 1, class name from 2, then the
            // method-name length, the method name and the descriptor. With mi[1] = 3, for example,
            // the name length sits at index 5 and the name starts at 6.
            Class ct = Class.forName(new String(mi, 2, mi[1]));
            MethodHandle mh;
            switch (mi[0]) {
                // 184 chooses findStatic; every other kind value chooses findVirtual.
                case 184: 
                    mh = lookup.findStatic(ct, new String(mi, 3 + mi[1], mi[2 + mi[1]]), MethodType.fromMethodDescriptorString(new String(mi, 3 + mi[1] + mi[2 + mi[1]], mi.length - (3 + mi[1] + mi[2 + mi[1]])), bd.class.getClassLoader()));
                    break;
                default: 
                    mh = lookup.findVirtual(ct, new String(mi, 3 + mi[1], mi[2 + mi[1]]), MethodType.fromMethodDescriptorString(new String(mi, 3 + mi[1] + mi[2 + mi[1]], mi.length - (3 + mi[1] + mi[2 + mi[1]])), bd.class.getClassLoader()));
                    break;
            }
            mh = mh.asType(type);
            return new ConstantCallSite(mh);
        } catch (final Exception e) {
            lt = e;
        }

        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 caches the call site or its LinkageError after the first call. The target must have
     * the exact type (Object) returning gnu.trove.f.Q, as built by mapType, for invokeExact to
     * succeed.
     */
    private static gnu.trove.f.Q mapSite(Object receiver) {
        gnu.trove.f.Q r;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) try { linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", mapType(), ""), null); } catch (final LinkageError e) { linkage = CallSiteLinkage.keep(0, null, e); }
        try { r = (gnu.trove.f.Q) ((CallSite) linkage.get()).getTarget().invokeExact(receiver); } catch (final Throwable t) { throw CallSiteLinkage.pass(t); }
        return r;
    }

    /**
     * Slot 1 caches the bootstrap handle; a reflective lookup failure is stored as the
     * LinkageError from failure and rethrown by get().
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) try { linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(bd.class, "", bootstrapType()), null); } catch (final ReflectiveOperationException e) { linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e)); } catch (final LinkageError e) { linkage = CallSiteLinkage.keep(1, null, e); }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        MethodType mt;
        Class<?> cls = MethodHandles.Lookup.class;
        mt = MethodType.methodType(Object.class, new Class[] { cls, String.class, MethodType.class, String.class });
        return mt;
    }

    private static MethodType mapType() {
        MethodType mt;
        Class<?> cls = Object.class;
        mt = MethodType.methodType(gnu.trove.f.Q.class, new Class[] { cls });
        return mt;
    }

    private static final class CallSiteLinkage {

        /**
         * Two slots: 0 for the map call site and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(2);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // Only the first stored outcome survives; racing callers all return that one.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Rejects a result that is not a CallSite or whose target type differs from args[2].
         * Errors propagate as they are, and other throwables become BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                Object callsite = bootstrap.invokeWithArguments(args);
                if (!(callsite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callsite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callsite;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Later instanceof checks override earlier ones, and the fallback is
         * IncompatibleClassChangeError; the cause is the original cause if there is one, otherwise
         * the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError l = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                l = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                l = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                l = new NoSuchFieldError(e.getMessage());
            }
            l.initCause(e.getCause() == null ? e : e.getCause());
            return l;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

}

/*
 * Resolves, caches and calls a no-argument method handle whose target class, method name and
 * descriptor are stored XOR-masked in a string, returning its Iterator from a(). linkSite gets the
 * bootstrap handle from linkHandle, turns it into a ()Iterator call site through
 * CallSiteLinker.site and invokes it. Both steps are memoised in a static two-slot array, failures
 * included, so the first outcome decides every later call.
 */
package org.xmlpull.v1.a.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.xmlpull.v1.a.a_2;

/**
 * Has no state; every a() call goes through the shared call site, which is linked once.
 */
class h implements a_2 {
    @Override
    public Iterator a() {
        return linkSite();
    }


    // Decodes the target class, method name and descriptor from info and binds them as a constant call site.
    private static Object bootstrap(
            MethodHandles.Lookup caller, String cki, MethodType bt, String info) {
        int ck1 = 0, ck2 = 0, ck3 = 0, ck4 = 0;
        boolean linked = false;
        Exception e = null;

        while (!linked) {
            try {
                // Leaves the loop after one pass whatever happens; any exception is caught below
                // and ends in a BootstrapMethodError without a cause.
                linked = true;

                final int[] c = {cki.toCharArray()[0] | (cki.toCharArray()[1] << 16),
                        cki.toCharArray()[2] | (cki.toCharArray()[3] << 16),
                        cki.toCharArray()[4] | (cki.toCharArray()[5] << 16),
                        cki.toCharArray()[6] | (cki.toCharArray()[7] << 16)};

                // info is unmasked in place, eight chars at a time, using key words built from
                // cki's first eight chars and state refreshed by 48 mixing rounds at the start of
                // each block.
                final char[] a = info.toCharArray();
                for (int i = 0, l = a.length; i < l; i++) {
                    if ((i % 8) == 0) {
                        for (int k = 0; k <= 47; k++) {
                            int t1 = ck1;
                            int t2 = (t1 << 6) ^ (t1 >> 8);
                            ck2 = ck2 + t1 + t2 + (c[k % 4] + k);

                            int t3 = ck2;
                            int t4 = (t3 << 6) ^ (t3 >> 8);
                            ck1 = ck1 + t3 + t4 + (c[k % 4] + k);

                            int t5 = ck3;
                            int t6 = (t5 << 6) ^ (t5 >> 8);
                            ck4 = ck4 + t5 + t6 + (c[k % 4] + k);

                            int t7 = ck4;
                            int t8 = (t7 << 6) ^ (t7 >> 8);
                            ck3 = ck3 + t7 + t8 + (c[k % 4] + k);
                        }
                    }

                    // The char cast keeps the low 16 bits, so ck2 and ck4 give their low halves
                    // while the >> 16 cases give the high halves of ck1 and ck3.
                    switch (i % 8) {
                        case 0:
                            a[i] = (char) (a[i] ^ (ck1 >> 16));
                            break;
                        case 1:
                            a[i] = (char) (a[i] ^ (ck2));
                            break;
                        case 2:
                            a[i] = (char) (a[i] ^ (ck3 >> 16));
                            break;
                        case 3:
                            a[i] = (char) (a[i] ^ (ck4));
                            break;
                        case 4:
                            a[i] = (char) (a[i] ^ (ck1 >> 16));
                            break;
                        case 5:
                            a[i] = (char) (a[i] ^ (ck2));
                            break;
                        case 6:
                            a[i] = (char) (a[i] ^ (ck3 >> 16));
                            break;
                        case 7:
                            a[i] = (char) (a[i] ^ (ck4));
                            break;
                        default:
                            break;
                    }
                }

                // Class.forName here uses h's defining class loader, the same loader used to parse
                // the descriptor; if a[1] runs past the end of a, new String throws and linking
                // fails.
                Class<?> target = Class.forName(new String(a, 2, a[1]));
                MethodHandle first;
                // 184 selects findStatic; other values select findVirtual, so the receiver becomes
                // the handle's first parameter.
                switch (a[0]) {
                    case 184:
                        first = caller.findStatic(target,
                                new String(a, a[1] + 3, a[a[1] + 2]), MethodType.fromMethodDescriptorString(new String(a, a[1] + a[a[1] + 2] + 3,
                                a.length - (a[1] + a[a[1] + 2] + 3)), h.class.getClassLoader()));
                        break;
                    default:
                        first = caller.findVirtual(target,
                                new String(a, a[1] + 3, a[a[1] + 2]), MethodType.fromMethodDescriptorString(new String(a, a[1] + a[a[1] + 2] + 3,
                                a.length - (a[1] + a[a[1] + 2] + 3)), h.class.getClassLoader()));
                        break;
                }
                // The site takes bt as its type; site later checks that this matches siteType.
                return new ConstantCallSite(first.asType(bt));
            } catch (Exception __ex) {
                e = __ex;
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * After the first call only the cached site's target is invoked; invokeExact with no arguments
     * and an Iterator cast matches siteType, ()Iterator, exactly, as it must.
     */
    private static Iterator linkSite() {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0,
                        CallSiteLinker.site(linkHandle(), MethodHandles.lookup(),
                                "",
                                siteType(), ""), null);
            } catch (LinkageError le) {
                // Caching the error means linking is not retried; each call rethrows it.
                linker = CallSiteLinker.keep(0, null, le);
            }
        }
        try {
            return (Iterator) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw CallSiteLinker.<RuntimeException>pass(e);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle or the converted lookup error, and the first stored
     * outcome is returned on every call.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(h.class, "",
                                bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(1, null, le);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class,
                String.class);
    }

    private static MethodType siteType() {
        return MethodType.methodType(Iterator.class);
    }

    /**
     * Each result or error is stored once per slot and shared by every caller in h; these cells
     * are separate from g's.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // If another thread stored first, its cell is returned and the one built here is
            // dropped.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the cached LinkageError on each call, or returns the stored value.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }


        /**
         * Errors from the bootstrap pass through; other Throwables, including the type checks
         * below, are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap,
                           Object caller,
                           Object dynamicMethodName,
                           Object dynamicMethodType,
                           Object info) {
            try {
                final Object site = bootstrap.invokeWithArguments(caller,
                        dynamicMethodName,
                        dynamicMethodType,
                        info);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type()
                        .equals(dynamicMethodType))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is Lookup, then returns its
         * result through an identity handle on dynamicMethodType, which must be a Class or the
         * cast fails and is wrapped.
         */
        static Object constant(MethodHandle bootstrap,
                               Object caller,
                               Object dynamicMethodName,
                               Object dynamicMethodType,
                               Object info) {
            try {
                if ((bootstrap.type().parameterCount() < 2)
                        || bootstrap.type().parameterType(0) !=
                        MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) dynamicMethodType).invoke(
                        bootstrap.invokeWithArguments(caller,
                                dynamicMethodName,
                                dynamicMethodType,
                                info));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become the matching error and anything
         * else IncompatibleClassChangeError, with the original cause attached, or the exception
         * itself if there is none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError ex = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                ex = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                ex = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                ex = new NoSuchFieldError(e.getMessage());
            ex.initCause(e.getCause() == null ? e : e.getCause());
            return ex;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

/*
 * A read-and-remove Set view of Map.Entry objects over the wrapped dU object a. size reads
 * a.b.size() directly, while isEmpty, contains, remove and clear go through private static helpers
 * site$0 to site$5, which link a method handle on first use through the bootstrap oF and cache it
 * in Linkage$.cells. Iteration is handed to a dW built from this set. add routes to a(entry) and
 * addAll throws, so neither can add anything.
 */
package gnu.trove.charshort;

import gnu.trove.a.dW;
import gnu.trove.a.dU;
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

/**
 * Extends AbstractSet, so inherited methods such as containsAll, removeAll and equals are built on
 * the size, contains, iterator and remove overrides below.
 */
public class dV extends AbstractSet {
    /**
     * The wrapped object that every query and removal is applied to; it is set once by the
     * constructor and is public so dW can reach it.
     */
    public final dU a;

    public dV(dU wrapped_map) {
        super();
        a = wrapped_map;
    }

    @Override
    public int size() {
        return a.b.size();
    }

    @Override
    public boolean isEmpty() {
        return site$0(a);
    }

    @Override
    public boolean contains(Object o) {
        if (o instanceof Map.Entry) {
            Object k = ((Map.Entry) o).getKey();
            Object v = ((Map.Entry) o).getValue();
            // The && short-circuits, so site$3 runs only when site$1 returns true for the key;
            // Objects.equals makes a null result match a null entry value.
            return site$1(a, k) && java.util.Objects.equals(site$3(a, k), v);
        } else {
            // Anything that is not a Map.Entry is reported absent rather than rejected.
            return false;
        }

    }

    @Override
    public Iterator<Map.Entry<Short, Integer>> iterator() {
        // A new dW is built per call and receives this set, not the wrapped object.
        return new dW(this);
    }

    public boolean a(Map.Entry<Short, Integer> entry) {
        // Every add call ends here, so adding entries is always unsupported.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // Removal happens only for an entry that contains accepts, that is with a matching key and
        // an equal value; a key-only match returns false and changes nothing.
        if (contains(o)) {
            // contains accepts keys of any type, so a matching entry whose key is not a Short
            // throws ClassCastException here.
            Short key = (Short) ((Map.Entry) o).getKey();
            // The short returned by site$4 for the key is what gets passed to a.b.q_.
            a.b.q_(site$4(a, key));
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        site$5(a);
    }

    @Override
    public boolean add(Object obj) {
        // A non-entry argument throws ClassCastException here, before a is reached.
        return a((Map.Entry) obj);
    }

    // Bootstrap for the invokedynamic sites: decodes the target class, member name and descriptor from the encoded string.
    private static Object oF(MethodHandles.Lookup lookup, String name, MethodType type, String string) {
        MethodHandle handle;
        try {
            int i0 = 0;
            int i1 = 0;
            int i2 = 0;
            int i3 = 0;
            // The first eight chars of the call-site name are packed in pairs into four ints, with
            // the higher-index char in the upper 16 bits; a name shorter than eight chars fails
            // and ends as BootstrapMethodError.
            final int[] dxyz = new int[4];
            final char[] charArray0 = name.toCharArray();
            dxyz[0] = charArray0[1] << 16 | charArray0[0];
            dxyz[1] = charArray0[3] << 16 | charArray0[2];
            dxyz[2] = charArray0[5] << 16 | charArray0[4];
            dxyz[3] = charArray0[7] << 16 | charArray0[6];
            final char[] charArray1 = string.toCharArray();
            for(int j = 0, len = charArray1.length; j < len; ++j) {
                // At the start of each block of eight chars the four accumulators are stirred 48
                // more rounds keyed by dxyz, and they are never reset, so each block is XORed with
                // fresh values.
                if(j % 8 == 0) {
                    for(int k = 0; k <= 47; ++k) {
                        i1 += i0 + (i0 << 6 ^ i0 >> 8) + (dxyz[k % 4] + k);
                        i0 += i1 + (i1 << 6 ^ i1 >> 8) + (dxyz[k % 4] + k);
                        i3 += i2 + (i2 << 6 ^ i2 >> 8) + (dxyz[k % 4] + k);
                        i2 += i3 + (i3 << 6 ^ i3 >> 8) + (dxyz[k % 4] + k);
                    }
                }
                // Positions 0 and 4 of a block use the high half of i0, 1 and 5 the low half of i1
                // (the char cast drops the upper bits), 2 and 6 the high half of i2, and 3 and 7
                // the low half of i3.
                switch(j % 8) {
                    case 0:
                        charArray1[j] = (char)(i0 >> 16 ^ charArray1[j]);
                        break;
                    case 1:
                        charArray1[j] = (char)(i1 ^ charArray1[j]);
                        break;
                    case 2:
                        charArray1[j] = (char)(i2 >> 16 ^ charArray1[j]);
                        break;
                    case 3:
                        charArray1[j] = (char)(i3 ^ charArray1[j]);
                        break;
                    case 4:
                        charArray1[j] = (char)(i0 >> 16 ^ charArray1[j]);
                        break;
                    case 5:
                        charArray1[j] = (char)(i1 ^ charArray1[j]);
                        break;
                    case 6:
                        charArray1[j] = (char)(i2 >> 16 ^ charArray1[j]);
                        break;
                    case 7:
                        charArray1[j] = (char)(i3 ^ charArray1[j]);
                        break;
                }
            }
            // Decoded layout: char 0 selects the lookup kind, char 1 is the class-name length n,
            // then the name, then the member-name length m at n+2, the member name, and the
            // descriptor to the end; with n=5 and m=3 the name spans 8 to 10 and the descriptor
            // starts at 11.
            final Class<?> klass = Class.forName(new String(charArray1, 2, charArray1[1]));
            switch(charArray1[0]) {
                // A selector of 184 resolves a static method; any other value resolves a virtual
                // one on the decoded class.
                case 184:
                    handle = lookup.findStatic(klass, new String(charArray1, charArray1[1] + 3, charArray1[charArray1[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray1, charArray1[1] + charArray1[charArray1[1] + 2] + 3, charArray1.length - (charArray1[1] + charArray1[charArray1[1] + 2] + 3)), dV.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(klass, new String(charArray1, charArray1[1] + 3, charArray1[charArray1[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray1, charArray1[1] + charArray1[charArray1[1] + 2] + 3, charArray1.length - (charArray1[1] + charArray1[charArray1[1] + 2] + 3)), dV.class.getClassLoader()));
                    break;
            }
            // Adapts the resolved handle to the exact type requested by the call site, which the
            // invokeExact calls in the site helpers depend on.
            handle = handle.asType(type);
        } catch(Exception e) {
            // Any failure, including bad indexes in the decoded data, becomes a
            // BootstrapMethodError without a cause.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite fixes the target, so each site is resolved only once.
        return new ConstantCallSite(handle);
    }

    private static boolean site$0(Object p0) {
        // Slot 0 of the shared cache; each helper owns a distinct slot from 0 to 6, with handle$0
        // using slot 1.
        Linkage$ l = Linkage$.cells.get(0);
        if(l == null) {
            try {
                l = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch(final LinkageError e) {
                // A linking failure is cached too, so every later call rethrows the same error
                // instead of trying to link again.
                l = Linkage$.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires the (boolean) cast and the Object argument to match type$1
            // exactly.
            return (boolean)((CallSite)l.get()).getTarget().invokeExact(p0);
        } catch(final Throwable throwable) {
            // pass rethrows the original throwable unchanged, checked ones included, rather than
            // wrapping it.
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ l = Linkage$.cells.get(1);
        if(l == null) {
            try {
                // Looks up the bootstrap as a static method of dV with the four-argument signature
                // given by type$0.
                l = Linkage$.keep(1, MethodHandles.lookup().findStatic(dV.class, "", type$0()), null);
            } catch(final ReflectiveOperationException noSuchMethod) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // caching.
                l = Linkage$.keep(1, null, Linkage$.failure(noSuchMethod));
            } catch(final LinkageError e) {
                l = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle)l.get();
    }

    private static MethodType type$0() {
        // Signature of oF: lookup, name, call-site type and the extra string argument, returning
        // the call site as Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType type$1() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    private static boolean site$1(Object p0, Object p1) {
        Linkage$ l = Linkage$.cells.get(2);
        if(l == null) {
            try {
                l = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch(final LinkageError e) {
                l = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (boolean)((CallSite)l.get()).getTarget().invokeExact(p0, p1);
        } catch(final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    private static boolean site$2(Object p0, Object p1) {
        Linkage$ l = Linkage$.cells.get(3);
        if(l == null) {
            try {
                l = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch(final LinkageError e) {
                l = Linkage$.keep(3, null, e);
            }
        }
        try {
            return (boolean)((CallSite)l.get()).getTarget().invokeExact(p0, p1);
        } catch(final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static Integer site$3(Object p0, Object p1) {
        Linkage$ l = Linkage$.cells.get(4);
        if(l == null) {
            try {
                l = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch(final LinkageError e) {
                l = Linkage$.keep(4, null, e);
            }
        }
        try {
            return (Integer)((CallSite)l.get()).getTarget().invokeExact(p0, p1);
        } catch(final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType(Integer.class, Object.class, Object.class);
    }

    private static short site$4(Object p0, Object p1) {
        Linkage$ l = Linkage$.cells.get(5);
        if(l == null) {
            try {
                l = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch(final LinkageError e) {
                l = Linkage$.keep(5, null, e);
            }
        }
        try {
            // The short cast matches type$4, as the exact invoke requires.
            return (short)((CallSite)l.get()).getTarget().invokeExact(p0, p1);
        } catch(final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType(short.class, Object.class, Object.class);
    }

    private static void site$5(Object p0) {
        Linkage$ l = Linkage$.cells.get(6);
        if(l == null) {
            try {
                l = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch(final LinkageError e) {
                l = Linkage$.keep(6, null, e);
            }
        }
        try {
            ((CallSite)l.get()).getTarget().invokeExact(p0);
        } catch(final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$5() {
        return MethodType.methodType(void.class, Object.class);
    }

    private static final class Linkage$ {
        /**
         * Seven slots, one per lazily linked handle or call site in dV; a null slot means not yet
         * linked.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(final int i, final Object value, final LinkageError error) {
            // compareAndSet from null means that when threads race, only the first stored result
            // is kept, and each caller gets back that stored result, possibly another thread's.
            cells.compareAndSet(i, null, new Linkage$(value, error));
            return cells.get(i);
        }

        /**
         * Rethrows a cached linking error on every access; otherwise returns the linked object.
         */
        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object linkage = bootstrap.invokeWithArguments(args);
                if(!(linkage instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType passed by the caller, so the returned site must have
                // exactly the requested type.
                if(!((CallSite)linkage).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return linkage;
            } catch(final Error e) {
                throw e;
            } catch(final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // Accepts only a bootstrap whose first parameter is a Lookup and that takes at
                // least two parameters.
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Invoking identity of the class args[2] with plain invoke casts or unboxes the
                // bootstrap result to that type, so a mismatch fails here and is wrapped.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(final Error e) {
                throw e;
            } catch(final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is instead of being wrapped again.
            if(ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for access,
            // missing-method and missing-field exceptions.
            LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
            if(ex instanceof IllegalAccessException) {
                e = new IllegalAccessError(ex.getMessage());
            }
            if(ex instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(ex.getMessage());
            }
            if(ex instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(ex.getMessage());
            }
            // The new error keeps the deepest known cause, which is the reflective exception
            // itself when it has none.
            e.initCause(ex.getCause() == null ? ex : ex.getCause());
            return e;
        }

        /**
         * The unchecked cast to T lets any throwable, checked ones included, be thrown without
         * declaring it, and the RuntimeException return type lets callers write throw pass(...)
         * even though the method never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable exception) throws T {
            throw (T)exception;
        }
    }
}

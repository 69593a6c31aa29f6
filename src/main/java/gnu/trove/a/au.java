/*
 * Iterates map entries as boxed Double/Byte pairs over a primitive cursor taken once from the
 * structure reached through the given at. Each step moves the cursor, reads the primitive key and
 * value, turns a value equal to the backing structure's a() or b() result into null, and boxes
 * anything else. The boxing goes through lazily linked call sites: site$0 and site$1 each
 * bootstrap once through ve, cache the CallSite or the linkage error in a shared atomic array, and
 * reuse it afterwards. hasNext and remove go straight to the cursor.
 */
package gnu.trove.a;

import gnu.trove.d.t;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class au implements Iterator {
    /**
     * The at this iterator was built from; each a() call reads a.a to get the comparison values
     * and passes a.a as the first argument of both boxing calls.
     */
    final at a;
    /**
     * Cursor created once in the constructor; hasNext, a() and remove all act on this single
     * instance, so they share one position.
     */
    private final t b;

    au(at entrySet) {
        this.b = entrySet.a.b.g();
        this.a = entrySet;
    }

    public Map.Entry<Double, Byte> a() {
        // c() runs on the cursor before the key and value are read, so each a() call, and so each
        // next(), acts on the cursor once before reading.
        this.b.c();
        double key = this.b.a();
        // The match uses ==, so a NaN comparison value never matches; for example, if a() returns
        // 0.0 and the key is 0.0, boxedKey is null and site$0 is not called.
        Double boxedKey = key == this.a.a.b.a() ? null : au.site$0(this.a.a, key);
        byte value = this.b.bi_();
        Byte boxedValue = value == this.a.a.b.b() ? null : au.site$1(this.a.a, value);
        // av receives the value before the key, the reverse of the order they were read in.
        return new av(this, boxedValue, boxedKey);
    }

    @Override
    public boolean hasNext() {
        return this.b.hasNext();
    }

    @Override
    public void remove() {
        this.b.remove();
    }

    @Override
    public Object next() {
        return this.a();
    }

    // Decodes the encoded member descriptor and links the call site to the resolved method.
    private static Object ve(MethodHandles.Lookup lookup, String name, MethodType type, String desc) {
        int sz = 0;
        MethodHandle ret = null;
        Exception ee = null;
        // sz becomes 2 as soon as the try starts, so the continue after a failure leaves the loop
        // and reaches the throw; the body runs at most once.
        while (sz == 0) {
            try {
                sz = 2;
                int i = 0;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] key = new int[4];
                char[] kchar = name.toCharArray();
                // The key is built from the first eight chars of name, two per int, with the
                // higher index in the upper 16 bits; a name shorter than eight chars throws inside
                // the try and ends in BootstrapMethodError.
                key[0] = kchar[1] << 16 | kchar[0];
                key[1] = kchar[3] << 16 | kchar[2];
                key[2] = kchar[5] << 16 | kchar[4];
                key[3] = kchar[7] << 16 | kchar[6];
                char[] dchar = desc.toCharArray();
                int ptr = 0;
                for (ptr = 0; ptr < dchar.length; ++ptr) {
                    // At the start of each eight-char block, the four state words are mixed for 48
                    // rounds, so every block is XORed with new state.
                    if (ptr % 8 == 0) {
                        for (int i2 = 0; i2 <= 47; ++i2) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[i2 % 4] + i2);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[i2 % 4] + i2);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[i2 % 4] + i2);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[i2 % 4] + i2);
                        }
                    }
                    // The position within the block picks the state word, and for h0 and h2 also
                    // the upper half; the (char) cast keeps only the low 16 bits.
                    switch (ptr % 8) {
                        case 0: {
                            dchar[ptr] = (char)(dchar[ptr] ^ h0 >> 16);
                            break;
                        }
                        case 1: {
                            dchar[ptr] = (char)(dchar[ptr] ^ h1);
                            break;
                        }
                        case 2: {
                            dchar[ptr] = (char)(dchar[ptr] ^ h2 >> 16);
                            break;
                        }
                        case 3: {
                            dchar[ptr] = (char)(dchar[ptr] ^ h3);
                            break;
                        }
                        case 4: {
                            dchar[ptr] = (char)(dchar[ptr] ^ h0 >> 16);
                            break;
                        }
                        case 5: {
                            dchar[ptr] = (char)(dchar[ptr] ^ h1);
                            break;
                        }
                        case 6: {
                            dchar[ptr] = (char)(dchar[ptr] ^ h2 >> 16);
                            break;
                        }
                        case 7: {
                            dchar[ptr] = (char)(dchar[ptr] ^ h3);
                        }
                    }
                }
                // Decoded layout: char 0 picks the lookup kind, char 1 is the owner-name length,
                // and the owner name starts at index 2. For example, if dchar[1] is 5, the owner
                // is chars 2 to 6, index 7 holds the member-name length, the name starts at index
                // 8, and the rest is the method descriptor.
                Class<?> owner = Class.forName(new String(dchar, 2, dchar[1]));
                MethodHandle method = null;
                // Only 184 selects a static lookup; every other value falls to findVirtual.
                switch (dchar[0]) {
                    case 184: {
                        method = lookup.findStatic(owner, new String(dchar, dchar[1] + 3, dchar[dchar[1] + 2]), MethodType.fromMethodDescriptorString(new String(dchar, dchar[1] + dchar[dchar[1] + 2] + 3, dchar.length - (dchar[1] + dchar[dchar[1] + 2] + 3)), au.class.getClassLoader()));
                        break;
                    }
                    default: {
                        method = lookup.findVirtual(owner, new String(dchar, dchar[1] + 3, dchar[dchar[1] + 2]), MethodType.fromMethodDescriptorString(new String(dchar, dchar[1] + dchar[dchar[1] + 2] + 3, dchar.length - (dchar[1] + dchar[dchar[1] + 2] + 3)), au.class.getClassLoader()));
                    }
                }
                // asType adapts the handle to the call site's requested type; if they are
                // incompatible it throws, and the catch sends that into the error path.
                ret = method.asType(type);
            }
            catch (Exception e) {
                ee = e;
                continue;
            }
            return new ConstantCallSite(ret);
        }
        // Both branches build a BootstrapMethodError with no cause, so the caught exception in ee
        // is not attached.
        throw (ee != null ? new BootstrapMethodError() : new BootstrapMethodError());
    }

    private static Double site$0(Object map, double key) {
        Object[] params;
        CallSite site;
        MethodHandle ret;
        // Cell 0 holds the key-boxing site. The first caller links it through handle$0 with
        // type$1, and later calls reuse the stored cell. A LinkageError is stored too, so every
        // later call rethrows that same error through get().
        Linkage$ ret2 = Linkage$.cells.get(0);
        if (ret2 == null) {
            try {
                ret = au.handle$0();
                params = new Object[]{MethodHandles.lookup(), "", au.type$1(), ""};
                site = (CallSite)Linkage$.site(ret, params);
                ret2 = Linkage$.keep(0, site, null);
            }
            catch (LinkageError e) {
                ret2 = Linkage$.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact static types (Object, double)Double, matching type$1,
            // which is why the result is cast to Double.
            return (Double)((CallSite)ret2.get()).getTarget().invokeExact(map, key);
        }
        catch (Throwable t) {
            // pass throws the throwable unchanged, checked or not; the throw keyword here only
            // satisfies the compiler.
            throw Linkage$.pass(t);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 caches the handle to the bootstrap method in au, and site$0 and site$1 both share
        // it; a reflective failure is turned into a LinkageError before it is stored.
        Linkage$ ret = Linkage$.cells.get(1);
        if (ret == null) {
            try {
                MethodType type = au.type$0();
                MethodHandle method = MethodHandles.lookup().findStatic(au.class, "", type);
                ret = Linkage$.keep(1, method, null);
            }
            catch (ReflectiveOperationException e) {
                ret = Linkage$.keep(1, null, Linkage$.failure(e));
            }
            catch (LinkageError e) {
                ret = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle)ret.get();
    }

    private static MethodType type$0() {
        // This shape (Lookup, String, MethodType, String)Object matches ve's parameter list.
        Class<?>[] vars1 = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        MethodType ret = MethodType.methodType(Object.class, vars1);
        return ret;
    }

    private static MethodType type$1() {
        Class<?>[] vars1 = new Class[]{Object.class, Double.TYPE};
        MethodType ret = MethodType.methodType(Double.class, vars1);
        return ret;
    }

    private static Byte site$1(Object map, byte value) {
        Object[] params;
        CallSite site;
        MethodHandle ret;
        // Same scheme as site$0, but in cell 2 and with type$2, boxing the value to Byte.
        Linkage$ ret2 = Linkage$.cells.get(2);
        if (ret2 == null) {
            try {
                ret = au.handle$0();
                params = new Object[]{MethodHandles.lookup(), "", au.type$2(), ""};
                site = (CallSite)Linkage$.site(ret, params);
                ret2 = Linkage$.keep(2, site, null);
            }
            catch (LinkageError e) {
                ret2 = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (Byte)((CallSite)ret2.get()).getTarget().invokeExact(map, value);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        Class<?>[] vars1 = new Class[]{Object.class, Byte.TYPE};
        MethodType ret = MethodType.methodType(Byte.class, vars1);
        return ret;
    }

    private static final class Linkage$ {
        final Object value;
        final LinkageError error;
        /**
         * Three slots: 0 for the key site, 1 for the bootstrap handle, 2 for the value site.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(3);

        Linkage$(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static Linkage$ keep(int i, Object v, LinkageError e) {
            // compareAndSet lets only the first write win; re-reading the slot makes every racing
            // thread use the stored cell and drop its own v or e.
            Linkage$.cells.compareAndSet(i, null, new Linkage$(v, e));
            return Linkage$.cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with ps and checks that the result is a CallSite whose target type
         * equals ps[2], the requested MethodType. Errors pass through as they are, and other
         * throwables are wrapped.
         */
        static Object site(MethodHandle h, Object ... ps) {
            try {
                Object cs = h.invokeWithArguments(ps);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)cs).getTarget().type().equals(ps[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle h, Object ... ps) {
            try {
                // The bootstrap must take at least two parameters and a Lookup first; ps[2] is
                // then used as a Class, and identity's invoke converts the result to it.
                if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object v = h.invokeWithArguments(ps);
                Object ret = MethodHandles.identity((Class)ps[2]).invoke(v);
                return ret;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is. Otherwise, for example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
            // message, whose cause is the exception itself.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            IncompatibleClassChangeError ret = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                ret = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                ret = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                ret = new NoSuchFieldError(e.getMessage());
            }
            ret.initCause(e.getCause() == null ? e : e.getCause());
            return ret;
        }

        /**
         * The unchecked cast to T is erased, so any throwable leaves without being declared; the
         * RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            Throwable throwable = t;
            throw (T) throwable;
        }
    }
}

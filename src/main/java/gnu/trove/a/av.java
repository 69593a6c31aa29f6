package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class av
implements Map.Entry {
    final au c;
    private Byte d;
    final Double b;
    final Byte a;

    av(au iterator, Byte value, Double key) {
        this.b = key;
        this.a = value;
        this.d = value;
        this.c = iterator;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Map.Entry && java.util.Objects.equals(((Map.Entry)o).getKey(), this.b) && java.util.Objects.equals(((Map.Entry)o).getValue(), this.d);
    }

    public Double a() {
        return this.b;
    }

    public Byte b() {
        return this.d;
    }

    @Override
    public int hashCode() {
        return av.site$0(this.b) + av.site$1(this.d);
    }

    public Byte a(Byte value) {
        this.d = value;
        return av.site$2(this.c.a.a, this.b, value);
    }

    @Override
    public Object setValue(Object v) {
        return this.a((Byte)v);
    }

    @Override
    public Object getValue() {
        return this.b();
    }

    @Override
    public Object getKey() {
        return this.a();
    }

    // Decodes the encoded member descriptor and links the call site to the resolved method.
    private static Object jK(MethodHandles.Lookup lookup, String name, MethodType type, String desc) {
        int sz = 0;
        MethodHandle ret = null;
        Exception ee = null;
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
                key[0] = kchar[1] << 16 | kchar[0];
                key[1] = kchar[3] << 16 | kchar[2];
                key[2] = kchar[5] << 16 | kchar[4];
                key[3] = kchar[7] << 16 | kchar[6];
                char[] dchar = desc.toCharArray();
                int ptr = 0;
                for (ptr = 0; ptr < dchar.length; ++ptr) {
                    if (ptr % 8 == 0) {
                        for (int i2 = 0; i2 <= 47; ++i2) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[i2 % 4] + i2);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[i2 % 4] + i2);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[i2 % 4] + i2);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[i2 % 4] + i2);
                        }
                    }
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
                Class<?> owner = Class.forName(new String(dchar, 2, dchar[1]));
                MethodHandle method = null;
                switch (dchar[0]) {
                    case 184: {
                        method = lookup.findStatic(owner, new String(dchar, dchar[1] + 3, dchar[dchar[1] + 2]), MethodType.fromMethodDescriptorString(new String(dchar, dchar[1] + dchar[dchar[1] + 2] + 3, dchar.length - (dchar[1] + dchar[dchar[1] + 2] + 3)), av.class.getClassLoader()));
                        break;
                    }
                    default: {
                        method = lookup.findVirtual(owner, new String(dchar, dchar[1] + 3, dchar[dchar[1] + 2]), MethodType.fromMethodDescriptorString(new String(dchar, dchar[1] + dchar[dchar[1] + 2] + 3, dchar.length - (dchar[1] + dchar[dchar[1] + 2] + 3)), av.class.getClassLoader()));
                    }
                }
                ret = method.asType(type);
            }
            catch (Exception e) {
                ee = e;
                continue;
            }
            return new ConstantCallSite(ret);
        }
        throw (ee != null ? new BootstrapMethodError() : new BootstrapMethodError());
    }

    private static int site$0(Object key) {
        Object[] params;
        CallSite site;
        MethodHandle ret;
        Linkage$ ret2 = Linkage$.cells.get(0);
        if (ret2 == null) {
            try {
                ret = av.handle$0();
                params = new Object[]{MethodHandles.lookup(), "", av.type$1(), ""};
                site = (CallSite)Linkage$.site(ret, params);
                ret2 = Linkage$.keep(0, site, null);
            }
            catch (LinkageError e) {
                ret2 = Linkage$.keep(0, null, e);
            }
        }
        try {
            return (int)((CallSite)ret2.get()).getTarget().invokeExact(key);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ ret = Linkage$.cells.get(1);
        if (ret == null) {
            try {
                MethodType type = av.type$0();
                MethodHandle method = MethodHandles.lookup().findStatic(av.class, "", type);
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
        Class<?>[] vars1 = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        MethodType ret = MethodType.methodType(Object.class, vars1);
        return ret;
    }

    private static MethodType type$1() {
        Class<?>[] vars1 = new Class[]{Object.class};
        MethodType ret = MethodType.methodType(Integer.TYPE, vars1);
        return ret;
    }

    private static int site$1(Object value) {
        Object[] params;
        CallSite site;
        MethodHandle ret;
        Linkage$ ret2 = Linkage$.cells.get(2);
        if (ret2 == null) {
            try {
                ret = av.handle$0();
                params = new Object[]{MethodHandles.lookup(), "", av.type$1(), ""};
                site = (CallSite)Linkage$.site(ret, params);
                ret2 = Linkage$.keep(2, site, null);
            }
            catch (LinkageError e) {
                ret2 = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (int)((CallSite)ret2.get()).getTarget().invokeExact(value);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Byte site$2(Object map, Object key, Object value) {
        Object[] params;
        CallSite site;
        MethodHandle ret;
        Linkage$ ret2 = Linkage$.cells.get(3);
        if (ret2 == null) {
            try {
                ret = av.handle$0();
                params = new Object[]{MethodHandles.lookup(), "", av.type$2(), ""};
                site = (CallSite)Linkage$.site(ret, params);
                ret2 = Linkage$.keep(3, site, null);
            }
            catch (LinkageError e) {
                ret2 = Linkage$.keep(3, null, e);
            }
        }
        try {
            return (Byte)((CallSite)ret2.get()).getTarget().invokeExact(map, key, value);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        Class<?>[] vars1 = new Class[]{Object.class, Object.class, Object.class};
        MethodType ret = MethodType.methodType(Byte.class, vars1);
        return ret;
    }

    private static final class Linkage$ {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(4);

        Linkage$(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static Linkage$ keep(int i, Object v, LinkageError e) {
            Linkage$.cells.compareAndSet(i, null, new Linkage$(v, e));
            return Linkage$.cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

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

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            Throwable throwable = t;
            throw (T) throwable;
        }
    }
}

/*
 * Adapts a primitive long-to-float map held in field b to the java.util.Map interface, boxing and
 * unboxing keys and values on each call. A null key stands for the key b.a() returns, a null value
 * for b.b(), and a primitive result equal to b.b() comes back as null. Boxing and unboxing go
 * through four static helpers that each link a call site lazily through one shared bootstrap
 * method, caching the target or the error in a slot of a five-cell atomic array. Serialization
 * writes one byte and then the wrapped map.
 */
package gnu.trove.a;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class cF extends AbstractMap implements Externalizable, Cloneable, Map {
    static final long a = 1L;
    /**
     * The wrapped map; the no-argument constructor leaves it null, so most methods throw
     * NullPointerException until it is set by the other constructor, by direct assignment or by
     * readExternal.
     */
    public gnu.trove.f.R b;

    public cF() {
    }

    public cF(final gnu.trove.f.R map) {
        super();
        this.b = map;
    }

    public gnu.trove.f.R a() {
        return b;
    }

    /**
     * Returns the previous value boxed, or null when b reports the sentinel b.b(), so a stored
     * value equal to that sentinel reads the same as no previous value.
     */
    public java.lang.Float a(java.lang.Long key, java.lang.Float value) {
        final long k = key == null?b.a():c(key);
        final float v = value == null?b.b():d(value);
        final float old = b.a(k, v);
        return old == b.b()?null:a(old);
    }

    /**
     * Lookup path used by get: a key that is neither null nor a Long returns null without touching
     * b.
     */
    public java.lang.Float a(final java.lang.Object key) {
        final long k;
        if (key == null)
            k = b.a();
        else if (key instanceof java.lang.Long)
            k = c(key);
        else
            return null;
        final float res = b.b(k);
        return res == b.b()?null:a(res);
    }

    /**
     * Removal path used by remove, with the same key handling as the lookup above but calling
     * b.m_.
     */
    public java.lang.Float b(final java.lang.Object key) {
        final long k;
        if (key == null)
            k = b.a();
        else if (key instanceof java.lang.Long)
            k = c(key);
        else
            return null;
        final float res = b.m_(k);
        return res == b.b()?null:a(res);
    }

    public void clear() {
        b.clear();
    }

    public Set<Map.Entry<java.lang.Long,java.lang.Float>> entrySet() {
        return new cG(this);
    }

    public boolean containsValue(final java.lang.Object v) {
        // A null or non-Float argument gives false, unlike containsKey, which maps a null key to
        // b.a().
        return (v instanceof java.lang.Float)?b.a(d(v)):false;
    }

    public boolean containsKey(final java.lang.Object key) {
        return key == null?b.n_(b.a()):(key instanceof java.lang.Long)?b.n_(c(key)):false;
    }

    public int size() {
        return b.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public void putAll(final Map map) {
        final Iterator iter = map.entrySet().iterator();
        // Counts down from map.size() instead of asking hasNext, so the iterator must yield at
        // least that many entries. A key that is not a Long or a value that is not a Float throws
        // ClassCastException, and entries already copied stay in place.
        for (int i = map.size(); i-- > 0;) {
            final Map.Entry entry = (Map.Entry) iter.next();
            this.a((java.lang.Long) entry.getKey(), (java.lang.Float) entry.getValue());
        }
    }

    /**
     * The four protected converters route boxing and unboxing through the linked call sites;
     * subclasses may override them.
     */
    protected java.lang.Long a(final long key) {
        return site$0(key);
    }

    protected long c(final java.lang.Object key) {
        return site$1((java.lang.Long)key);
    }

    protected java.lang.Float a(final float value) {
        return site$2(value);
    }

    protected float d(final java.lang.Object value) {
        return site$3((java.lang.Float)value);
    }

    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Discards the byte that writeExternal writes first; the two methods must keep the same
        // order of fields.
        in.readByte();
        b = (gnu.trove.f.R) in.readObject();
    }

    public void writeExternal(final ObjectOutput out) throws IOException {
        out.writeByte(0);
        out.writeObject(b);
    }

    /**
     * Map's Object-typed methods delegate to the typed ones; put casts, so wrong argument types
     * throw ClassCastException.
     */
    public Object remove(final java.lang.Object key) {
        return b(key);
    }

    public Object put(final java.lang.Object key, final java.lang.Object value) {
        return a((java.lang.Long)key,(java.lang.Float)value);
    }

    public Object get(final java.lang.Object key) {
        return a(key);
    }
    //internal link
    private static Long site$0(long value) {
        // The first caller links the site into cell 0. A LinkageError is stored instead, so every
        // later call rethrows that same error. Racing first callers may both link, but keep keeps
        // only the first result.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) try {
            Object site = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),"");
            linked = Linkage$.keep(0, site, null);
        } catch (LinkageError error) { // cache the error forever
            linked = Linkage$.keep(0, null, error);
        }
        try {
            // invokeExact needs the exact type; Linkage$.site has already checked that the
            // target's type equals type$1, (long)Long.
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            // Rethrows any Throwable unchanged, checked exceptions included, without wrapping.
            throw Linkage$.pass(t);
        }
    }
    /**
     * Resolves the bootstrap method once into cell 1 and shares it with all four sites. Reflective
     * failures become the matching LinkageError through failure.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle handle = lookup.findStatic(cF.class, "", type$0());
            linked = Linkage$.keep(1, handle, null);
        } catch (ReflectiveOperationException error) { // cache the exception forever
            linked = Linkage$.keep(1, null, Linkage$.failure(error));
        } catch (LinkageError error) { // cache the error forever
            linked = Linkage$.keep(1, null, error);
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType type$0() {
        // Matches the parameter list of Om: lookup, call site name, call site type and an extra
        // string.
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, args);
    }
    private static MethodType type$1() {
        Class<?>[] args = new Class<?>[]{long.class};
        return MethodType.methodType(Long.class, args);
    }
    private static long site$1(Object value) {
        // Same pattern as site$0, using cell 2 and type (Object)long.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) try {
            Object site = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),"");
            linked = Linkage$.keep(2, site, null);
        } catch (LinkageError error) { // cache the error forever
            linked = Linkage$.keep(2, null, error);
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    private static MethodType type$2() {
        Class<?>[] args = new Class<?>[]{Object.class};
        return MethodType.methodType(long.class, args);
    }
    private static Float site$2(float value) {
        // Same pattern, using cell 3 and type (float)Float.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) try {
            Object site = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),"");
            linked = Linkage$.keep(3, site, null);
        } catch (LinkageError error) { // cache the error forever
            linked = Linkage$.keep(3, null, error);
        }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    private static MethodType type$3() {
        Class<?>[] args = new Class<?>[]{float.class};
        return MethodType.methodType(Float.class, args);
    }
    private static float site$3(Object value) {
        // Same pattern, using cell 4 and type (Object)float.
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) try {
            Object site = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),"");
            linked = Linkage$.keep(4, site, null);
        } catch (LinkageError error) { // cache the error forever
            linked = Linkage$.keep(4, null, error);
        }
        try {
            return (float) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    private static MethodType type$4() {
        Class<?>[] args = new Class<?>[]{Object.class};
        return MethodType.methodType(float.class, args);
    }
    // Decodes the encoded target descriptor with a key taken from the call site name and binds the target method.
    private static Object Om(MethodHandles.Lookup caller, String callSiteName, MethodType callSiteType, String MHI) {
        MethodHandle handle;
        try {
            char[] name = callSiteName.toCharArray();
            int[] key = new int[4];
            // Packs character pairs of the call site name into four 32-bit key words, odd index
            // high and even index low; for example 'A' at index 0 and 'B' at index 1 give key[0] =
            // 0x00420041.
            for (int i = 0; i < 4; i++) key[i] = name[2 * i + 1] << 16 | name[2 * i];
            char[] mhi = MHI.toCharArray();
            int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
            for (int i = 0; i < mhi.length; ++i) {
                // Every eight characters, 48 rounds remix the four state words from the key, so
                // each block of eight uses fresh values.
                if ((i & 7) == 0)
                    for (int R = 0; R <= 47; ++R) {
                        h1 += h0 + ((h0 << 6) ^ (h0 >> 8)) + (key[R % 4] + R);
                        h0 += h1 + ((h1 << 6) ^ (h1 >> 8)) + (key[R % 4] + R);
                        h3 += h2 + ((h2 << 6) ^ (h2 >> 8)) + (key[R % 4] + R);
                        h2 += h3 + ((h3 << 6) ^ (h3 >> 8)) + (key[R % 4] + R);
                    }
                // Each character is XORed with one state word chosen by its position mod 4. The
                // compound assignment on a char keeps only the low 16 bits, so the shift by 16
                // picks the upper half of h0 or h2, while h1 and h3 give their lower half.
                switch (i & 3) {
                    case 0: mhi[i] ^= h0 >> 16; break;
                    case 1: mhi[i] ^= h1; break;
                    case 2: mhi[i] ^= h2 >> 16; break;
                    default: mhi[i] ^= h3; break;
                }
            }
            // Decoded layout: character 1 is the length of the class name that starts at index 2.
            // It is followed by a length character and the member name, and the rest is the method
            // descriptor. Character 0 equal to 184 selects findStatic; any other value selects
            // findVirtual.
            Class<?> HANDLE = Class.forName(new String(mhi, 2, mhi[1]));
            handle = mhi[0] == 184 ? 
                caller.findStatic(HANDLE, new String(mhi, 3 + mhi[1], mhi[2 + mhi[1]]), MethodType.fromMethodDescriptorString(new String(mhi, 3 + mhi[1] + mhi[2 + mhi[1]], mhi.length - (3 + mhi[1] + mhi[2 + mhi[1]])), cF.class.getClassLoader())) : 
                caller.findVirtual(HANDLE, new String(mhi, 3 + mhi[1], mhi[2 + mhi[1]]), MethodType.fromMethodDescriptorString(new String(mhi, 3 + mhi[1] + mhi[2 + mhi[1]], mhi.length - (3 + mhi[1] + mhi[2 + mhi[1]])), cF.class.getClassLoader()));
            // Adapts the handle to the call site type so that the exact-type checks and
            // invocations in the site helpers succeed.
            handle = handle.asType(callSiteType);
        }
        catch(Exception e) {
            // Any lookup or decoding failure turns into a BootstrapMethodError that carries no
            // cause.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite fixes the target, so each site is resolved once.
        return new ConstantCallSite(handle);
    }
    //internal link
    private static final class Linkage$ {
        /**
         * Cells 0, 2, 3 and 4 hold the four call sites and cell 1 holds the bootstrap handle. A
         * null slot means not yet linked.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(5);
        final Object value;
        final LinkageError error;
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage$ keep(int n, Object value, LinkageError error) {
            // compareAndSet stores only the first result; re-reading the cell hands racing callers
            // the winner's entry.
            cells.compareAndSet(n, null, new Linkage$(value, error));
            return cells.get(n);
        }
        Object get() {
            // A cached failure is rethrown as the same error instance on every access.
            if (error != null) throw error;
            return value;
        }
         /**
          * params[2] is the requested call site type. A result that is not a CallSite, or whose
          * target type differs, is rejected. Errors pass through and other throwables are wrapped
          * in BootstrapMethodError.
          */
         static Object site(MethodHandle maker, java.lang.Object... params) {
            try {
                Object call = maker.invokeWithArguments(params);
                if (!(call instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) call).getTarget().type().equals(params[2])) 
                    throw new WrongMethodTypeException();
                return call;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle maker, java.lang.Object... params) {
            try {
                if (maker.type().parameterCount() < 2 || maker.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) params[2]).invoke(maker.invokeWithArguments(params));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the later checks override the
            // IncompatibleClassChangeError default, so the most specific matching subclass wins.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // Keeps the original cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

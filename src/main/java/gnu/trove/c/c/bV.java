/*
 * Provides a read-only view over another map with short keys and int values. Lookups, size checks,
 * array exports, equality, hashing, toString and the three procedure-based traversals are passed
 * straight to the wrapped map m. Each of the other overridden methods throws
 * UnsupportedOperationException. The views returned by c() and dY_() are built on first request by
 * calling a method handle on m's own view; that handle is linked once per class and cached in a
 * small atomic slot array, and the result is then kept in a transient field. Iterators come from
 * bV.g(), which builds a bW over this wrapper.
 */
package gnu.trove.c.c;

import gnu.trove.g_2;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bV implements gnu.trove.f.ai, Serializable {
    private static final long serialVersionUID = -1034234728574286014L;

    /**
     * Backing map. The constructor makes it non-null, and every query on this wrapper reads from
     * it.
     */
    private final gnu.trove.f.ai m;

    public bV(gnu.trove.f.ai m) {
        // Rejects null here, so a bad argument fails at construction rather than on the first
        // delegated call.
        if (m == null)
            throw new NullPointerException();
        this.m = m;
    }


    @Override
    public int size() {
        return m.size();
    }


    @Override
    public boolean isEmpty() {
        return m.isEmpty();
    }


    @Override
    public boolean r_(short key) {
        return m.r_(key);
    }


    @Override
    public boolean a(int val) {
        return m.a(val);
    }


    @Override
    public int b(short key) {
        return m.b(key);
    }


    @Override
    public int a(short key, int value) {
        // Throws instead of forwarding to m, so this call on the wrapper never reaches the backing
        // map.
        throw new UnsupportedOperationException();
    }


    @Override
    public int q_(short key) {
        throw new UnsupportedOperationException();
    }


    @Override
    public void a(gnu.trove.f.ai map) {
        throw new UnsupportedOperationException();
    }


    @Override
    public void a(Map<? extends Short, ? extends Integer> map) {
        throw new UnsupportedOperationException();
    }


    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Cached view objects, null until first requested. Because they are transient, a deserialized
     * wrapper starts with both null and rebuilds them from m on demand.
     */
    private transient gnu.trove.i.g keySet = null;
    private transient g_2 values = null;


    @Override
    public gnu.trove.i.g c() {
        // Lazy build: the first call wraps m.c() through linked slot 0, and later calls return the
        // same object.
        if (keySet == null)
            keySet = keySetSite(m.c());
        return keySet;
    }


    @Override
    public short[] dX_() {
        return m.dX_();
    }


    @Override
    public short[] a(short[] array) {
        return m.a(array);
    }


    @Override
    public g_2 dY_() {
        // Same lazy pattern as the key view, but it wraps m.dY_() through linked slot 2.
        if (values == null)
            values = valuesSite(m.dY_());
        return values;
    }


    @Override
    public int[] dZ_() {
        return m.dZ_();
    }


    @Override
    public int[] a(int[] array) {
        return m.a(array);
    }


    @Override
    public boolean equals(Object o) {
        // Checks identity first; otherwise equality is m's, so this wrapper equals whatever m
        // considers equal.
        return o == this || m.equals(o);
    }


    @Override
    public int hashCode() {
        return m.hashCode();
    }


    @Override
    public String toString() {
        return m.toString();
    }


    @Override
    public short a() {
        return m.a();
    }


    @Override
    public int b() {
        return m.b();
    }


    @Override
    public boolean e_(gnu.trove.g.as procedure) {
        return m.e_(procedure);
    }


    @Override
    public boolean a(gnu.trove.g.R procedure) {
        return m.a(procedure);
    }


    @Override
    public boolean a(gnu.trove.g.ap procedure) {
        return m.a(procedure);
    }


    @Override
    public gnu.trove.d.aq g() {
        // Each call returns a new bW bound to this wrapper, not an iterator taken directly from m.
        return new bW(this);
    }


    @Override
    public int b(short key, int value) {
        // Throws instead of forwarding, like the other overrides that do not delegate.
        throw new UnsupportedOperationException();
    }


    @Override
    public void a(gnu.trove.b.e function) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean b(gnu.trove.g.ap procedure) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean s_(short k) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean c(short k, int val) {
        throw new UnsupportedOperationException();
    }


    @Override
    public int a(short k, int adj, int put) {
        throw new UnsupportedOperationException();
    }

    // Hands the wrapped map to the iterator class.
    static gnu.trove.f.ai access$100(bV outer) {
        return outer.m;
    }


    // Decodes the call-site descriptor in info with a key taken from name and resolves its target.
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String info)
    {
        int unusedFlag = 0;
        Object unusedResult = null;
        int state = 0;
        Exception ex = null;

        // Because state becomes 2 at the start of the first pass, the body runs at most once.
        // Success returns a call site; any exception ends the loop and leads to the
        // BootstrapMethodError below.
        while (state == 0)
        {
            java.lang.invoke.MethodHandle target;
            try
            {
                state = 2;

                int w = 0;
                int z = 0;
                int y = 0;
                int x = 0;
                // Packs the first eight chars of name in pairs into four key words, with the
                // odd-index char in the high half. For example, chars 0x41 and 0x42 give
                // 0x00420041. A name shorter than eight chars throws here.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = (nameChars[1] << 16) | nameChars[0];
                key[1] = (nameChars[3] << 16) | nameChars[2];
                key[2] = (nameChars[5] << 16) | nameChars[4];
                key[3] = (nameChars[7] << 16) | nameChars[6];

                char[] chars = info.toCharArray();
                int length = chars.length;

                // Transforms info in place. Before every block of eight chars, 48 rounds stir the
                // four running words w, z, x, y with the key, and each char is then XORed with
                // part of one of those words. The state carries over between blocks, so the mask
                // depends on both position and block number.
                for (int index = 0; index<length; index++)
                {
                    if ((index % 8) == 0)
                    {
                        for (int i = 0; i<=47; i++)
                        {
                            z += w + ((w << 6) ^ (w >> 8)) + (key[i % 4] + i);
                            w += z + ((z << 6) ^ (z >> 8)) + (key[i % 4] + i);
                            x += y + ((y << 6) ^ (y >> 8)) + (key[i % 4] + i);
                            y += x + ((x << 6) ^ (x >> 8)) + (key[i % 4] + i);
                        }
                    }

                    // Positions 0 and 4 use the upper half of w, and 2 and 6 the upper half of y.
                    // Positions 1 and 5 use z, and 3 and 7 use x, where the char cast keeps only
                    // the low 16 bits.
                    switch (index % 8)
                    {
                        case 0:
                            chars[index] = ((char)((w >> 16) ^ chars[index]));
                            break;
                        case 1:
                            chars[index] = ((char)(z ^ chars[index]));
                            break;
                        case 2:
                            chars[index] = ((char)((y >> 16) ^ chars[index]));
                            break;
                        case 3:
                            chars[index] = ((char)(x ^ chars[index]));
                            break;
                        case 4:
                            chars[index] = ((char)((w >> 16) ^ chars[index]));
                            break;
                        case 5:
                            chars[index] = ((char)(z ^ chars[index]));
                            break;
                        case 6:
                            chars[index] = ((char)((y >> 16) ^ chars[index]));
                            break;
                        case 7:
                            chars[index] = ((char)(x ^ chars[index]));
                            break;
                    }
                }

                // Layout after decoding: chars[0] picks the lookup kind, chars[1] holds the
                // class-name length n, and the class name follows from index 2. Next comes the
                // method-name length k at n+2, then the name, then the method descriptor to the
                // end. For n=5 and k=3, the name sits at 8..10 and the descriptor starts at 11.
                Class owner = Class.forName(new String(chars, 2, chars[1]));

                java.lang.invoke.MethodHandle handle;
                // The value 0xb8 selects a static lookup; any other value selects a virtual
                // lookup, whose handle takes the receiver as its first argument.
                switch (chars[0])
                {
                    case 0xb8:
                        handle = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType
                                .fromMethodDescriptorString(
                                    new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    bV.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType
                                .fromMethodDescriptorString(
                                    new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    bV.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the call site's requested type; it throws if that
                // conversion is impossible.
                target = handle.asType(type);
            }
            catch (Exception caught) {
                ex = caught;
                continue;
            }
            // The target of a ConstantCallSite never changes once it is linked.
            return new ConstantCallSite(target);
        }
        Exception exception = ex;
        throw new java.lang.BootstrapMethodError();
    }


    /**
     * Links slot 0 on first use and then invokes its target with source, expecting a gnu.trove.i.g
     * back.
     */
    private static gnu.trove.i.g keySetSite(Object source)
    {
        final int cell = 0;
        // A stored entry, whether a call site or a LinkageError, is reused. A cached error is
        // rethrown by get() on every later call, with no relinking.
        CallSiteLinkage cs = CallSiteLinkage.cells.get(cell);
        if (cs == null)
        {
            try
            {
                cs = CallSiteLinkage.keep(cell,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    keySetSiteType(), ""), null);
            }
            catch (LinkageError e) {
                cs = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try
        {
            // invokeExact needs the static call shape to equal keySetSiteType exactly, which is
            // why the argument is typed as Object and the result is cast.
            return (gnu.trove.i.g)((CallSite) cs.get()).getTarget().invokeExact(source);
        }
        catch (Throwable t) {
            // Rethrows whatever the target threw unchanged, checked exceptions included, without
            // wrapping them.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the handle to this class's own bootstrap method. Reflective failures become
     * matching LinkageErrors so they can be cached and rethrown the same way as the other slots.
     */
    private static MethodHandle bootstrapHandle() {
        final int cell = 1;
        CallSiteLinkage cs = CallSiteLinkage.cells.get(cell);
        if (cs == null)
        {
            try {
                Object o = MethodHandles.lookup().findStatic(bV.class, "", bootstrapType());
                cs = CallSiteLinkage.keep(cell, o, null);
            } catch (ReflectiveOperationException e) {
                cs = CallSiteLinkage.keep(cell, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cs = CallSiteLinkage.keep(cell, null, e);
            }
        }
        return (MethodHandle) cs.get();
    }

    /**
     * Matches the parameters of bootstrap: Lookup, String, MethodType and String, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Type used both as the site's requested type and as the exact shape checked by invokeExact in
     * keySetSite.
     */
    private static MethodType keySetSiteType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(gnu.trove.i.g.class, params);
    }

    /**
     * Same steps as keySetSite, but uses slot 2 and expects a g_2 result.
     */
    private static g_2 valuesSite(Object source)
    {
        final int cell = 2;
        CallSiteLinkage cs = CallSiteLinkage.cells.get(cell);
        if (cs == null)
        {
            try
            {
                cs = CallSiteLinkage.keep(cell,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    valuesSiteType(), ""), null);
            }
            catch (LinkageError e) {
                cs = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try
        {
            return (g_2)((CallSite) cs.get()).getTarget().invokeExact(source);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType valuesSiteType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(g_2.class, params);
    }

    /**
     * Records the outcome of one lazy link: either a value or the LinkageError that blocked it,
     * never read back as both.
     */
    private static final class CallSiteLinkage
    {
        /**
         * Three slots: 0 for the key-view site, 1 for the bootstrap handle, 2 for the values site.
         */
        final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int index, Object v, LinkageError e) {
            // compareAndSet stores only the first entry for a slot. A racing thread gets the
            // winner's entry back, so every caller of that slot sees one outcome.
            cells.compareAndSet(index, null, new CallSiteLinkage(v, e));
            return cells.get(index);
        }
        Object get() {
            // Rethrows the stored error instead of returning a value, so a failed link keeps
            // failing the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Runs the bootstrap with (lookup, name, type, info). The result must be a CallSite whose
         * target type equals args[2], the requested type. Errors pass through, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object site = bootstrapMethod.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * Requires a bootstrap with at least two parameters, the first being Lookup. Its result
         * goes through an identity handle typed by the class in args[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 ||
                    bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity(Class.class.cast(args[2])).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * IllegalAccess, NoSuchMethod and NoSuchField become their matching Errors, and anything
         * else becomes IncompatibleClassChangeError, with the original cause chained.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError lnk = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                lnk = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                lnk = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                lnk = new NoSuchFieldError(ex.getMessage());
            lnk.initCause(ex.getCause() == null ? ex : ex.getCause());
            return lnk;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}

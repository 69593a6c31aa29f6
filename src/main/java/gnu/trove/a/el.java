/*
 * Walks a map of short keys and values as boxed Map.Entry objects. The constructor takes an
 * iterator from the map reached through ek's fields. Each next() call moves that iterator and
 * builds an em entry holding the key, the value and a link back to this iterator. hasNext and
 * remove go straight to the wrapped iterator. Turning a raw short into a Short goes through site$0
 * and site$1, which resolve a call site through bootstrap on first use, keep it in
 * ShortLinkage.cells and reuse it after that.
 */
package gnu.trove.a;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Iterator;
import java.util.Map;

class el implements Iterator {

    /**
     * The map wrapper this iterator was made for. em reaches the object behind its a field through
     * c.a.a, the same object passed to the site calls here.
     */
    final ek a;
    /**
     * Made once in the constructor. All position state lives in this iterator, so hasNext, remove
     * and a() must share it.
     */
    private final gnu.trove.d.au b;

    el(ek map) {
        this.a = map;
        b = map.a.b.g();
    }

    /**
     * Advances the backing iterator and wraps its current key and value in an entry;
     * a key or value equal to the backing map's sentinel becomes null.
     */
    public Map.Entry<Short, Short> a() {
        b.c();
        final short rawKey = b.a();
        // The sentinel test runs on the raw short before any boxing, so only a real key goes
        // through site$0, with the map object as its first argument.
        final Short key = rawKey == a.a.b.a() ? null : site$0(this.a.a, rawKey);
        final short rawValue = b.en_();
        final Short value = rawValue == a.a.b.b() ? null : site$1(this.a.a, rawValue);
        // em's constructor takes the value before the key, and that order is kept here.
        return new em(this, value, key);
    }

    public boolean hasNext() {
        return b.hasNext();
    }

    public void remove() {
        b.remove();
    }

    /**
     * The raw Iterator signature needs an Object return, so this just hands back the entry built
     * by a().
     */
    public Object next() {
        return a();
    }

    // Decodes the call-site descriptor with a key taken from the site name and resolves the method it names.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        int index = 0;
        Object result = null;
        int state = 0;
        Exception lastError = null;
        // The body sets state to 2 before anything can fail, so the loop runs at most once: it
        // either returns a call site or leaves through continue and falls to the throw below.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                final int shift = 16;
                int mix0 = 0, mix1 = 0, mix2 = 0, mix3 = 0;
                final int[] keyWords = new int[4];
                final char[] nameChars = name.toCharArray();
                // Packs the first eight chars of the site name into four ints, two chars each,
                // with the odd-index char in the high 16 bits. A name shorter than eight chars
                // throws here, which ends in BootstrapMethodError.
                keyWords[0] = nameChars[1] << shift | nameChars[0];
                keyWords[1] = nameChars[3] << shift | nameChars[2];
                keyWords[2] = nameChars[5] << shift | nameChars[4];
                keyWords[3] = nameChars[7] << shift | nameChars[6];
                final char[] chars = data.toCharArray();
                final int length = chars.length;
                for (int pos = 0; pos < length; pos++) {
                    if ((pos & 7) == 0) {
                        // At each multiple of eight positions, 48 rounds stir the four
                        // accumulators with the key words in turn (round % 4). The next eight
                        // chars are then XORed with values from that state.
                        for (int round = 0; round <= 47; round++) {
                            mix1 += mix0 + (((mix0 << 6) ^ (mix0 >> 8)) + (keyWords[(round % 4)] + round));
                            mix0 += mix1 + (((mix1 << 6) ^ (mix1 >> 8)) + (keyWords[(round % 4)] + round));
                            mix3 += mix2 + (((mix2 << 6) ^ (mix2 >> 8)) + (keyWords[(round % 4)] + round));
                            mix2 += mix3 + (((mix3 << 6) ^ (mix3 >> 8)) + (keyWords[(round % 4)] + round));
                        }
                    }
                    // XOR with a char keeps only the low 16 bits. Slots 0 and 4 use the high half
                    // of mix0, slots 2 and 6 the high half of mix2, and the odd slots use mix1 and
                    // mix3 as they are.
                    switch ((pos & 7)) {
                        case 0:
                            chars[pos] ^= mix0 >> shift;
                            break;
                        case 1:
                            chars[pos] ^= mix1;
                            break;
                        case 2:
                            chars[pos] ^= mix2 >> shift;
                            break;
                        case 3:
                            chars[pos] ^= mix3;
                            break;
                        case 4:
                            chars[pos] ^= mix0 >> shift;
                            break;
                        case 5:
                            chars[pos] ^= mix1;
                            break;
                        case 6:
                            chars[pos] ^= mix2 >> shift;
                            break;
                        case 7:
                            chars[pos] ^= mix3;
                            break;
                    }
                }
                // Decoded layout: chars[1] is the class-name length and the name starts at index
                // 2. If chars[1] is 5, the class name fills 2 to 6, the method-name length sits at
                // 7 and that name starts at 8.
                final Class<?> owner = Class.forName(new java.lang.String(chars, 2, chars[1]));
                MethodHandle found;
                // The first decoded char picks findStatic for one marker value and findVirtual for
                // any other. In both cases the descriptor is everything after the method name,
                // parsed with this class's loader.
                switch (chars[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new java.lang.String(chars, (chars[1] + 3), chars[(chars[1] + 2)]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(chars, (chars[1] + chars[(chars[1] + 2)] + 3), (chars.length - (chars[1] + chars[(chars[1] + 2)] + 3))), el.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new java.lang.String(chars, (chars[1] + 3), chars[(chars[1] + 2)]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(chars, (chars[1] + chars[(chars[1] + 2)] + 3), (chars.length - (chars[1] + chars[(chars[1] + 2)] + 3))), el.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the type the caller asked for. A mismatch that
                // cannot be adapted throws and is caught like any other failure.
                handle = found.asType(type);
            } catch(Exception ex) {
                lastError = ex;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception failure = lastError;
        // The caught exception is not attached, so a failed link reports only
        // BootstrapMethodError.
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 of cells holds this site. The first caller resolves it, and later calls reuse the
     * cached site, or rethrow the cached error, without linking again.
     */
    static private Short site$0(Object o, short arg) {
        ShortLinkage linkage = ShortLinkage.cells.get(0);
        if (linkage == null) {
            // Bootstrap gets this class's lookup, an empty name, the (Object, short) to Short type
            // and empty data. Only a LinkageError is cached here, because site wraps every other
            // throwable into one.
            try { linkage = ShortLinkage.keep(0, ShortLinkage.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", siteType$1(), "" ), null);
            } catch(java.lang.LinkageError ex) {
                linkage = ShortLinkage.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the static argument and return types to match siteType$1 exactly,
            // so the cast to Short and the (Object, short) arguments must not change.
            return (Short)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(o, arg);
        } catch(Throwable thrown) { throw ShortLinkage.pass(thrown); }
    }

    // Caches each resolved call site, or the linkage error raised while resolving it.
    private final static class ShortLinkage {
        /**
         * One cell per lazily linked item: slot 0 for site$0, slot 1 for the bootstrap handle and
         * slot 2 for site$1.
         */
        final static java.util.concurrent.atomic.AtomicReferenceArray<ShortLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(3);

        final Object value;
        final LinkageError error;

        ShortLinkage(Object site, LinkageError error) {
            this.value = site;
            this.error = error;
        }
        static ShortLinkage keep(int n, Object site, LinkageError error) {
            // compareAndSet lets only the first result stick. A thread that loses a race reads
            // back the winner's entry, so every caller sees the same site or the same error.
            cells.compareAndSet(n, null, new ShortLinkage(site, error));
            return cells.get(n);
        }
        Object get() {
            // A cached failure is thrown again on each use, so a site that failed to link keeps
            // failing without another try.
            if (error != null)
                throw error;
            return value;
        }
        static Object site(java.lang.invoke.MethodHandle b, Object... args) {
            try {
                Object o = b.invokeWithArguments(args);
                if (! (o instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType. A call site whose target type differs is
                // rejected even if it could be adapted.
                if (! ((java.lang.invoke.CallSite)o).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return o;
            } catch(Error t) { throw t; }
            catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Checks that the bootstrap handle takes a Lookup first and at least two parameters. The
         * handle's result is passed through an identity handle for the class in args[2], which
         * casts it to that class.
         */
        static Object constant(java.lang.invoke.MethodHandle b, Object... args) {
            try {
                if (b.type().parameterCount() < 2 || b.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                java.lang.invoke.MethodHandle identity =
                        java.lang.invoke.MethodHandles.identity(((Class<?>)((Object)args[2])));
                Object con = b.invokeWithArguments(args);
                return identity.invoke(con);
            } catch(Error t) { throw t; }
            catch(Throwable t) { throw new BootstrapMethodError(t); }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            // Later checks overwrite earlier ones, so the most specific reflective exception
            // decides the error kind. For example, NoSuchMethodException becomes
            // NoSuchMethodError, and anything unmatched stays IncompatibleClassChangeError.
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * The unchecked cast lets checked exceptions from invokeExact leave callers without being
         * wrapped. It never returns, and the RuntimeException return type only allows callers to
         * write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
    static private java.lang.invoke.MethodHandle handle$0() {
        ShortLinkage linkage = ShortLinkage.cells.get(1);
        if (linkage == null) {
            // Looks up the static bootstrap in this class with the four-argument type from
            // siteType$0 and caches it in slot 1, or caches the mapped error.
            try { linkage = ShortLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(el.class, "", siteType$0()), null);
            } catch(ReflectiveOperationException ex) {
                linkage = ShortLinkage.keep(1, null, ShortLinkage.failure(ex));
            } catch(java.lang.LinkageError ex) {
                linkage = ShortLinkage.keep(1, null, ex);
            }
        }
        return (java.lang.invoke.MethodHandle)linkage.get();
    }

    /**
     * The bootstrap signature: lookup, name, requested type and encoded data string, returning
     * Object.
     */
    static private java.lang.invoke.MethodType siteType$0() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class});
    }

    static private java.lang.invoke.MethodType siteType$1() {
        return java.lang.invoke.MethodType.methodType(java.lang.Short.class, new Class<?>[]{java.lang.Object.class, short.class});
    }

    /**
     * Same scheme as site$0 but kept in slot 2, so the two sites link and fail on their own.
     */
    static private Short site$1(Object o, short arg) {
        ShortLinkage linkage = ShortLinkage.cells.get(2);
        if (linkage == null) {
            try { linkage = ShortLinkage.keep(2, ShortLinkage.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", siteType$1(), "" ), null);
            } catch(java.lang.LinkageError ex) {
                linkage = ShortLinkage.keep(2, null, ex);
            }
        }
        try {
            return (Short)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(o, arg);
        } catch(Throwable thrown) { throw ShortLinkage.pass(thrown); }
    }

}

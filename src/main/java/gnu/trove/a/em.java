/*
 * Holds one key-value pair handed out by el, with boxed Short key and value. The value can be
 * replaced: setting it updates the value this entry reports and passes the key and new value,
 * through a lazily linked call site, to the map object el also uses. equals compares key and
 * current value as Map.Entry requires, and hashCode adds two ints that come from other linked
 * sites. Each site is resolved through bootstrap on first use and cached in EntryLinkage.cells,
 * slot by slot.
 */
package gnu.trove.a;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;

class em implements Map.Entry {

    /**
     * The value this entry reports now. It starts equal to a and only setValue changes it.
     */
    private Short d;
    /**
     * The value given at construction. It stays fixed after setValue, unlike d.
     */
    final Short a;
    final Short b;
    /**
     * The iterator that made this entry, used only to reach the map object for writes.
     */
    final el c;

    em(el owner, Short value, Short key) {
        this.c = owner;
        this.a = value;
        this.b = key;
        this.d = this.a;
    }

    public boolean equals(Object o) {
        // Uses Objects.equals, so a null key or value from the sentinel mapping matches only
        // another null. The value compared is the current one in d.
        return o instanceof Map.Entry && java.util.Objects.equals(((Map.Entry)o).getKey(), b) && java.util.Objects.equals(((Map.Entry)o).getValue(), d);
    }

    public Short a() {
        return b;
    }

    public Short b() {
        return d;
    }

    public int hashCode() {
        // Adds the int results of site$0 on the key and site$1 on the current value. The sum is
        // int, so an overflow wraps rather than failing.
        return (int) site$0(b) + (int) site$1(d);
    }

    public Short a(Short newValue) {
        // Sets d before the write goes out, so this entry reports the new value even if the linked
        // call then throws.
        this.d = newValue;
        // Returns whatever the linked call gives back for the map object, key and new value, not
        // the old d.
        return site$2(c.a.a, this.b, newValue);
    }

    public Object setValue(Object o) {
        // The cast throws ClassCastException for a non-Short, before d is touched.
        return a((Short)o);
    }

    public Object getValue() {
        return b();
    }

    public Object getKey() {
        return a();
    }

    // Decodes the call-site descriptor with a key taken from the site name and resolves the method it names.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        // index and result are never read, and the loop below ends after one pass, because state
        // becomes 2 at once.
        int index = 0;
        Object result = null;
        int state = 0;
        Exception lastError = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                final int shift = 16;
                int mix0 = 0, mix1 = 0, mix2 = 0, mix3 = 0;
                final int[] keyWords = new int[4];
                final char[] nameChars = name.toCharArray();
                // Two chars of the site name per key word, the higher-index char in the top 16
                // bits, giving four words from eight chars.
                keyWords[0] = nameChars[1] << shift | nameChars[0];
                keyWords[1] = nameChars[3] << shift | nameChars[2];
                keyWords[2] = nameChars[5] << shift | nameChars[4];
                keyWords[3] = nameChars[7] << shift | nameChars[6];
                final char[] chars = data.toCharArray();
                final int length = chars.length;
                for (int pos = 0; pos < length; pos++) {
                    if ((pos & 7) == 0) {
                        // The stirring happens once per block of eight data chars, so position 8
                        // gets fresh mix values while positions 1 to 7 reuse those made at
                        // position 0.
                        for (int round = 0; round <= 47; round++) {
                            mix1 += mix0 + (((mix0 << 6) ^ (mix0 >> 8)) + (keyWords[(round % 4)] + round));
                            mix0 += mix1 + (((mix1 << 6) ^ (mix1 >> 8)) + (keyWords[(round % 4)] + round));
                            mix3 += mix2 + (((mix2 << 6) ^ (mix2 >> 8)) + (keyWords[(round % 4)] + round));
                            mix2 += mix3 + (((mix3 << 6) ^ (mix3 >> 8)) + (keyWords[(round % 4)] + round));
                        }
                    }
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
                // chars[1] gives the class-name length, so a class name of length 5 fills indices
                // 2 to 6 of the decoded data.
                final Class<?> owner = Class.forName(new java.lang.String(chars, 2, chars[1]));
                MethodHandle found;
                switch (chars[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new java.lang.String(chars, (chars[1] + 3), chars[(chars[1] + 2)]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(chars, (chars[1] + chars[(chars[1] + 2)] + 3), (chars.length - (chars[1] + chars[(chars[1] + 2)] + 3))), em.class.getClassLoader()));
                        break;
                    default:
                        // If the method-name length char is 3 and chars[1] is 5, the name fills 8
                        // to 10, and the descriptor runs from 11 to the end.
                        found = lookup.findVirtual(owner, new java.lang.String(chars, (chars[1] + 3), chars[(chars[1] + 2)]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(chars, (chars[1] + chars[(chars[1] + 2)] + 3), (chars.length - (chars[1] + chars[(chars[1] + 2)] + 3))), em.class.getClassLoader()));
                        break;
                }
                handle = found.asType(type);
            } catch(Exception ex) {
                lastError = ex;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception failure = lastError;
        // Any failure, including a bad name length or a missing class, ends here without its
        // cause.
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 of this class's cells. The type is (Object) to int, so the boxed key goes in as
     * Object.
     */
    static private int site$0(Object o) {
        EntryLinkage linkage = EntryLinkage.cells.get(0);
        if (linkage == null) {
            try { linkage = EntryLinkage.keep(0, EntryLinkage.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", siteType$1(), "" ), null);
            } catch(java.lang.LinkageError ex) {
                linkage = EntryLinkage.keep(0, null, ex);
            }
        }
        try {
            // The int cast and single Object argument must match siteType$1 exactly for
            // invokeExact.
            return (int)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(o);
        } catch(Throwable thrown) { throw EntryLinkage.pass(thrown); }
    }

    // Caches each resolved call site, or the linkage error raised while resolving it.
    private final static class EntryLinkage {
        /**
         * Four slots: 0 for site$0, 1 for the bootstrap handle, 2 for site$1 and 3 for site$2.
         */
        final static java.util.concurrent.atomic.AtomicReferenceArray<EntryLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(4);

        final Object value;
        final LinkageError error;

        EntryLinkage(Object site, LinkageError error) {
            this.value = site;
            this.error = error;
        }
        static EntryLinkage keep(int n, Object site, LinkageError error) {
            // The first stored result wins even under races. Later callers read back that same
            // entry.
            cells.compareAndSet(n, null, new EntryLinkage(site, error));
            return cells.get(n);
        }
        Object get() {
            // A stored error is thrown on every later use instead of trying to link again.
            if (error != null)
                throw error;
            return value;
        }
        static Object site(java.lang.invoke.MethodHandle b, Object... args) {
            try {
                Object o = b.invokeWithArguments(args);
                if (! (o instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // The site's target type must equal the requested MethodType exactly, or
                // WrongMethodTypeException is raised and then wrapped.
                if (! ((java.lang.invoke.CallSite)o).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return o;
            } catch(Error t) { throw t; }
            catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(java.lang.invoke.MethodHandle b, Object... args) {
            try {
                // Rejects a handle whose first parameter is not Lookup or that has fewer than two
                // parameters. Its result is then cast through an identity handle for the class in
                // args[2].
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
            // Starts with IncompatibleClassChangeError and lets the matching checks below replace
            // it. The cause is set to the wrapped exception's cause if there is one, else to that
            // exception.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Rethrows any throwable unchanged, since the generic cast is unchecked. Callers write
            // throw pass(...) only to satisfy the compiler.
            throw (T)thrown;
        }
    }
    /**
     * Slot 1 caches the bootstrap handle itself. All three sites in this class share it, so a
     * lookup failure here makes every site fail.
     */
    static private java.lang.invoke.MethodHandle handle$0() {
        EntryLinkage linkage = EntryLinkage.cells.get(1);
        if (linkage == null) {
            try { linkage = EntryLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(em.class, "", siteType$0()), null);
            } catch(ReflectiveOperationException ex) {
                linkage = EntryLinkage.keep(1, null, EntryLinkage.failure(ex));
            } catch(java.lang.LinkageError ex) {
                linkage = EntryLinkage.keep(1, null, ex);
            }
        }
        return (java.lang.invoke.MethodHandle)linkage.get();
    }

    static private java.lang.invoke.MethodType siteType$0() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class});
    }

    static private java.lang.invoke.MethodType siteType$1() {
        // The type for both hash sites: one Object in, int out.
        return java.lang.invoke.MethodType.methodType(int.class, new Class<?>[]{java.lang.Object.class});
    }

    /**
     * Slot 2, used for the value's hash. It is linked apart from slot 0, so one can fail while the
     * other works.
     */
    static private int site$1(Object o) {
        EntryLinkage linkage = EntryLinkage.cells.get(2);
        if (linkage == null) {
            try { linkage = EntryLinkage.keep(2, EntryLinkage.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", siteType$1(), "" ), null);
            } catch(java.lang.LinkageError ex) {
                linkage = EntryLinkage.keep(2, null, ex);
            }
        }
        try {
            return (int)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(o);
        } catch(Throwable thrown) { throw EntryLinkage.pass(thrown); }
    }

    /**
     * Slot 3, used by setValue. The arguments are the map object, the key and the new value, all
     * passed as Object.
     */
    static private Short site$2(Object o, Object o0, Object o1) {
        EntryLinkage linkage = EntryLinkage.cells.get(3);
        if (linkage == null) {
            try { linkage = EntryLinkage.keep(3, EntryLinkage.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", siteType$2(), "" ), null);
            } catch(java.lang.LinkageError ex) {
                linkage = EntryLinkage.keep(3, null, ex);
            }
        }
        try {
            return (Short)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(o, o0, o1);
        } catch(Throwable thrown) { throw EntryLinkage.pass(thrown); }
    }

    static private java.lang.invoke.MethodType siteType$2() {
        // Three Object parameters returning Short. site$2's invokeExact call depends on exactly
        // this shape.
        return java.lang.invoke.MethodType.methodType(java.lang.Short.class, new Class<?>[]{java.lang.Object.class, java.lang.Object.class, java.lang.Object.class});
    }

}

/*
 * Presents the char-keyed map held in field a as a java.util set of its entries. Size, emptiness,
 * membership, removal and clearing are forwarded to that map, while adding is refused. Most map
 * operations are reached through method handles that the bootstrap method below resolves lazily,
 * once per operation. Each resolved call site, or the linkage error met while resolving it, is
 * cached in a fixed slot of CallLinkage.cells so later calls reuse it. Slots 0 and 2 to 6 hold
 * call sites, and slot 1 holds the bootstrap handle itself.
 */
package gnu.trove.charshort;

import gnu.trove.a.ag;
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

public class af extends AbstractSet {

    /**
     * The backing map; its field b supplies both the size and the removal operation used by this
     * view.
     */
    public final ae a;

    af(final ae map) {
        this.a = map;
    }

    @Override
    public int size() {
        // Size is read directly from a.b rather than through a linked call site.
        return this.a.b.size();
    }

    @Override
    public boolean isEmpty() {
        return siteIsEmpty(this.a);
    }

    @Override
    public boolean contains(final Object o) {
        // Any object that is not an entry, null included, is reported absent.
        if (o instanceof Map.Entry) {
            Object k = ((Map.Entry) o).getKey();
            Object v = ((Map.Entry) o).getValue();
            // Key presence is checked first so that a missing key is not mistaken for a key mapped
            // to null; Objects.equals then matches a null expected value only against a null
            // stored value.
            return siteContainsKey(this.a, k) && java.util.Objects.equals(siteGetValue(this.a, k), v);
        } else {
            return false;
        }
    }

    @Override
    public Iterator<Map.Entry<Character, Long>> iterator() {
        return new ag(this);
    }

    /**
     * Every add call funnels here, so the view never accepts entries.
     */
    public boolean a(Map.Entry<Character, Long> entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(final Object o) {
        // Removal reuses contains, so an entry whose key exists with a different value is left in
        // place and false is returned.
        final boolean contains = contains(o);
        if (contains) {
            final Character key = (Character) ((Map.Entry) o).getKey();
            // The boxed key is turned into a char by a linked call, then removed from the backing
            // collection through u_.
            this.a.b.u_(siteKeyOf(this.a, key));
        }
        return contains;
    }

    @Override
    public boolean addAll(final Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        siteClear(this.a);
    }

    @Override
    public boolean add(Object characterLongEntry) {
        // The cast runs before a(), so a non-entry argument fails with ClassCastException instead
        // of UnsupportedOperationException.
        return this.a((Map.Entry) characterLongEntry);
    }

    // Decodes the owner class, member name and descriptor of a call site, keyed by the site name.
    private static Object bootstrapCallSite(MethodHandles.Lookup callerClass, String dynMethodName,
                                            MethodType dynMethodType, String encodedKey) {
        MethodHandle m;
        try {
            int s0 = 0;
            int s1 = 0;
            int s2 = 0;
            int s3 = 0;
            // The site name must have at least eight chars; otherwise indexing throws and the
            // catch below turns that into BootstrapMethodError.
            int[] k = new int[4];
            char[] name = dynMethodName.toCharArray();
            // Each key word packs two name chars, the higher-indexed one in the upper 16 bits,
            // e.g. chars 0 and 1 form k[0].
            k[0] = name[1] << 16 | name[0];
            k[1] = name[3] << 16 | name[2];
            k[2] = name[5] << 16 | name[4];
            k[3] = name[7] << 16 | name[6];
            char[] code = encodedKey.toCharArray();
            int end = code.length;
            for (int i = 0; i < end; i++) {
                // At the start of every 8-char block, four state words are mixed for 48 rounds,
                // each round cycling through the key words, so each block gets fresh values.
                if (i % 8 == 0) {
                    for (int r = 0; r <= 47; r++) {
                        s1 += s0 + (s0 << 6 ^ s0 >> 8) + (k[r % 4] + r);
                        s0 += s1 + (s1 << 6 ^ s1 >> 8) + (k[r % 4] + r);
                        s3 += s2 + (s2 << 6 ^ s2 >> 8) + (k[r % 4] + r);
                        s2 += s3 + (s3 << 6 ^ s3 >> 8) + (k[r % 4] + r);
                    }
                }
                // Positions 0 and 4 take the high half of s0, 1 and 5 the low 16 bits of s1, 2 and
                // 6 the high half of s2, 3 and 7 the low 16 bits of s3, each XORed into the char.
                switch (i % 8) {
                    case 0:
                    case 4:
                        code[i] = (char) (s0 >> 16 ^ code[i]);
                        break;
                    case 1:
                    case 5:
                        code[i] = (char) (s1 ^ code[i]);
                        break;
                    case 2:
                    case 6:
                        code[i] = (char) (s2 >> 16 ^ code[i]);
                        break;
                    case 3:
                    case 7:
                        code[i] = (char) (s3 ^ code[i]);
                        break;
                    default:
                        break;
                }
            }
            // The decoded layout is: kind char, owner length L, owner name, name length N, member
            // name, then descriptor. For example, with L=5 and N=3 the owner is chars 2..6, N sits
            // at 7, the name is chars 8..10, and the descriptor starts at 5+3+3=11.
            Class<?> owner = Class.forName(new String(code, 2, code[1]));
            String memberName = new String(code, code[1] + 3, code[code[1] + 2]);
            int descriptorStart = code[1] + code[code[1] + 2] + 3;
            MethodType memberType = MethodType.fromMethodDescriptorString(
                    new String(code, descriptorStart, code.length - descriptorStart),
                    af.class.getClassLoader());
            MethodHandle found;
            // Only the kind value 0xB8 resolves a static method; every other value resolves a
            // virtual one.
            switch (code[0]) {
                case '\u00b8':
                    found = callerClass.findStatic(owner, memberName, memberType);
                    break;
                default:
                    found = callerClass.findVirtual(owner, memberName, memberType);
                    break;
            }
            // asType adapts the found handle to the exact type of the call site. A
            // ConstantCallSite then fixes that target for good.
            m = found.asType(dynMethodType);
        } catch (Exception x) {
            // Any failure while decoding or looking up is reported as a BootstrapMethodError
            // without a cause.
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(m);
    }

    private static boolean siteIsEmpty(Object map) {
        CallLinkage linkage;
        // The first caller links the site and caches it in slot 0. Racing callers may each link,
        // but keep stores only the first result.
        if ((linkage = CallLinkage.cells.get(0)) == null) {
         try {
            linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                "", isEmptyType(), "")
            , null);
         }
         catch (LinkageError e) {
            linkage = CallLinkage.keep(0, null, e);
         }
      }
        try {
            // invokeExact requires the call shape (Object in, boolean out) to match isEmptyType
            // exactly, or it throws WrongMethodTypeException.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(map); } catch (Throwable e) { throw CallLinkage.<RuntimeException> pass(e); }
    }

    static private MethodHandle bootstrapHandle() {
        CallLinkage linkage;
        // The bootstrap handle is cached in slot 1 and shared by all six call sites.
        if ((linkage = CallLinkage.cells.get(1)) == null)
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(af.class, "",
                    bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are converted to LinkageError so they can be stored
                // and rethrown like other linkage failures.
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(1, null, e);
            }
        // If linking failed, get rethrows the stored error on this call and on every later one.
        return (MethodHandle)linkage.get();
    }

    static private MethodType bootstrapType() {
        // This type matches the parameter and return types of bootstrapCallSite.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType isEmptyType() {
        return MethodType.methodType(Boolean.TYPE, Object.class);
    }

    private static boolean siteContainsKey(Object map, Object k) {
        CallLinkage linkage;
        if ((linkage = CallLinkage.cells.get(2)) == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    objectPairBooleanType(), "")
                    , null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(2, null, e);
            }
        }
        try {
            // The arguments and the boolean cast must match objectPairBooleanType for invokeExact
            // to succeed.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(map, k);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>pass(e);
        }
    }

    private static MethodType objectPairBooleanType() {
        return MethodType.methodType(Boolean.TYPE, Object.class, Object.class);
    }

    private static boolean siteValueEquals(Object v1, Object v2) {
        CallLinkage linkage;
        if ((linkage = CallLinkage.cells.get(3)) == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    objectPairBooleanType(), "")
                    , null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(v1, v2);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>pass(e);
        }
    }

    private static Long siteGetValue(Object map, Object k) {
        CallLinkage linkage;
        if ((linkage = CallLinkage.cells.get(4)) == null) {
            try {
                linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    getValueType(), "")
                    , null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(4, null, e);
            }
        }
        try {
            // The result is cast to Long to match the declared return type of getValueType
            // exactly.
            return (Long) ((CallSite) linkage.get()).getTarget().invokeExact(map, k);
        } catch (Throwable e) {
            throw CallLinkage.<RuntimeException>pass(e);
        }
    }

    private static MethodType getValueType() {
        return MethodType.methodType(Long.class, Object.class, Object.class);
    }

    private static char siteKeyOf(Object map, Object k) {
        CallLinkage linkage;
        if ((linkage = CallLinkage.cells.get(5)) == null) {
    try {
            linkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                keyOfType(), "")
                , null);
        } catch (LinkageError e) {
            linkage = CallLinkage.keep(5, null, e);
        }
    }
        // The char result type must equal keyOfType's return type, or invokeExact rejects the
        // call.
        try { return (char) ((CallSite) linkage.get()).getTarget().invokeExact(map, k);}
        catch (Throwable e) { throw CallLinkage.<RuntimeException>pass(e); }
    }

    private static MethodType keyOfType() {
        return MethodType.methodType(Character.TYPE, Object.class, Object.class);
    }

    private static void siteClear(Object map) {
        CallLinkage linkage;
        if ((linkage = CallLinkage.cells.get(6)) == null) {
            try {
                linkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    clearType(), "")
                    , null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(6, null, e);
            }
        }
        try { ((CallSite) linkage.get()).getTarget().invokeExact(map); }
        catch (Throwable e) { throw CallLinkage.<RuntimeException>pass(e); }
    }

    private static MethodType clearType() {
        return MethodType.methodType(Void.TYPE, Object.class);
    }



    private static final class CallLinkage {

        /**
         * There is one slot per cached linkage, with indexes 0 to 6 used by the methods above.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(7);

        final Object value; final LinkageError error;
        CallLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        static CallLinkage keep(int i, Object value, LinkageError e) {
            // compareAndSet stores only into an empty slot. Reading the slot back returns the
            // winning value, so all threads agree on one linkage.
            cells.compareAndSet(i, null, new CallLinkage(value, e));
            return cells.get(i);
        }

        /**
         * A stored error takes precedence over any value.
         */
        Object get() { if(error != null) throw error; return value; }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callsite = bootstrap.invokeWithArguments(args);
                if (!(callsite instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType. A site whose target has any other type is
                // rejected.
                if (!((CallSite)callsite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callsite;
            } catch (Error x) { throw x; }
            catch (Throwable x) { throw new BootstrapMethodError(x); }
       }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
            // The bootstrap handle must take a Lookup as its first of at least two parameters.
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
            // The identity handle for the class in args[2] casts the bootstrap result to that
            // class.
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args)); }
            catch (Error x) { throw x; }
            catch (Throwable x) { throw new BootstrapMethodError(x); }

        }
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned unchanged. Otherwise the later, more specific
            // checks override the generic IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError x = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) x = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) x = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) x = new NoSuchFieldError(e.getMessage());
            x.initCause(e.getCause() == null ? e : e.getCause());
            return x;
        }
        /**
         * The unchecked cast to T lets any throwable, checked ones included, leave callers that
         * declare no checked exceptions. The return type only allows a throw statement at the call
         * site.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T)x; }
    }

}

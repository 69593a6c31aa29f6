/*
 * Adapts a primitive long-valued gnu.trove.f.ac map to java.util.Map with Long values. Every Map
 * operation delegates to the wrapped map. Long arguments are unboxed through one lazily linked
 * call site, and long results are boxed through another. Both sites link through the bootstrap FO,
 * whose handle is kept in a third cell. A primitive result equal to the wrapped map's H_() value
 * is reported as null by get and remove, and a null value on put is stored as H_(). Serialization
 * writes a version byte and then the wrapped map, and readExternal reads them back in that order.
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

public class dw<K>
    extends AbstractMap
    implements Externalizable, Cloneable, Map {

    static final long a = 1L;

    /**
     * Wrapped map; the no-argument constructor leaves it null until readExternal assigns it.
     */
    protected gnu.trove.f.ac<K> b;

    public dw() {
        super();
    }

    public dw(gnu.trove.f.ac<K> map) {
        super();
        this.b = map;
    }

    public gnu.trove.f.ac<K> a() {
        return this.b;
    }

    public Long a(K key, Long value) {
        // A null value is stored as the wrapped map's H_() value rather than through c, so a later
        // get of that key returns null.
        if(value == null)
            return a(this.b.a(key, this.b.H_()));
        return a(this.b.a(key, c(value)));
    }

    public Long a(Object key) {
        final long v = this.b.b(key);
        // A key whose stored value equals H_() reads as null, just like a missing key.
        return v == this.b.H_() ? null : a(v);
    }

    public void clear() {
        this.b.clear();
    }

    public Long b(Object key) {
        // Removes through i_ and applies the same H_()-to-null rule as get.
        final long v = this.b.i_(key);
        return v == this.b.H_() ? null : a(v);
    }

    public Set<Map.Entry<K, Long>> entrySet() {
        return new dx(this);
    }

    public boolean containsValue(Object value) {
        // Non-Long arguments, null included, give false without touching the map; a Long is
        // unboxed through c before the value search.
        return value instanceof Long && this.b.a(c(value));
    }

    public boolean containsKey(Object key) {
        return this.b.a(key);
    }

    public int size() {
        return this.b.size();
    }

    public boolean isEmpty() {
        return this.b.size() == 0;
    }

    public void putAll(Map m) {
        // Runs exactly m.size() times over m's entry iterator; each value is cast to Long, so a
        // non-Long value throws ClassCastException, while a null value goes down put's H_() path.
        int i = m.size();
        Iterator it = m.entrySet().iterator();
        while(i-- > 0) {
            Map.Entry ent = (Map.Entry) it.next();
            this.a((K) ent.getKey(), (Long) ent.getValue());
        }
    }

    protected Long a(final long v) {
        // Boxing goes through site$0, whose linked target has type (long)Long.
        return site$0(v);
    }

    protected long c(final Object v) {
        // The Long cast happens before the linked call, so a non-Long throws ClassCastException
        // first; a null passes the cast and reaches the site as null.
        return site$1((Long)v);
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {

        // VERSION
        in.readByte();

        // MAP
        this.b = ( gnu.trove.f.ac<K>) in.readObject();
    }

    public void writeExternal(ObjectOutput out)
        throws IOException {

        // Must come before the map, because readExternal consumes one byte before reading the
        // object.
        out.writeByte( 0 );

        // MAP
        out.writeObject( b );
    }

    //------------------------------------------------------------------------
    //the rest are overriden
    public Object remove(Object key) {
        // The untyped Map methods route to the typed forms, so remove, put and get share the same
        // null and H_() handling.
        return b(key);
    }

    public Object put(Object key, Object value) {
        // The value is cast to Long here, so a non-Long value throws ClassCastException before
        // reaching the map.
        return a((K) key, (Long) value);
    }

    public Object get(Object key) {
        return a(key);
    }

    // Decodes the encoded owner, name and descriptor and links them as a constant call site.
    private static final Object FO(MethodHandles.Lookup lookup, String name, MethodType t, String desc) {
        // Stays null unless a lookup below completes; null leads to BootstrapMethodError after the
        // single-pass loop.
        MethodHandle target = null;
        for (int trap = 0; trap < 1; ++trap) {
            try {
                int length;
                // The first eight chars of name build four 32-bit key words, two chars per word
                // with the later char in the upper half; a name shorter than eight chars throws
                // inside the try and ends as BootstrapMethodError.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                char[] desc2 = desc.toCharArray();
                length = desc2.length;
                for (int i = 0; i < length; ++i) {
                    // Each block of eight chars starts with 48 further mixing rounds over the four
                    // accumulators, cycling through the key words.
                    if (i % 8 == 0) {
                        for (int r = 0; r <= 47; ++r) {
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[r % 4] + r);
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[r % 4] + r);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[r % 4] + r);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[r % 4] + r);
                        }
                    }
                    // The char cast keeps the low 16 bits. Positions 0 and 4 use the upper half of
                    // h1, 1 and 5 the low half of h0, 2 and 6 the upper half of h3, and 3 and 7
                    // the low half of h2, so the second half of each block reuses the first half's
                    // values.
                    switch (i % 8) {
                        case 0: {
                            desc2[i] = (char)(desc2[i] ^ h1 >> 16);
                            break;
                        }
                        case 1: {
                            desc2[i] = (char)(desc2[i] ^ h0);
                            break;
                        }
                        case 2: {
                            desc2[i] = (char)(desc2[i] ^ h3 >> 16);
                            break;
                        }
                        case 3: {
                            desc2[i] = (char)(desc2[i] ^ h2);
                            break;
                        }
                        case 4: {
                            desc2[i] = (char)(desc2[i] ^ h1 >> 16);
                            break;
                        }
                        case 5: {
                            desc2[i] = (char)(desc2[i] ^ h0);
                            break;
                        }
                        case 6: {
                            desc2[i] = (char)(desc2[i] ^ h3 >> 16);
                            break;
                        }
                        case 7: {
                            desc2[i] = (char)(desc2[i] ^ h2);
                        }
                    }
                }
                // Char 1 is the class-name length, with the name starting at index 2. The char
                // after it gives the member-name length, then come the member name and the
                // descriptor. Example: with desc2[1] equal to 4, the class name is chars 2 to 5
                // and index 6 holds the member-name length; if that is 2, the name is chars 7 and
                // 8 and the descriptor starts at 9.
                Class<?> cls = Class.forName(new String(desc2, 2, desc2[1]));
                // One selector value leads to findStatic; every other value leads to findVirtual,
                // which adds the receiver as the leading parameter.
                switch (desc2[0]) {
                    case '\u00b8': {
                        final MethodType t0 = MethodType.fromMethodDescriptorString(
                                new String(desc2, 3 + desc2[1] + desc2[2 + desc2[1]], desc2.length - (3 + desc2[1] + desc2[2 + desc2[1]])),
                                dw.class.getClassLoader());
                        target = lookup.findStatic(cls, new String(desc2, 3 + desc2[1], desc2[2 + desc2[1]]), t0).asType(t);
                        break;
                    }
                    default: {
                        final MethodType t0 = MethodType.fromMethodDescriptorString(
                                new String(desc2, 3 + desc2[1] + desc2[2 + desc2[1]], desc2.length - (3 + desc2[1] + desc2[2 + desc2[1]])),
                                dw.class.getClassLoader());
                        // asType must reconcile the found handle with t; when no conversion exists
                        // it throws, and the catch below absorbs that.
                        target = lookup.findVirtual(cls, new String(desc2, 3 + desc2[1], desc2[2 + desc2[1]]), t0).asType(t);
                    }
                }
            }
            catch (Exception e) {
                // a failed lookup is reported below
            }
        }
        // Errors escape the Exception catch and propagate as they are; any other failure surfaces
        // here without a cause.
        if (target == null) {
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(target);
    }

    /**
     * Links cell 0 on first use and stores either the site or the LinkageError; later calls only
     * read the cell.
     */
    private static Long site$0(long arg) {
        Linkage$ o;
        if ((o = Linkage$.cells.get(0)) == null) {
            try {
                o = Linkage$.keep(0, Linkage$.site(dw.handle$0(), MethodHandles.lookup(), "", dw.type$1(), ""), null);
            }
            catch (LinkageError le) {
                o = Linkage$.keep(0, null, le);
            }
        }
        try {
            // The long parameter and the Long cast give exactly the (long)Long type that
            // invokeExact requires.
            return (Long)((CallSite)o.get()).getTarget().invokeExact(arg);
        }
        catch (Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    /**
     * Fills cell 1 with the static bootstrap of type$0's shape; reflective failures become
     * matching LinkageErrors that every later read rethrows.
     */
    private static MethodHandle handle$0() {
        Linkage$ o;
        if ((o = Linkage$.cells.get(1)) == null) {
            try {
                o = Linkage$.keep(1, MethodHandles.lookup().findStatic(dw.class, "", dw.type$0()), null);
            }
            catch (LinkageError le) {
                o = Linkage$.keep(1, null, le);
            }
            catch (ReflectiveOperationException e) {
                o = Linkage$.keep(1, null, Linkage$.failure(e));
            }
        }
        return (MethodHandle)o.get();
    }

    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        return MethodType.methodType(Long.class, new Class[]{Long.TYPE});
    }

    /**
     * Same lazy pattern on cell 2, linking an (Object)long unboxing target.
     */
    private static long site$1(Object arg) {
        Linkage$ o;
        if ((o = Linkage$.cells.get(2)) == null) {
            try {
                o = Linkage$.keep(2, Linkage$.site(dw.handle$0(), MethodHandles.lookup(), "", dw.type$2(), ""), null);
            }
            catch (LinkageError le) {
                o = Linkage$.keep(2, null, le);
            }
        }
        try {
            return (long)((CallSite)o.get()).getTarget().invokeExact(arg);
        }
        catch (Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(Long.TYPE, new Class[]{Object.class});
    }

    // Lazily linked call sites, one cell per site.
    private static final class Linkage$ {
        /**
         * Cell 0 holds the boxing site, cell 1 the bootstrap handle, and cell 2 the unboxing site.
         */
        static final AtomicReferenceArray<Linkage$> cells;
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int id, Object value, LinkageError error) {
            // compareAndSet lets only the first cell be stored; later or racing writers get that
            // stored cell back.
            cells.compareAndSet(id, null, new Linkage$(value, error));
            return cells.get(id);
        }

        Object get() {
            // A failed cell rethrows its stored error on every call instead of retrying the link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site;
                // The result must be a CallSite whose target type equals args[2]; any other
                // throwable is wrapped in BootstrapMethodError, while Errors pass through
                // unwrapped.
                if (!((site = bootstrap.invokeWithArguments(args)) instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)site).getTarget().type().equals(args[2])) {
                    return site;
                }
                throw new WrongMethodTypeException();
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // Requires at least two bootstrap parameters with Lookup first; the result then
                // passes through an identity handle for args[2]'s class, which converts it to that
                // type or fails.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError le;
            LinkageError le2;
            // A LinkageError cause is reused directly. Otherwise the last matching instanceof
            // check picks the error subclass, and the cause becomes the original cause when
            // present, or else the exception itself.
            if (e.getCause() instanceof LinkageError) {
                le2 = (LinkageError)e.getCause();
            } else {
                le2 = le = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    le2 = le = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    le2 = le = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    le2 = le = new NoSuchFieldError(e.getMessage());
                }
                le.initCause(e.getCause() == null ? e : e.getCause());
            }
            return le2;
        }

        /**
         * Throws its argument unchecked; the declared RuntimeException return type lets callers
         * write throw pass(e), although it never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }

        static {
            // Sized for the three lazily linked items above.
            cells = new AtomicReferenceArray(3);
        }
    }

}// dw

/*
 * Exposes the object held in field b, which is driven with primitive long keys and int values, as
 * a java.util.Map from Long keys to Integer values. Put, get and remove turn a null key into b.a()
 * and convert boxed arguments to primitives before calling b. When b answers with b.b(), they
 * return null. Boxing and unboxing go through four helpers whose static site methods link a call
 * site on first use. Each link result, or its failure, is cached in the shared Linkage$ cell
 * array. Serialization writes one marker byte and then b, and readExternal expects them in that
 * order.
 */
package gnu.trove.charshort;

import gnu.trove.a.LongIntEntrySet;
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

public class cJ
    extends AbstractMap
    implements Externalizable, Cloneable, Map
{
    static final long a = 1L;

    public gnu.trove.f.S b;

    /**
     * Leaves b null; Externalizable needs a public no-arg constructor, and readExternal then fills
     * b.
     */
    public cJ() {
        super();
    }

    /**
     * Stores the given reference itself, so this map and any other holder of h work on the same
     * object.
     */
    public cJ(gnu.trove.f.S h) {
        super();
        b = h;
    }

    public gnu.trove.f.S a() {
        return b;
    }

    // A null key or value stands for the wrapped map's a() or b() value.
    public Integer a(Long key, Integer value) {
        long k;
        if (key == null)
            k = b.a();
        else
            k =
              c(key);
        int v;
        if (value == null)
            v = b.b();
        else
            v =
              d(value);
        // A result equal to b.b() is reported as null; every other result is boxed through a(int).
        int retval = b.a(k, v);
        if (retval == b.b())
            return null;
        return a(retval);
    }

    /**
     * A non-null key that is not a Long yields null without consulting b, and a null key is looked
     * up as b.a().
     */
    public Integer a(Object key) {
        long k;
        if (key != null) {
            if (!(key instanceof Long))
                return null;
            k =
              c(key);
        } else
            k =
              b.a();
        int retval = b.b(k);
        if (retval == b.b())
            return null;
        return a(retval);
    }

    public void clear() {
        b.clear();
    }

    /**
     * Follows the same key handling as a(Object) but calls b.q_(k), and maps a result equal to
     * b.b() to null.
     */
    public Integer b(Object key) {
        long k;
        if (key != null) {
            if (!(key instanceof Long))
                return null;
            k =
              c(key);
        } else
            k =
              b.a();
        int retval = b.q_(k);
        if (retval == b.b())
            return null;
        return a(retval);
    }

    public Set<Map.Entry<Long, Integer>> entrySet() {
        // Builds a new LongIntEntrySet over this map on every call.
        return new LongIntEntrySet(this);
    }

    public boolean containsValue(Object val) {
        // Rejects null and any non-Integer before unboxing, so d never sees a wrong type.
        if (!(val instanceof Integer))
            return false;
        return b.a(d(val));
    }

    public boolean containsKey(Object key) {
        // A null key is tested as b.a(), the same key that put uses for a null key.
        if (key == null)
            return b.r_(b.a());
        if (!(key instanceof Long))
            return false;
        return b.r_(c(key));
    }

    public int size() {
        return b.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public void putAll(final Map t) {
        Iterator<Map.Entry<Long, Integer>> it = t.entrySet().iterator();
        int i = t.size();
        // Loops exactly t.size() times rather than asking the iterator, so t must report as many
        // entries as its iterator yields. Each key and value goes through a checked cast to Long
        // and Integer, so a foreign type throws ClassCastException before b is called.
        while (i-- > 0) {
            Map.Entry<Long, Integer> e = (Map.Entry<Long, Integer>)it.next();
            a(e.getKey(), e.getValue());
        }
    }

    /**
     * Key boxing goes through site$0, whose target is linked on the first call.
     */
    protected Long a(long k) {
        return site$0(k);
    }

    /**
     * Casts to Long first, so a non-Long argument fails with ClassCastException before the call
     * site runs.
     */
    protected long c(final Object o) {
        return site$1((Long)o);
    }

    protected Integer a(int v) {
        return site$2(v);
    }

    protected int d(final Object o) {
        // Casts to Integer first, so a non-Integer argument fails before the call site runs.
        return site$3((Integer)o);
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Reads and discards the marker byte that writeExternal writes before b, and the two reads
        // must keep this order.
        in.readByte();
        b = (gnu.trove.f.S)in.readObject();
    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // The leading byte is always 0 and is skipped unread on input.
        out.writeByte(0);
        out.writeObject(b);
    }

    public Object remove(Object key) {
        return (Object)b(key);
    }

    public Object put(Object key, Object value) {
        // Both casts let null through, and a(Long, Integer) then handles it; any other wrong type
        // throws ClassCastException.
        return (Object)a((Long)key, (Integer)value);
    }

    public Object get(Object key) {
        return (Object)a(key);
    }

    // Bootstrap for the call sites below: decodes the packed member reference and binds to it.
    private static Object oL(MethodHandles.Lookup lookup, String desc, MethodType rtype, String encoded) {
        try {
            // Packs the first eight chars of desc into four 32-bit words, low char first. A desc
            // shorter than eight chars throws, and the catch below turns that into a
            // BootstrapMethodError.
            char[] key = desc.toCharArray();
            int[] k = new int[4];
            k[0] = (key[1] << 16) | key[0];
            k[1] = (key[3] << 16) | key[2];
            k[2] = (key[5] << 16) | key[4];
            k[3] = (key[7] << 16) | key[6];
            char[] buffer = encoded.toCharArray();
            int length = buffer.length;
            // The four accumulators carry over from block to block, so each block's key depends on
            // all earlier rounds.
            int cktot = 0, cksum = 0, qktot = 0, qksum = 0;
            StringBuilder sb = new StringBuilder(length);
            for (int i1 = 0; i1 < length; i1++) {
                // At the start of every 8-char block, 48 rounds advance all four accumulators with
                // shifts, XOR and the key words, cycled by round index.
                if (i1 % 8 == 0) {
                    for (int i2 = 0; i2 <= 47; i2++) {
                        cktot += cksum + (((cksum << 6) ^ (cksum >> 8)) + (k[i2 % 4] + i2));
                        cksum += cktot + (((cktot << 6) ^ (cktot >> 8)) + (k[i2 % 4] + i2));
                        qktot += qksum + (((qksum << 6) ^ (qksum >> 8)) + (k[i2 % 4] + i2));
                        qksum += qktot + (((qktot << 6) ^ (qktot >> 8)) + (k[i2 % 4] + i2));
                    }
                }
                // Positions 0 and 4 use the high 16 bits of cksum, 1 and 5 the low bits of cktot,
                // 2 and 6 the high bits of qksum, and 3 and 7 the low bits of qktot. The char cast
                // drops the rest.
                switch (i1 % 8) {
                    case 0: sb.append((char)(buffer[i1] ^ (cksum >> 16))); break;
                    case 1: sb.append((char)(buffer[i1] ^ cktot)); break;
                    case 2: sb.append((char)(buffer[i1] ^ (qksum >> 16))); break;
                    case 3: sb.append((char)(buffer[i1] ^ qktot)); break;
                    case 4: sb.append((char)(buffer[i1] ^ (cksum >> 16))); break;
                    case 5: sb.append((char)(buffer[i1] ^ cktot)); break;
                    case 6: sb.append((char)(buffer[i1] ^ (qksum >> 16))); break;
                    case 7: sb.append((char)(buffer[i1] ^ qktot)); break;
                }
            }
            String content = sb.toString();
            // In the result, char 0 selects the lookup kind and char 1 holds the class name length
            // L, with the name at 2 to 1+L. Index 2+L holds the method name length N, the name
            // fills 3+L to 2+L+N, and the descriptor runs to the end. For example, L = 5 and N = 3
            // put the name at 8 to 10 and the descriptor from 11.
            Class<?> clazz = Class.forName(content.substring(2, 2 + content.charAt(1)));
            MethodHandle mh;
            // Only the selector in the case label resolves a static method; every other selector
            // resolves a virtual one, whose handle takes the receiver as its first argument.
            switch (content.charAt(0)) {
                case '¸':
                    mh = lookup.findStatic(clazz,
                            content.substring(3 + content.charAt(1), 3 + content.charAt(1) + content.charAt(2 + content.charAt(1))),
                            MethodType.fromMethodDescriptorString(
                                    content.substring(3 + content.charAt(1) + content.charAt(2 + content.charAt(1)), content.length()),
                                    cJ.class.getClassLoader()));
                    break;
                default:
                    mh = lookup.findVirtual(clazz,
                            content.substring(3 + content.charAt(1), 3 + content.charAt(1) + content.charAt(2 + content.charAt(1))),
                            MethodType.fromMethodDescriptorString(
                                    content.substring(3 + content.charAt(1) + content.charAt(2 + content.charAt(1)), content.length()),
                                    cJ.class.getClassLoader()));
                    break;
            }
            // Adapts the handle to the requested type; if the types can't be converted it throws,
            // which ends as a BootstrapMethodError.
            mh = mh.asType(rtype);
            return new ConstantCallSite(mh);
        } catch (Exception e) {
            // Every failure, including a bad class or member lookup, surfaces as a
            // BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }
    }

    /**
     * Links cell 0 on first use with the (long)Long type; if two threads race, keep makes both use
     * the first stored result.
     */
    private static Long site$0(long key) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // through get() without retrying.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs an exact type match, which Linkage$.site has already checked
            // against type$1 when linking.
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all four sites: a static method of cJ with the
     * type$0 signature. Reflective failures become linkage errors through failure() and are cached
     * as well.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(cJ.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Bootstrap signature: lookup, name, requested MethodType, and one extra String.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType type$1() {
        return MethodType.methodType(Long.class, long.class);
    }

    /**
     * Follows the same pattern as site$0, with cell 2 and the (Object)long type.
     */
    private static long site$1(final Object o) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(o);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(long.class, Object.class);
    }

    /**
     * Follows the same pattern as site$0, with cell 3 and the (int)Integer type.
     */
    private static Integer site$2(int value) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType(Integer.class, int.class);
    }

    /**
     * Follows the same pattern as site$0, with cell 4 and the (Object)int type.
     */
    private static int site$3(final Object o) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(o);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType(int.class, Object.class);
    }

    /**
     * Holds one cached linkage outcome per cell: either a value or the error the link failed with.
     */
    private static final class Linkage$ {
        /**
         * Cells: 0 = key boxing site, 1 = bootstrap handle, 2 = key unboxing site,
         * 3 = value boxing site, 4 = value unboxing site.
         */
        static final AtomicReferenceArray<Linkage$> cells =
          new AtomicReferenceArray<Linkage$>(5);
        // linked call site or method handle.
        final Object value;
        // non-null on error.
        final LinkageError error;

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet fills only an empty cell, so the first result stored for a cell is the
            // one every caller sees from then on.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap arguments are lookup, name, type and extra, so args[2] must be the
         * requested MethodType.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Refuses a call site whose target type differs from the requested one, so the
                // invokeExact calls in the site methods can't fail later on a type mismatch.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        // Turns a reflective lookup failure into the matching linkage error.
        static LinkageError failure(final ReflectiveOperationException roe) {
            // Returns a LinkageError cause as is. Otherwise the matching subtype replaces the
            // default IncompatibleClassChangeError; for example, a NoSuchMethodException yields a
            // NoSuchMethodError.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError completedError = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                completedError = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                completedError = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                completedError = new NoSuchFieldError(roe.getMessage());
            }
            // The cause is the original cause when there is one, else the reflective exception
            // itself, so the lookup details stay in the chain.
            completedError.initCause(roe.getCause() == null ? roe : roe.getCause());
            return completedError;
        }

        // Rethrows any throwable without wrapping it.
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The cast to T is erased at runtime, so even a checked throwable leaves unchanged.
            // The RuntimeException return type lets callers write throw pass(t), which ends the
            // path for the compiler.
            throw (T) t;
        }
    }
}

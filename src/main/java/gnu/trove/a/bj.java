/*
 * Adapts a gnu.trove.f.A held in field b to the java.util.Map API with Float keys and Double
 * values. put, get, remove, containsKey and containsValue unbox their arguments, call b, and box
 * the primitive results. Null keys are sent as b.a(), and results equal to b.b() come back as
 * null. Boxing and unboxing go through four private static site methods; each links a call site on
 * first use, caches the outcome in Linkage$.cells and then invokes its target. Linking decodes a
 * packed target description in ij and looks up a static or virtual method from it.
 */
package gnu.trove.a;

import gnu.trove.charshort.FloatDoubleEntrySet;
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

public class bj extends AbstractMap implements Externalizable, Cloneable, Map {
    static final long a = 1L;
    /**
     * Every map operation delegates to this object. It is null after the no-arg constructor until
     * readExternal sets it, so map calls made before then throw NullPointerException.
     */
    public gnu.trove.f.A b;

    /**
     * Externalizable deserialization creates instances through this public no-arg constructor
     * before it calls readExternal.
     */
    public bj() {
    }

    public bj(gnu.trove.f.A gvm) {
        b = gvm;
    }

    public gnu.trove.f.A a() {
        return b;
    }

    /**
     * Backs put. A null key becomes b.a() and a null value becomes b.b() before b.a(k, v) is
     * called. The primitive result is boxed unless it equals b.b(), in which case null is
     * returned, so a previous value equal to b.b() looks the same as no previous value.
     */
    public Double a(Float key, Double value) {
        Double result = null;
        float rawKey;
        // The labelled block lets the null case break out before the unboxing call, so c is never
        // handed null.
        per_result:
        {
            if (key == null) {
                rawKey = b.a();
                break per_result;
            }
            rawKey = c(key);
        }
        float k = rawKey;
        double rawValue;
        per_result:
        {
            if (value == null) {
                rawValue = b.b();
                break per_result;
            }
            rawValue = d(value);
        }
        double v = rawValue;
        double retval = b.a(k, v);
        if (retval == b.b()) {
            result = null;
        } else {
            result = a(retval);
        }
        return result;
    }

    /**
     * Backs get. A key of any type other than Float returns null without touching b, and a null
     * key is looked up as b.a(). The value from b.b(k) is boxed unless it equals b.b().
     */
    public Double a(Object key) {
        Double result = null;
        float rawKey;
        per_result:
        {
            if (key != null) {
                if (!(key instanceof Float)) {
                    result = null;
                    return result;
                }
                rawKey = c(key);
            } else {
                rawKey = b.a();
            }
        }
        float k = rawKey;
        double retval = b.b(k);
        if (retval == b.b()) {
            result = null;
        } else {
            result = a(retval);
        }
        return result;
    }

    @Override
    public void clear() {
        b.clear();
    }

    /**
     * Backs remove, with the same key handling as the get path but calling b.i_. For example,
     * remove("x") returns null at once and leaves b unchanged.
     */
    public Double b(Object key) {
        Double result = null;
        float rawKey;
        per_result:
        {
            if (key != null) {
                if (!(key instanceof Float)) {
                    result = null;
                    return result;
                }
                rawKey = c(key);
            } else {
                rawKey = b.a();
            }
        }
        double retval = b.i_(rawKey);
        if (retval == b.b()) {
            result = null;
        } else {
            result = a(retval);
        }
        return result;
    }

    @Override
    public Set<Entry<Float, Double>> entrySet() {
        return new FloatDoubleEntrySet(this);
    }

    /**
     * Only Double values are unboxed and checked through b.a(double). Null or any other type gives
     * false without calling b.
     */
    @Override
    public boolean containsValue(Object val) {
        return val instanceof Double && b.a(d(val));
    }

    @Override
    public boolean containsKey(Object key) {
        // A null key is checked as b.a(), so containsKey(null) can be true. Keys that are not
        // Float give false.
        return key == null ? b.j_(b.a()) : key instanceof Float && b.j_(c(key));
    }

    @Override
    public int size() {
        return b.size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Copies by counting down map.size() instead of testing hasNext, so the source must keep its
     * size during the copy. Each entry goes through the put path, so null keys and values are
     * converted the same way as there.
     */
    @Override
    public void putAll(Map map) {
        Iterator<Entry<Float, Double>> iter = map.entrySet().iterator();
        int size = map.size();
        while (size-- > 0) {
            Entry<Float, Double> entry = iter.next();
            a(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The four helpers box and unbox through linked call sites. c and d cast first, so an argument
     * of the wrong type fails with ClassCastException before any linking happens.
     */
    protected Float a(float key) {
        return site$0(key);
    }

    protected float c(Object key) {
        return site$1((Float) key);
    }

    protected Double a(double value) {
        return site$2(value);
    }

    protected double d(Object value) {
        return site$3(((Double) value));
    }

    /**
     * Reads in the same order that writeExternal writes: one version byte, which is ignored, and
     * then the wrapped map.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // implementation version, not used
        in.readByte();

        // the map
        b = (gnu.trove.f.A) in.readObject();
    }

    /**
     * Version byte 0 goes first so that readExternal can skip it before reading the map.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // implementation version
        out.writeByte(0);

        // the map
        out.writeObject(b);
    }

    /**
     * These Map API entry points cast and delegate to the typed helpers above. put throws
     * ClassCastException for a key that is not Float or a value that is not Double, while get and
     * remove return null for such keys.
     */
    @Override
    public Object remove(Object object) {
        return b(object);
    }

    @Override
    public Object put(Object key, Object value) {
        return a((Float)key, (Double)value);
    }

    @Override
    public Object get(Object key) {
        return a(key);
    }


    // Decodes the packed target description and links a call site to that method.
    private static Object ij(MethodHandles.Lookup caller, String kind, MethodType type,
            String message) {
        {
            // sealed is set at the start of the first pass, so the body runs once. Any exception
            // is kept in ce, the loop ends, and control falls through to BootstrapMethodError.
            Throwable ce = null;
            boolean sealed = false;
            while (!sealed) {
                try {
                    MethodHandle mho = null;
                    sealed = true;
                    int mixA = 0;
                    int mixB = 0;
                    int mixC = 0;
                    int mixD = 0;
                    // The key is built from the first eight characters of kind, two per int, with
                    // the higher-indexed character in the upper 16 bits. For example, characters
                    // 0x0041 then 0x0042 give 0x00420041. A kind shorter than eight characters
                    // makes the array access throw, and linking fails.
                    int key[] = new int[4];
                    char bytes[] = kind.toCharArray();
                    key[0] = bytes[1] << 16 | bytes[0];
                    key[1] = bytes[3] << 16 | bytes[2];
                    key[2] = bytes[5] << 16 | bytes[4];
                    key[3] = bytes[7] << 16 | bytes[6];
                    char chars[] = message.toCharArray();
                    int i = 0;
                    final int sz = chars.length;
                    final int brk = 8;
                    // Each character of message is XORed in place with a 16-bit slice of the four
                    // mixing words, so after the loop chars holds the decoded description.
                    while (i < sz) {
                        // the mixing state is advanced once per block of eight characters
                        if (i % brk == 0) {
                            // Each block runs 48 rounds, cycling through key[0..3] and adding the
                            // round number. The four words carry over between blocks and never
                            // depend on the text, so the slices used depend only on the block's
                            // position.
                            for (int k = 0; k <= 47; k++) {
                                mixB += mixA + ((mixA << 6) ^ (mixA >> 8)) + (key[k % 4] + k);
                                mixA += mixB + ((mixB << 6) ^ (mixB >> 8)) + (key[k % 4] + k);
                                mixD += mixC + ((mixC << 6) ^ (mixC >> 8)) + (key[k % 4] + k);
                                mixC += mixD + ((mixD << 6) ^ (mixD >> 8)) + (key[k % 4] + k);
                            }
                        }
                        // Positions 0 and 4 take the upper half of mixA, and 2 and 6 the upper
                        // half of mixC. Positions 1, 5, 3 and 7 take the lower 16 bits of mixB or
                        // mixD through the char cast.
                        switch (i % brk) {
                            case 0:
                                chars[i] = (char) (chars[i] ^ (mixA >> 16));
                                break;
                            case 1:
                                chars[i] = (char) (chars[i] ^ mixB);
                                break;
                            case 2:
                                chars[i] = (char) (chars[i] ^ (mixC >> 16));
                                break;
                            case 3:
                                chars[i] = (char) (chars[i] ^ mixD);
                                break;
                            case 4:
                                chars[i] = (char) (chars[i] ^ (mixA >> 16));
                                break;
                            case 5:
                                chars[i] = (char) (chars[i] ^ mixB);
                                break;
                            case 6:
                                chars[i] = (char) (chars[i] ^ (mixC >> 16));
                                break;
                            case 7:
                                chars[i] = (char) (chars[i] ^ mixD);
                                break;
                        }
                        i++;
                    }
                    // In the decoded text chars[1] is the class-name length and the name starts at
                    // index 2. For example, chars[1] = 5 puts the name at 2 to 6; chars[7] then
                    // gives the method-name length, say 3, placing it at 8 to 10, and the method
                    // descriptor runs from 11 to the end.
                    Class clode;
                    {
                        char chars1[] = chars;
                        clode = Class
                                .forName(new String(chars, 2, chars1[1]));
                    }
                    // chars[0] picks the lookup: 184 resolves a static method and any other value
                    // a virtual one. Both branches use the same name and descriptor layout, and
                    // the descriptor is parsed with bj's class loader.
                    switch (chars[0]) {
                        case (char) 184:
                            mho = caller
                                    .findStatic(clode,
                                            new String(chars,
                                                    (int) (chars[1] + 3),
                                                    (int) chars[(int) (chars[1]
                                                            + 2)]),
                                            MethodType
                                                    .fromMethodDescriptorString(
                                                            new String(chars,
                                                                    (int) (chars[1]
                                                                            + chars[(int) (chars[1]
                                                                                    + 2)]
                                                                            + 3),
                                                                    (int) (chars.length
                                                                            - (chars[1]
                                                                                    + chars[(int) (chars[1]
                                                                                            + 2)]
                                                                                    + 3))),
                                                            bj.class.getClassLoader()));
                            break;
                        default:
                            mho = caller
                                    .findVirtual(clode,
                                            new String(chars,
                                                    (int) (chars[1] + 3),
                                                    (int) chars[(int) (chars[1]
                                                            + 2)]),
                                            MethodType
                                                    .fromMethodDescriptorString(
                                                            new String(chars,
                                                                    (int) (chars[1]
                                                                            + chars[(int) (chars[1]
                                                                                    + 2)]
                                                                            + 3),
                                                                    (int) (chars.length
                                                                            - (chars[1]
                                                                                    + chars[(int) (chars[1]
                                                                                            + 2)]
                                                                                    + 3))),
                                                            bj.class.getClassLoader()));
                            break;
                    }
                    // asType adapts the found handle to the requested call-site type, and the
                    // ConstantCallSite keeps that target fixed.
                    return new ConstantCallSite(mho.asType(type));
                } catch (Exception ex) {
                    ce = ex;
                }
            }
            throw new BootstrapMethodError();
        }
    }

    /**
     * Boxes a float through the call site cached in cell 0, linking it on first use. A
     * LinkageError from linking is cached too, so later calls rethrow it instead of retrying.
     * Throwables from the target are rethrown unchanged through pass.
     */
    private static Float site$0(float x) {
        {
            Linkage$ link = null;
            if ((link = Linkage$.cells.get(0)) == null) {
                try {
                    link = Linkage$
                            .keep(0,
                                    Linkage$
                                            .site(handle$0(),
                                                    MethodHandles.lookup(), "",
                                                    type$1(), ""),
                                    null);
                } catch (LinkageError e) {
                    link = Linkage$.keep(0, null, e);
                }
            }
            try {
                return (Float) ((CallSite) link.get()).getTarget().invokeExact(x);
            } catch (Throwable th) {
                throw Linkage$.pass(th);
            }
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all four sites: a static method of bj with the
     * type from type$0. A reflective failure is turned into the matching LinkageError before it is
     * cached.
     */
    private static MethodHandle handle$0() {
        {
            Linkage$ link = null;
            if ((link = Linkage$.cells.get(1)) == null) {
                try {
                    link = Linkage$.keep(1, MethodHandles.lookup()
                            .findStatic(bj.class, "", type$0()),
                            null);
                } catch (ReflectiveOperationException e) {
                    link = Linkage$.keep(1, null,
                            Linkage$.failure(e));
                } catch (LinkageError e) {
                    link = Linkage$.keep(1, null, e);
                }
            }
            return (MethodHandle) link.get();
        }
    }

    /**
     * Matches ij's parameter list: lookup, name, call-site type and an extra string, returning
     * Object.
     */
    private static MethodType type$0() {
        {
            Class<?> params[] = new Class[4];
            params[0] = MethodHandles.Lookup.class;
            params[1] = String.class;
            params[2] = MethodType.class;
            params[3] = String.class;
            return MethodType.methodType(Object.class, params);
        }
    }

    /**
     * Call-site type for boxing a float. Linkage$.site requires the linked target to have exactly
     * this type.
     */
    private static MethodType type$1() {
        {
            Class<?> params[] = new Class[1];
            params[0] = float.class;
            return MethodType.methodType(Float.class, params);
        }
    }


    /**
     * Same pattern as site$0, using cell 2 and unboxing an Object to float.
     */
    private static float site$1(Object x) {
        {
            Linkage$ link = null;
            if ((link = Linkage$.cells.get(2)) == null) {
                try {
                    link = Linkage$
                            .keep(2,
                                    Linkage$
                                            .site(handle$0(),
                                                    MethodHandles.lookup(), "",
                                                    type$2(), ""),
                                    null);
                } catch (LinkageError e) {
                    link = Linkage$.keep(2, null, e);
                }
            }
            try {
                return (float) ((CallSite) link.get()).getTarget().invokeExact(x);
            } catch (Throwable th) {
                throw Linkage$.pass(th);
            }
        }
    }

    private static MethodType type$2() {
        {
            Class<?> params[] = new Class[1];
            params[0] = Object.class;
            return MethodType.methodType(float.class, params);
        }
    }


    /**
     * Same pattern as site$0, using cell 3 and boxing a double.
     */
    private static Double site$2(double x) {
        {
            Linkage$ link = null;
            if ((link = Linkage$.cells.get(3)) == null) {
                try {
                    link = Linkage$
                            .keep(3,
                                    Linkage$
                                            .site(handle$0(),
                                                    MethodHandles.lookup(), "",
                                                    type$3(), ""),
                                    null);
                } catch (LinkageError e) {
                    link = Linkage$.keep(3, null, e);
                }
            }
            try {
                return (Double) ((CallSite) link.get()).getTarget().invokeExact(x);
            } catch (Throwable th) {
                throw Linkage$.pass(th);
            }
        }
    }

    private static MethodType type$3() {
        {
            Class<?> params[] = new Class[1];
            params[0] = double.class;
            return MethodType.methodType(Double.class, params);
        }
    }


    /**
     * Same pattern as site$0, using cell 4 and unboxing an Object to double.
     */
    private static double site$3(Object x) {
        {
            Linkage$ link = null;
            if ((link = Linkage$.cells.get(4)) == null) {
                try {
                    link = Linkage$
                            .keep(4,
                                    Linkage$
                                            .site(handle$0(),
                                                    MethodHandles.lookup(), "",
                                                    type$4(), ""),
                                    null);
                } catch (LinkageError e) {
                    link = Linkage$.keep(4, null, e);
                }
            }
            try {
                return (double) ((CallSite) link.get()).getTarget()
                        .invokeExact(x);
            } catch (Throwable th) {
                throw Linkage$.pass(th);
            }
        }
    }

    private static MethodType type$4() {
        {
            Class<?> params[] = new Class[1];
            params[0] = Object.class;
            return MethodType.methodType(double.class, params);
        }
    }

    /**
     * Each slot of cells holds one linking outcome, either a value or the error raised while
     * linking. Slots 0, 2, 3 and 4 hold call sites, and slot 1 holds the bootstrap handle.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(
                5);

        final Object value;

        final LinkageError error;

        Linkage$(Object o, LinkageError le) {
            value = o;
            error = le;
        }

        /**
         * compareAndSet only fills an empty slot. When threads race, the first stored outcome
         * wins, and every caller gets back that stored one, not necessarily its own.
         */
        static Linkage$ keep(int indy, Object o, LinkageError le) {
            cells.compareAndSet(indy, null, new Linkage$(o, le));
            return cells.get(indy);
        }

        /**
         * Rethrows the cached link error on every call, so a site that failed to link keeps
         * failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are lookup, name, type and extra string, so args[2] is the expected MethodType. The
         * result must be a CallSite whose target has exactly that type. Errors pass through
         * unchanged; other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle mh, Object... args) {
            {
                try {
                    Object cs = mh.invokeWithArguments(args);
                    if (!(cs instanceof CallSite)) {
                        throw new ClassCastException();
                    }
                    if (!(((CallSite) cs).getTarget().type().equals((args[2])))) {
                        throw new WrongMethodTypeException();
                    }
                    return cs;
                } catch (Error err) {
                    throw err;
                } catch (Throwable th) {
                    throw new BootstrapMethodError(th);
                }
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first. It runs the handle
         * and passes the result through identity for the class in args[2], which casts it to that
         * class; a failed cast ends in BootstrapMethodError.
         */
        static Object constant(MethodHandle mh, Object... args) {
            {
                try {
                    if ((mh.type()).parameterCount() < 2
                            || (mh.type())
                                    .parameterType(0) != MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                    }
                    return MethodHandles
                            .identity((Class<?>) args[2])
                            .invoke(mh.invokeWithArguments(args));
                } catch (Error err) {
                    throw err;
                } catch (Throwable th) {
                    throw new BootstrapMethodError(th);
                }
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts and
         * anything else to IncompatibleClassChangeError, with the original cause, or the exception
         * itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError)
                return (LinkageError) err.getCause();
            LinkageError link = new IncompatibleClassChangeError(
                    err.getMessage());
            if (err instanceof IllegalAccessException)
                link = new IllegalAccessError(err.getMessage());
            if (err instanceof NoSuchMethodException)
                link = new NoSuchMethodError(err.getMessage());
            if (err instanceof NoSuchFieldException)
                link = new NoSuchFieldError(err.getMessage());
            link.initCause(err.getCause() != null ? err.getCause() : err);
            return link;
        }

        /**
         * Throws th unchanged, checked or not, through the cast to an inferred type variable. It
         * never returns; the RuntimeException return type lets callers write throw pass(th), so
         * the compiler sees the path end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }

    }

}

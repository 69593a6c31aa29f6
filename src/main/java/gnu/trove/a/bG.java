/*
 * Adapts the object in field b, whose methods take float keys and short values, to a java.util.Map
 * of Float to Short. Each Map call unboxes its arguments, calls b, and boxes the result. A null
 * key or value is replaced by b.a() or b.b(), and a result equal to b.b() comes back as null.
 * Boxing and unboxing go through four call sites that a static bootstrap links lazily; they are
 * cached in a shared cell table, with link failures cached and rethrown.
 */
package gnu.trove.a;

import gnu.trove.f.F;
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

public class bG
    extends AbstractMap
    implements Externalizable, Cloneable, Map {

	static final long a = 1L;

    /**
     * Externalizable needs a public no-arg constructor. b stays null here until readExternal sets
     * it, so the map must be read in before use.
     */
    public bG() {
    }

    public bG(F map) {
        // The given object is stored as is, so changes through either reference are seen by both.
        this.b = map;
    }

    public F a() {
        return b;
    }

    /**
     * The previous value comes from b.a(k, v). A previous value equal to b.b() is reported as
     * null, the same as no previous value. For example, put(null, null) stores b.b() under b.a().
     */
    public Short a(Float key, Short value) {
        float k = key == null ? b.a() : c(key);
        short v = value == null ? b.b() : d(value);
        short r = b.a(k, v);
        if (r == b.b())
            return null;
        return a(r);
    }

    /**
     * Lookup behind get. A key that is not a Float yields null without touching b, and a result
     * equal to b.b() is returned as null.
     */
    public Short a(Object key) {
        float k;
        if (key == null)
            k = b.a();
        else if (key instanceof Float)
            k = c(key);
        else
            return null;
        short r = b.b(k);
        if (r == b.b())
            return null;
        return a(r);
    }

    public void clear() {
        b.clear();
    }

    /**
     * Removal behind remove, with the same key handling as a(Object) but calling b.z_.
     */
    public Short b(Object key) {
        float k;
        if (key == null)
            k = b.a();
        else if (key instanceof Float)
            k = c(key);
        else
            return null;
        short r = b.z_(k);
        if (r == b.b())
            return null;
        return a(r);
    }

    public Set<java.util.Map.Entry<Float,Short>> entrySet() {
        return new bH(this);
    }

    public boolean containsValue(Object value) {
        // A null or non-Short value is reported absent without calling b.
        return (value instanceof Short) && b.a(d(value));
    }

    public boolean containsKey(Object key) {
        // A null key is checked as b.a(), matching where put stores null keys.
        if (key == null)
            return b.A_(b.a());
        return (key instanceof Float) && b.A_(c(key));
    }

    public int size() {
        return b.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public void putAll(Map source) {
        Iterator<? extends Map.Entry<? extends Float,? extends Short>> i = source.entrySet().iterator();
        // This loop runs exactly source.size() times instead of calling hasNext, so the source's
        // size and iterator must agree. Passing each entry to a(Float, Short) casts it, so a
        // non-Float key or a non-Short value throws ClassCastException.
        for (int n = source.size(); n-- > 0;) {
            Map.Entry<? extends Float,? extends Short> e = i.next();
            a(e.getKey(), e.getValue());
        }
    }

    /**
     * The four conversions go through separate sites: float to Float in cell 0, Object to float in
     * cell 2, short to Short in cell 3, and Object to short in cell 4.
     */
    protected Float a(float x) {
        return site$0(x);
    }

    protected float c(Object x) {
        return site$1(x);
    }

    protected Short a(short x) {
        return site$2(x);
    }

    protected short d(Object x) {
        return site$3(x);
    }

    public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
        // Reads in the order writeExternal wrote: a leading byte that is discarded, then the
        // object for b. The cast fails if the stream holds another type.
        in.readByte();
        b = (F) in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // The zero byte comes first so that the single readByte in readExternal lines up with it.
        out.writeByte(0);
        out.writeObject(b);
    }

    public Object remove(Object key) {
        return b(key);
    }

    public Object put(Object key, Object value) {
        // The casts throw ClassCastException for a non-Float key or non-Short value before b is
        // touched. null passes both casts and takes the null path.
        return a(((Float)key), ((Short)value));
    }

    public Object get(Object key) {
        return a(key);
    }

    private static java.lang.Float site$0(float value) {
        Linkage$ cell;
        
        cell = Linkage$.cells.get(0);
        // On first use, cell 0 is linked with the bootstrap from cell 1 and the float-to-Float
        // type. A LinkageError is cached so later calls rethrow it rather than relinking.
        if (cell == null)
            try {
                cell = Linkage$.keep(0,
                                          Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                                                             ""),
                                          null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(0, null, error);
            }
        try {
            return (Float) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable e) {
            // The target's own exception is rethrown as it is, unwrapped.
            throw Linkage$.<RuntimeException> pass(e);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 holds this class's static bootstrap, shared by all four sites. A reflective
        // failure is mapped to a LinkageError and cached.
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null)
            try {
                cell = Linkage$.keep(1,
                                          MethodHandles.lookup().findStatic(bG.class, "", type$0()),
                                          null);
            } catch (ReflectiveOperationException e) {
                cell = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError error) {
                cell = Linkage$.keep(1, null, error);
            }
        return (MethodHandle) cell.get();
    }
    
    private static MethodType type$0() {
        Class<?>[] types = new Class[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            String.class,
        };
        return MethodType.methodType(Object.class, types);
    }
    
    private static MethodType type$1() {
        Class<?>[] types = new Class[] {
            float.class,
        };
        return MethodType.methodType(Float.class, types);
    }

    private static float site$1(Object value) {
        Linkage$ cell;
        
        cell = Linkage$.cells.get(2);
        // Same pattern in cell 2 for an Object-to-float target. The (float) cast makes invokeExact
        // match type$2() exactly.
        if (cell == null)
            try {
                cell = Linkage$.keep(2,
                                          Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                                                             ""),
                                          null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(2, null, error);
            }
        try {
            return (float) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException> pass(e);
        }
    }
    
    private static MethodType type$2() {
        Class<?>[] types = new Class[] {
            Object.class,
        };
        return MethodType.methodType(float.class, types);
    }

    private static java.lang.Short site$2(short value) {
        Linkage$ cell;
        
        cell = Linkage$.cells.get(3);
        // Cell 3 is linked with the short-to-Short type.
        if (cell == null)
            try {
                cell = Linkage$.keep(3,
                                          Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                                                             ""),
                                          null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(3, null, error);
            }
        try {
            return (Short) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException> pass(e);
        }
    }
    
    private static MethodType type$3() {
        Class<?>[] types = new Class[] {
            short.class,
        };
        return MethodType.methodType(Short.class, types);
    }

    private static short site$3(Object value) {
        Linkage$ cell;
        
        cell = Linkage$.cells.get(4);
        // Cell 4 is linked with the Object-to-short type. The (short) cast must match type$4().
        if (cell == null)
            try {
                cell = Linkage$.keep(4,
                                          Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                                                             ""),
                                          null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(4, null, error);
            }
        try {
            return (short) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException> pass(e);
        }
    }
    
    private static MethodType type$4() {
        Class<?>[] types = new Class[] {
            Object.class,
        };
        return MethodType.methodType(short.class, types);
    }

    private static final class Linkage$ {
        /**
         * Slots 0, 2, 3 and 4 hold the call sites, and slot 1 holds the bootstrap handle they
         * share.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(5);
    
        final Object        value;
        final LinkageError  error;
    
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
    
        static Linkage$ keep(int index, Object value, LinkageError error) {
            // Only an empty slot is filled, so racing threads all end up returning the first
            // stored cell.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }
    
        Object get() {
            // A stored error is rethrown every time, never retried.
            if (error != null)
                throw error;
            return value;
        }
        
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                // args[2] is the requested MethodType, and a site whose target type differs is
                // refused.
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                // Errors propagate unwrapped, and any other Throwable becomes a
                // BootstrapMethodError.
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is reused as is. Otherwise the exception kind picks the error
            // type, with IncompatibleClassChangeError as the fallback.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // T is inferred as RuntimeException, so a checked exception leaves undeclared.
            throw (T) error;
        }
    }

    // Decodes the target's owner, name and descriptor and binds it to a constant call site.
    private static Object GQ(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        // A short key or malformed data raises some exception that ends here as a
        // BootstrapMethodError without a cause.
        try {
            int v0=0, v1=0, v2=0, v3=0;
            int[] k = new int[4];
            char[] digest = key.toCharArray();
            // Four key ints are built from char pairs, with the higher index shifted into the top
            // 16 bits.
            k[0] = digest[1]<<16 ^ digest[0];
            k[1] = digest[3]<<16 ^ digest[2];
            k[2] = digest[5]<<16 ^ digest[4];
            k[3] = digest[7]<<16 ^ digest[6];
            char[] data = encoded.toCharArray();
            for (int i = 0, j = data.length; i < j; i++) {
                // The state words are re-stirred for 48 rounds at the start of each eight-char
                // block and carry across blocks.
                if (i%8 == 0) {
                    for (int r=0;r<=47;r++) {
                        v0 += v1 + ((v1 <<  6) ^ (v1 >> 8)) + (k[r%4]+r);
                        v1 += v0 + ((v0 <<  6) ^ (v0 >> 8)) + (k[r%4]+r);
                        v2 += v3 + ((v3 <<  6) ^ (v3 >> 8)) + (k[r%4]+r);
                        v3 += v2 + ((v2 <<  6) ^ (v2 >> 8)) + (k[r%4]+r);
                    }
                }
                // Each char is XORed with a 16-bit half of one state word, and the pattern repeats
                // after four positions.
                switch (i % 8) {
                    case 0:
                        data[i] = (char)(data[i] ^ (v1 >> 16));
                        break;
                    case 1:
                        data[i] = (char)(data[i] ^ v0);
                        break;
                    case 2:
                        data[i] = (char)(data[i] ^ (v3 >> 16));
                        break;
                    case 3:
                        data[i] = (char)(data[i] ^ v2);
                        break;
                    case 4:
                        data[i] = (char)(data[i] ^ (v1 >> 16));
                        break;
                    case 5:
                        data[i] = (char)(data[i] ^ v0);
                        break;
                    case 6:
                        data[i] = (char)(data[i] ^ (v3 >> 16));
                        break;
                    case 7:
                        data[i] = (char)(data[i] ^ v2);
                        break;
                }
            }
            // The owner name length is at index 1, the member name length follows the owner, and
            // the descriptor takes what remains. For example, with lengths 4 and 2, the owner is
            // at indices 2 to 5, the member name is at 7 to 8, and the descriptor starts at 9.
            Class<?> owner = Class.forName(new String(data, 2, (int) data[1]));
            MethodHandle handle;
            // The value 184 means findStatic, and anything else means findVirtual.
            switch (data[0]) {
                case 184:
                    handle = lookup.findStatic(owner,
                                             new String(data, (int) data[1] + 3, (int) data[(int) data[1] + 2]),
                                             MethodType.fromMethodDescriptorString(new String(data, (int) data[1] + (int) data[(int) data[1] + 2] + 3, data.length - ((int) data[1] + (int) data[(int) data[1] + 2] + 3)), bG.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(owner,
                                              new String(data, (int) data[1] + 3, (int) data[(int) data[1] + 2]),
                                              MethodType.fromMethodDescriptorString(new String(data, (int) data[1] + (int) data[(int) data[1] + 2] + 3, data.length - ((int) data[1] + (int) data[(int) data[1] + 2] + 3)), bG.class.getClassLoader()));
                    break;
            }
            // The handle is adapted to the requested type, and the constant site fixes it as the
            // target.
            return new ConstantCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }
  
    /**
     * Not final because readExternal replaces it.
     */
    protected F b;
}

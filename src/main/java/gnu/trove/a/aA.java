/*
 * Adapts a primitive double-to-double store, held in field b, to the java.util.Map interface over
 * boxed Double keys and values. Each Map call converts its arguments, forwards them to b, and
 * turns any result equal to b.b() into null. Conversions between double and Double go through four
 * private call sites that resolve on first use; each resolved site, or the LinkageError met while
 * resolving it, is kept once in a shared slot array and reused by later calls. Serialized form is
 * one leading byte followed by b, and b must be set by a constructor or by readExternal before
 * other methods run.
 */
package gnu.trove.a;

import gnu.trove.f.s;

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

public class aA extends AbstractMap
    implements Externalizable, Cloneable, Map
{

    /**
     * Public no-argument constructor, as Externalizable deserialization requires; b stays null
     * until readExternal fills it.
     */
    public aA()
    {
    }

    public aA(s map)
    {
        // The given store is kept by reference, so changes made through either this map or the
        // caller's reference are seen by both.
        this.b = map;
    }

    public s a()
    {
        return b;
    }

    /**
     * A null key becomes b.a() and a null value becomes b.b() before storing. The double returned
     * by b.a(k, v) is reported as null when it equals b.b(), and is otherwise boxed through
     * b(double).
     */
    public Double a(Double key, Double value)
    {
        double v;
        double k;
        if (key == null)
            k = b.a();
        else
            k = c(key);
        if (value == null)
            v = b.b();
        else
            v = d(value);
        v = b.a(k, v);
        if (v == b.b())
            return null;
        else
            return b(v);
    }

    /**
     * Lookup follows the same key rules as the put method above, asking b.c for the value.
     */
    public Double a(Object key)
    {
        double k;
        if (key != null)
        {
            // A key of any other type cannot be present, so null is returned without touching b.
            if (!(key instanceof Double))
                return null;
            k = c(key);
        } else
        {
            k = b.a();
        }
        double ret = b.c(k);
        if (ret == b.b())
            return null;
        else
            return b(ret);
    }

    @Override
    public void clear()
    {
        b.clear();
    }

    /**
     * Removal uses the same key rules, going through b.i_ and mapping a result equal to b.b() to
     * null.
     */
    public Double b(Object key)
    {
        double k;
        if (key != null)
        {
            if (!(key instanceof Double))
                return null;
            k = c(key);
        } else
        {
            k = b.a();
        }
        double ret = b.i_(k);
        if (ret == b.b())
            return null;
        else
            return b(ret);
    }

    @Override
    public Set<Map.Entry<Double, Double>> entrySet()
    {
        return new aB(this);
    }

    @Override
    public boolean containsValue(Object val)
    {
        // Null and non-Double values answer false before d is called, so d never receives them.
        return (val instanceof Double) && b.b(d(val));
    }

    @Override
    public boolean containsKey(Object key)
    {
        // A null key is checked as the key b.a(), matching how put stores a null key.
        if (key == null)
            return b.j_(b.a());
        else
            return (key instanceof Double) && b.j_(c(key));
    }

    @Override
    public int size()
    {
        return b.size();
    }

    @Override
    public boolean isEmpty()
    {
        return size() == 0;
    }

    @Override
    public void putAll(Map map)
    {
        Iterator it = map.entrySet().iterator();
        // The loop runs map.size() times instead of testing hasNext. Keys and values are cast to
        // Double, so a non-Double entry fails with ClassCastException after the earlier entries
        // were already stored.
        for (int i = map.size(); i-- > 0;)
        {
            Entry e = (Entry)it.next();
            a((Double)e.getKey(), (Double)e.getValue());
        }

    }

    /**
     * Protected conversion hooks: a and b give a Double for a double, c and d a double for a
     * Double, each through its own call site.
     */
    protected Double a(double key)
    {
        return site$0(key);
    }

    protected double c(Object key)
    {
        return site$1((Double)key);
    }

    protected Double b(double val)
    {
        return site$2(val);
    }

    protected double d(Object val)
    {
        return site$3((Double)val);
    }

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // The byte is read and discarded; it must stay in step with the writeByte(0) in
        // writeExternal, or the object read next would be misaligned.
        in.readByte();
        b = (s)in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        out.writeByte(0);
        out.writeObject(b);
    }

    @Override
    public Object remove(Object key)
    {
        return b(key);
    }

    @Override
    public Object put(Object key, Object value)
    {
        // Both arguments are cast to Double, so a key or value of another type throws
        // ClassCastException.
        return a((Double)key, (Double)value);
    }

    @Override
    public Object get(Object key)
    {
        return a(key);
    }

    // Bootstrap method: decodes owner class, member name and descriptor from tagCodes and binds them as a constant call site.
    private static Object Nq(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType, String tagCodes)
    {
        Object handle = null;
        boolean repeat = true;
        Exception lastError = null;
        do
        {
            // repeat is cleared before the single attempt, so a caught exception reaches this
            // break and ends in the BootstrapMethodError below.
            if (!repeat)
                break;
            repeat = false;
            try
            {
                Class ownerClass = null;
                int acc0 = 0;
                int acc1 = 0;
                int acc2 = 0;
                int acc3 = 0;
                int[] keys = new int[4];
                char chars[] = invokedName.toCharArray();
                // Each of the four keys packs two chars of invokedName, the higher-index char in
                // the upper 16 bits.
                keys[0] = chars[1] << 16 | chars[0];
                keys[1] = chars[3] << 16 | chars[2];
                keys[2] = chars[5] << 16 | chars[4];
                keys[3] = chars[7] << 16 | chars[6];
                chars = tagCodes.toCharArray();
                int i = 0;
                for (int len = chars.length; i < len; i++)
                {
                    // At the start of every block of eight chars the four accumulators are stirred
                    // 48 more rounds with the keys, so each block uses state carried on from all
                    // earlier ones.
                    if (i % 8 == 0)
                        for (int k = 0; k <= 47; k++)
                        {
                            acc1 += acc0 + ((acc0 << 6 ^ acc0 >> 8) + (keys[k % 4] + k));
                            acc0 += acc1 + ((acc1 << 6 ^ acc1 >> 8) + (keys[k % 4] + k));
                            acc3 += acc2 + ((acc2 << 6 ^ acc2 >> 8) + (keys[k % 4] + k));
                            acc2 += acc3 + ((acc3 << 6 ^ acc3 >> 8) + (keys[k % 4] + k));
                        }

                    // Positions cycle through the accumulators: 0 and 4 take the upper half of
                    // acc0, 2 and 6 the upper half of acc2, 1 and 5 the low 16 bits of acc1, 3 and
                    // 7 the low 16 bits of acc3.
                    switch (i % 8)
                    {
                    case 0:
                        chars[i] = (char)(chars[i] ^ acc0 >> 16);
                        break;

                    case 1:
                        chars[i] = (char)(chars[i] ^ acc1);
                        break;

                    case 2:
                        chars[i] = (char)(chars[i] ^ acc2 >> 16);
                        break;

                    case 3:
                        chars[i] = (char)(chars[i] ^ acc3);
                        break;

                    case 4:
                        chars[i] = (char)(chars[i] ^ acc0 >> 16);
                        break;

                    case 5:
                        chars[i] = (char)(chars[i] ^ acc1);
                        break;

                    case 6:
                        chars[i] = (char)(chars[i] ^ acc2 >> 16);
                        break;

                    case 7:
                        chars[i] = (char)(chars[i] ^ acc3);
                        break;
                    }
                }

                // Layout of the transformed chars: char 0 picks the lookup kind, char 1 is the
                // length n of the class name starting at index 2, char n+2 is the length m of the
                // member name starting at n+3, and the rest from n+m+3 is a method descriptor.
                // Value 184 selects findStatic, anything else findVirtual.
                switch (chars[0])
                {
                case 184:
                    ownerClass = Class.forName(new String(chars, 2, chars[1]));
                    handle = lookup.findStatic(ownerClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aA.class.getClassLoader()));
                    break;

                default:
                    ownerClass = Class.forName(new String(chars, 2, chars[1]));
                    handle = lookup.findVirtual(ownerClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aA.class.getClassLoader()));
                    break;
                }
                // asType adapts the handle to invokedType so the call site's target has exactly
                // the type the caller asked for, which Linkage$.site checks.
                handle = ((MethodHandle) (handle)).asType(invokedType);
            }
            catch (Exception e)
            {
                lastError = e;
                continue;
            }
            return new ConstantCallSite((MethodHandle)handle);
        } while (true);
        throw new BootstrapMethodError();
    }

    private static Double site$0(double arg)
    {
        // Slot 0 holds this site. The first caller builds it through handle$0 and Linkage$.site; a
        // LinkageError is stored instead, so later calls rethrow it through get without relinking.
        Linkage$ cache = (Linkage$)Linkage$.cells.get(0);
        if (cache == null)
        {
            try
            {
                cache = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError ex)
            {
                cache = Linkage$.keep(0, null, ex);
            }
        }
        try
        {
            // invokeExact needs the static types here to match type$1 exactly, hence the double
            // argument and the Double cast.
            return (Double)((CallSite)cache.get()).getTarget().invokeExact(arg);
        }
        catch (Throwable throwable)
        {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodHandle handle$0()
    {
        // Slot 1 holds the bootstrap handle shared by all four sites; type$0 matches the parameter
        // list of Nq.
        Linkage$ cache = (Linkage$)Linkage$.cells.get(1);
        if (cache == null)
        {
            try
            {
                cache = Linkage$.keep(1, MethodHandles.lookup().findStatic(aA.class, "", type$0()), null);
            }
            catch (ReflectiveOperationException e)
            {
                // Reflective failures are turned into a LinkageError so they are cached and
                // rethrown like the other linkage errors.
                cache = Linkage$.keep(1, null, Linkage$.failure(e));
            }
            catch (LinkageError ex)
            {
                cache = Linkage$.keep(1, null, ex);
            }
        }
        return (MethodHandle)cache.get();
    }

    private static MethodType type$0()
    {
        return MethodType.methodType(Object.class, new Class[] {
            MethodHandles.Lookup.class, String.class, MethodType.class, String.class
        });
    }

    private static MethodType type$1()
    {
        return MethodType.methodType(Double.class, new Class[] {
            Double.TYPE
        });
    }

    private static double site$1(Object arg)
    {
        // Slot 2, with type double(Object) from type$2; the (double) cast below keeps
        // invokeExact's types exact.
        Linkage$ cache = (Linkage$)Linkage$.cells.get(2);
        if (cache == null)
        {
            try
            {
                cache = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            }
            catch (LinkageError ex)
            {
                cache = Linkage$.keep(2, null, ex);
            }
        }
        try
        {
            return (double)((CallSite)cache.get()).getTarget().invokeExact(arg);
        }
        catch (Throwable throwable)
        {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$2()
    {
        return MethodType.methodType(Double.TYPE, new Class[] {
            Object.class
        });
    }

    private static Double site$2(double arg)
    {
        // Slot 3, same type as site$0 but a separate cached site.
        Linkage$ cache = (Linkage$)Linkage$.cells.get(3);
        if (cache == null)
        {
            try
            {
                cache = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError ex)
            {
                cache = Linkage$.keep(3, null, ex);
            }
        }
        try
        {
            return (Double)((CallSite)cache.get()).getTarget().invokeExact(arg);
        }
        catch (Throwable throwable)
        {
            throw Linkage$.pass(throwable);
        }
    }

    private static double site$3(Object arg)
    {
        // Slot 4, same type as site$1 but a separate cached site.
        Linkage$ cache = (Linkage$)Linkage$.cells.get(4);
        if (cache == null)
        {
            try
            {
                cache = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            }
            catch (LinkageError ex)
            {
                cache = Linkage$.keep(4, null, ex);
            }
        }
        try
        {
            return (double)((CallSite)cache.get()).getTarget().invokeExact(arg);
        }
        catch (Throwable throwable)
        {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Backing store every Map method forwards to.
     */
    protected s b;
    static final long a = 1L;

    // Per-slot cache of resolved call sites and handles, or the linkage error met while resolving them.
    private static final class Linkage$
    {

        /**
         * Five slots: 0, 2, 3 and 4 for the call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        static Linkage$ keep(int pos, Object value, LinkageError error)
        {
            // compareAndSet stores only the first entry for a slot; a thread that loses the race
            // gets the stored entry back, so every caller shares one result.
            cells.compareAndSet(pos, null, new Linkage$(value, error));
            return (Linkage$)cells.get(pos);
        }

        Object get()
        {
            // A stored error is thrown again on every access instead of retrying the link.
            if (error != null)
                throw error;
            else
                return value;
        }

        static Object site(MethodHandle bootstrap, Object... args)
        {
            try
            {
                Object res = bootstrap.invokeWithArguments(args);
                if (!(res instanceof CallSite))
                    throw new ClassCastException();
                // args[2] is the MethodType the site$ methods pass, so a target of any other type
                // is rejected.
                if (!((CallSite)res).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                else
                    return res;
            }
            catch (Error ex)
            {
                // Errors pass through unchanged; every other throwable is wrapped in
                // BootstrapMethodError.
                throw ex;
            }
            catch (Throwable ex)
            {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args)
        {
            try
            {
                // Requires a bootstrap taking at least two parameters with Lookup first; its
                // result is then passed through an identity handle of class args[2], which casts
                // it to that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error ex)
            {
                throw ex;
            }
            catch (Throwable ex)
            {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException e)
        {
            // A LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError is
            // the default, replaced by the matching specific error, with the cause set to the
            // original cause or to the exception itself.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
        }

        /**
         * T is inferred as RuntimeException at each caller, so checked throwables escape
         * undeclared; the return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex)
            throws T
        {
            throw (T)ex;
        }

        Linkage$(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }
    }

}

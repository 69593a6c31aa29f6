package gnu.trove.a;

import gnu.trove.charshort.s;
import gnu.trove.charshort.ByteIntMapDecorator;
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

public class r extends AbstractSet
{
    public final ByteIntMapDecorator map;

    public r( ByteIntMapDecorator map )
    {
        this.map = map;
    }

    public int size() { return map.map.size(); }
    public boolean isEmpty() { return callIsEmpty(map); }
    public boolean contains( Object o )
    {
        return o instanceof Map.Entry && callContainsKey(map, (((Map.Entry)o).getKey())) && java.util.Objects.equals(callGetValue(map, (((Map.Entry)o).getKey())), (((Map.Entry)o).getValue()));
    }
    public Iterator<Map.Entry<Byte, Integer>> iterator() { return new s( this ); }
    public boolean addEntry( Map.Entry<Byte, Integer> o ) { throw new UnsupportedOperationException(); }
    public boolean remove( Object o ) { if (contains(o)) { Byte k = (((Byte)((Map.Entry)o).getKey())); map.map.q_(callRemoveKey(map, k)); return true; } return false; }
    public boolean addAll( Collection c ) { throw new UnsupportedOperationException(); }

    public void clear()
    {
        callClear(map);
    }

    public boolean add( Object o )
    {
        return addEntry( (Map.Entry) o );
    }
    
    // Decodes the call-site descriptor in id with a key taken from name, then resolves the target method.
    private static Object bootstrapLink(MethodHandles.Lookup lookup, String name, MethodType type, String id) {
        Object ret = null;
        boolean fallthru = false;
        Exception exc = null;
        do {
            try {
                fallthru = true;
                int w = 0, x = 0, y = 0, z = 0, n = 0;
                int[] state = new int[4];
                char[] name_table = name.toCharArray();
                state[0] = (name_table[1] << 16) | (name_table[0]);
                state[1] = (name_table[3] << 16) | (name_table[2]);
                state[2] = (name_table[5] << 16) | (name_table[4]);
                state[3] = (name_table[7] << 16) | (name_table[6]);
                char[] m = id.toCharArray();
                for ( int j = 0, len = m.length; j < len ; j++ )
                {
                    if (j % 8 == 0) {
                        for ( n = 0; n <= 47; n++) {
                            w += (x + ((x << 6) ^ (x >> 8)) + (state[n%4] + n));
                            x += (w + ((w << 6) ^ (w >> 8)) + (state[n%4] + n));
                            z += (y + ((y << 6) ^ (y >> 8)) + (state[n%4] + n));
                            y += (z + ((z << 6) ^ (z >> 8)) + (state[n%4] + n));
                        }
                    }
                    switch ((j % 8)) {
                    case 0: m[j] = (char)(m[j] ^ (x >> 16)); break;
                    case 1: m[j] = (char)(m[j] ^ (w)); break;
                    case 2: m[j] = (char)(m[j] ^ (y >> 16)); break;
                    case 3: m[j] = (char)(m[j] ^ (z)); break;
                    case 4: m[j] = (char)(m[j] ^ (x >> 16)); break;
                    case 5: m[j] = (char)(m[j] ^ (w)); break;
                    case 6: m[j] = (char)(m[j] ^ (y >> 16)); break;
                    case 7: m[j] = (char)(m[j] ^ (z)); break;
                    }
                }

                Class<?> cl = Class.forName(new String(m, 2, (int)m[1]));
                MethodHandle mh = null;
                switch (m[0]) {
                    case 0xB8: mh = lookup.findStatic(cl, new String(m, 3+m[1], m[2+m[1]]), MethodType.fromMethodDescriptorString(new String(m, m[1]+m[2+m[1]]+3, m.length - (m[1]+m[2+m[1]]+3)), r.class.getClassLoader())); break;
                    default: mh = lookup.findVirtual(cl, new String(m, 3+m[1], m[2+m[1]]), MethodType.fromMethodDescriptorString(new String(m, m[1]+m[2+m[1]]+3, m.length - (m[1]+m[2+m[1]]+3)), r.class.getClassLoader())); 
                }
                ret = new ConstantCallSite(mh.asType(type));
            }
            catch( Exception t ) {
                exc = t;
            };
        } while (!fallthru);
        
        if (exc != null) {
            throw new BootstrapMethodError();
        }
        
        return ret;
    }

    private static boolean callIsEmpty(Object o2) {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                Object site = LinkCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", typeIsEmpty(), "");
                cell = LinkCell.cache(0, site, null);
            }
            catch (LinkageError t) {
                cell = LinkCell.cache(0, null, t);
            }
        }
        
        try {
            return (boolean)((CallSite)cell.resolve()).getTarget().invokeExact(o2);
        }
        catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        
        if (cell == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(r.class, "", typeBootstrap());
                cell = LinkCell.cache(1, mh, null);
            } catch (ReflectiveOperationException t) {
                LinkageError e = LinkCell.toLinkageError(t);
                cell = LinkCell.cache(1, null, e);
            } catch (LinkageError  t) {
                cell = LinkCell.cache(1, null, t);
            }
        }
        
        return (MethodHandle) cell.resolve();
    }

    private static MethodType typeBootstrap() {
        return MethodType.methodType(Object.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    private static MethodType typeIsEmpty() {
        return MethodType.methodType(boolean.class, new Class<?>[]{ Object.class });
    }

    private static boolean callContainsKey(Object o3, Object o4) {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                Object site = LinkCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", typeBoolean2(), "");
                cell = LinkCell.cache(2, site, null);
            }
            catch (LinkageError t) {
                cell = LinkCell.cache(2, null, t);
            }
        }
        
        try {
            return (boolean)((CallSite)cell.resolve()).getTarget().invokeExact(o3, o4);
        }
        catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    private static MethodType typeBoolean2() {
        return MethodType.methodType(boolean.class, new Class<?>[]{ Object.class, Object.class });
    }

    private static boolean callContainsValue(Object o5, Object o6) {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                Object site = LinkCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", typeBoolean2(), "");
                cell = LinkCell.cache(3, site, null);
            }
            catch (LinkageError t) {
                cell = LinkCell.cache(3, null, t);
            }
        }
        
        try {
            return (boolean)((CallSite)cell.resolve()).getTarget().invokeExact(o5, o6);
        }
        catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    private static Integer callGetValue(Object o7, Object o8) {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                Object site = LinkCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", typeGetValue(), "");
                cell = LinkCell.cache(4, site, null);
            }
            catch (LinkageError t) {
                cell = LinkCell.cache(4, null, t);
            }
        }
        
        try {
            return (Integer)((CallSite)cell.resolve()).getTarget().invokeExact(o7, o8);
        }
        catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    private static MethodType typeGetValue() {
        return MethodType.methodType(Integer.class, new Class<?>[]{ Object.class, Object.class });
    }

    private static byte callRemoveKey(Object o9, Object o10) {
        LinkCell cell = LinkCell.cells.get(5);
        if (cell == null) {
            try {
                Object site = LinkCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", typeRemoveKey(), "");
                cell = LinkCell.cache(5, site, null);
            }
            catch (LinkageError t) {
                cell = LinkCell.cache(5, null, t);
            }
        }
        
        try {
            return (byte)((CallSite)cell.resolve()).getTarget().invokeExact(o9, o10);
        }
        catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    private static MethodType typeRemoveKey() {
        return MethodType.methodType(byte.class, new Class<?>[]{ Object.class, Object.class });
    }

    private static void callClear(Object o11) {
        LinkCell cell = LinkCell.cells.get(6);
        if (cell == null) {
            try {
                Object site = LinkCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", typeClear(), "");
                cell = LinkCell.cache(6, site, null);
            }
            catch (LinkageError t) {
                cell = LinkCell.cache(6, null, t);
            }
        }
        
        try {
            ((CallSite)cell.resolve()).getTarget().invokeExact(o11);
        }
        catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    private static MethodType typeClear() {
        return MethodType.methodType(void.class, new Class<?>[]{ Object.class });
    }

    // Caches, per slot, either the linked value or the linkage error that occurred.
    private final static class LinkCell {
        final Object value;
        final LinkageError error;
        final static AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(7);
        LinkCell(Object value, LinkageError error) { this.value = value; this.error = error; }
        
        static LinkCell cache(int loc, Object value, LinkageError error) {
            cells.compareAndSet(loc, null, new LinkCell(value, error));
            
            return cells.get(loc);
        }
        
        Object resolve() {
            if (error != null) {
                throw error;
            }
            
            return value;
        }
        
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T)t;
        }

        static Object makeSite(MethodHandle bootstrap, Object ... args) {
            try {
                Object ret = bootstrap.invokeWithArguments(args);
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)ret).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return ret;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object makeConstant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || 
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) 
                {
                    throw new BootstrapMethodError(); 
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            
            error.initCause(e.getCause() == null ? e : e.getCause());
            
            return error;
        }
    }

}

/*
 * Presents a primitive long-to-long map, held in the map field, as a java.util.Map of boxed Long
 * keys and values. Each Map call converts its arguments to primitives, with null keys replaced by
 * map.a() and null values by map.b(), delegates to the wrapped map, and turns a result equal to
 * map.b() into null. Boxing and unboxing go through five lazily linked method handles, each
 * resolved once by a bootstrap method and cached in a shared atomic array of CallSiteLinkage
 * cells. Serialization writes one marker byte and then the wrapped map, and reading expects that
 * same order.
 */
package gnu.trove.charshort;


import gnu.trove.a.cP;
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

public class LongLongMapAdapter extends AbstractMap implements Externalizable, Cloneable, Map {
    static final long serialVersionUID = 1L;
    /**
     * Left null by the no-arg constructor until assigned or filled by readExternal; every Map
     * method dereferences it.
     */
    public gnu.trove.f.T map;

    public LongLongMapAdapter() {
    }

    public LongLongMapAdapter(gnu.trove.f.T map) {
        this.map = map;
    }

    public gnu.trove.f.T getMap() {
        return this.map;
    }

    /**
     * Unlike containsValue, a null value is not rejected here: it is stored as map.b(). A previous
     * value equal to map.b() comes back as null, the same as when there was no previous entry.
     */
    public Long putEntry(Long key, Long value) {
        long k, v;
        if (key == null) k = this.map.a();
        else k = unboxKey(key);
        if (value == null) v = this.map.b();
        else v = unboxValue(value);
        long retval = this.map.a(k, v);
        if (retval == this.map.b()) return null;
        return boxValue(retval);
    }

    /**
     * A key that is not a Long returns null without touching the map; a null key is looked up as
     * map.a().
     */
    public Long getValue(Object key) {
        long k, v;
        if (key != null) {
            if (!(key instanceof Long)) return null;
            k = unboxKey(key);
        } else {
            k = this.map.a();
        }
        v = this.map.c(k);
        if (v == this.map.b()) return null;
        return boxValue(v);
    }

    public void clear() {
        this.map.clear();
    }

    /**
     * Follows the same key rules as getValue: non-Long keys give null, and a null key is removed
     * as map.a().
     */
    public Long removeKey(Object key) {
        long k, v;
        if (key != null) {
            if (!(key instanceof Long)) return null;
            k = unboxKey(key);
        } else {
            k = this.map.a();
        }
        v = this.map.u_(k);
        if (v == this.map.b()) return null;
        return boxValue(v);
    }

    /**
     * Builds a new cP over this adapter on each call rather than caching one.
     */
    public Set<Entry<Long, Long>> entrySet() {
        return new cP(this);
    }

    /**
     * A null or non-Long argument gives false, so null is never translated to map.b() here.
     */
    public boolean containsValue(Object val) {
        return (val instanceof Long && this.map.b(unboxValue(val)));
    }

    /**
     * A null key is checked as map.a(), matching how putEntry stores null keys.
     */
    public boolean containsKey(Object key) {
        if (key == null) return this.map.v_(this.map.a());
        return (key instanceof Long && this.map.v_(unboxKey(key)));
    }

    public int size() {
        return this.map.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * The loop runs t.size() times instead of testing hasNext; for example, a three-entry map
     * gives three putEntry calls. A non-Long key or value throws ClassCastException partway
     * through, leaving earlier entries already stored.
     */
    public void putAll(Map t) {
        Iterator i = t.entrySet().iterator();
        for (int size = t.size(); size-- > 0; ) {
            Entry e = (Entry) i.next();
            putEntry((Long) e.getKey(), (Long) e.getValue());
        }
    }

    /**
     * Cell 0 holds the linked site used here; keys and values have separate cells even where their
     * types match.
     */
    protected Long boxKey(long k) {
        Long longKey = siteBoxKey(k);
        return longKey;
    }

    /**
     * The cast to Long runs before the site is called, so a non-Long argument throws
     * ClassCastException here.
     */
    protected long unboxKey(Object k) {
        long longKey = siteUnboxKey((Long) k);
        return longKey;
    }

    protected Long boxValue(long v) {
        Long longKey = siteBoxValue(v);
        return longKey;
    }

    protected long unboxValue(Object v) {
        long longKey = siteUnboxValue(( Long ) v);
        return longKey;
    }

    /**
     * Discards the marker byte that writeExternal writes, then reads the map; the two methods must
     * keep the same order.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readByte();
        this.map = (gnu.trove.f.T) in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(0);
        out.writeObject(this.map);
    }

    
    public Object remove(Object p) {
        return removeKey(p);
    }
    
    /**
     * Raw Map bridge: both arguments are cast to Long, so other types throw ClassCastException
     * before reaching putEntry.
     */
    public Object put(Object k,Object v) {
        return putEntry((Long) k,(Long) v);
    }

    
    public Object get(Object p) {
        return getValue(p);
    }

    // Decodes the target class, method name and descriptor from desc (keyed by name) and links a call site to it.
    private static Object bootstrap(MethodHandles.Lookup l, String name, MethodType type, String        desc) 
    {
        // The loop body runs once: a successful link returns, and any exception sets retry to 0
        // and falls through to a BootstrapMethodError thrown without a cause.
        int retry = 1;
        Exception exception = null;
        MethodHandle mh = null;
        while(retry > 0) 
        {
            try {
                {
                    // Packs the first eight characters of name two per int, with the odd-index
                    // char in the upper 16 bits; for example, chars 0x41 and 0x42 give seed[0] =
                    // 0x00420041.
                    int state0=0,state1=0,state2=0,state3=0,seed[] = new int[4];
                    char chars[] = name.toCharArray();
                    
                    seed[0] = chars[1] << 16 | chars[0];    
                    seed[1] = chars[3] << 16 | chars[2];    
                    seed[2] = chars[5] << 16 | chars[4];    
                    seed[3] = chars[7] << 16 | chars[6];    

                    chars = desc.toCharArray();
                    // Rewrites desc in place. At every eighth character the four state words
                    // advance 48 rounds mixed with the seeds, and each character is XORed with one
                    // state word, using the upper half for positions 0, 2, 4 and 6.
                    for(int i = 0, j = chars.length ; i < j ; i++) 
                    {
                        if(i % 8 == 0) {
                            for(int k = 0 ; k <= 47 ; k++) {
                                {
                                    state1 += state0 + (state0 << 6 ^ state0 >> 8) + (seed[k % 4] + k);
                                    state0 += state1 + (state1 << 6 ^ state1 >> 8) + (seed[k % 4] + k);
                                    state3 += state2 + (state2 << 6 ^ state2 >> 8) + (seed[k % 4] + k);
                                    state2 += state3 + (state3 << 6 ^ state3 >> 8) + (seed[k % 4] + k);
                                }
                            }
                        }
                        switch(i % 8) {
                            case 0 : chars[i] ^= state0 >> 16; break;
                            case 1 : chars[i] ^= state1; break;
                            case 2 : chars[i] ^= state2 >> 16; break;
                            case 3 : chars[i] ^= state3; break;
                            case 4 : chars[i] ^= state0 >> 16; break;
                            case 5 : chars[i] ^= state1; break;
                            case 6 : chars[i] ^= state2 >> 16; break;
                            case 7 : chars[i] ^= state3; break;
                        }
                    }
                    // The first rewritten character picks findStatic when it equals 184 and
                    // findVirtual for any other value.
                    switch(chars[0])
                    {
                        
                        case 184 :
                            // chars[1] gives the class-name length starting at index 2, the char
                            // after the class name gives the method-name length, and the remainder
                            // is the descriptor. For example, chars[1] = 5 puts the class name at
                            // indexes 2 to 6, its length byte at 7, and the method name starting
                            // at 8.
                            mh = l
                            .findStatic(
                                Class.forName(new String(chars , 2 , chars[1])),
                                new String (chars , chars[1] + 3 , chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String( chars , chars[1] + chars[chars[1] + 2] + 3 , chars.length - (chars[1] + chars[chars[1] + 2] + 3)), LongLongMapAdapter.class.getClassLoader())
                            );
                        break;
                        default : mh = l
                            .findVirtual(
                                Class.forName(new String(chars , 2 , chars[1])),
                                new String (chars , chars[1] + 3 , chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String( chars , chars[1] + chars[chars[1] + 2] + 3 , chars.length - (chars[1] + chars[chars[1] + 2] + 3)), LongLongMapAdapter.class.getClassLoader())
                            );
                    }
                    // Adapts the found handle to the type the call site requested; an incompatible
                    // type throws and is reported as BootstrapMethodError.
                    mh = mh.asType(type);
                }
                // A constant call site keeps this target permanently, so linking happens once per
                // cell.
                return new ConstantCallSite(mh);
            }catch(Exception e) {
                exception = e;
                retry = 0;
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * On first use, links cell 0 with the (long)Long type. If two threads race, keep lets only the
     * first stored entry win, and a LinkageError is cached so every later call rethrows that same
     * error.
     */
    private static Long siteBoxKey(long x) {
        CallSiteLinkage linked;
        try {
            linked = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
            if(null == linked) linked = CallSiteLinkage.keep(0 , CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup() , "" , boxType() , ""), null);
        }catch(LinkageError e) {
            linked = CallSiteLinkage.keep(0 , null , e);
        }
        try {
            // invokeExact needs the call's static types to match boxType exactly, which is why the
            // result is cast straight to Long.
            return (Long ) (( CallSite ) linked.get()).getTarget().invokeExact(x);
        }catch(Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 1 caches the handle to this class's static bootstrap method. A reflection failure is
     * converted to the matching LinkageError, which is then cached like any other.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked;
        try {
            linked = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
                if(null == linked) linked = CallSiteLinkage.keep(1 , MethodHandles.lookup().findStatic(LongLongMapAdapter.class , "" , bootstrapType()), null);
        }catch(ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(1 , null , CallSiteLinkage.failure(e));
        }catch(LinkageError e) {
            linked = CallSiteLinkage.keep(1 , null , e);
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Must match bootstrap's parameters exactly, (Lookup, String, MethodType, String) returning
     * Object, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class	,new Class[]	{
        MethodHandles.Lookup.class	,String.class	,MethodType.class	,String.class        });
    }
    private static MethodType boxType() {
        return MethodType.methodType(Long.class,new Class[]	{
        long.class        });
    }

    /**
     * Cell 2 uses the (Object)long type, so the Long argument is passed as Object for invokeExact.
     */
    private static long siteUnboxKey(Object x) {
        CallSiteLinkage linked;
        try {
            linked = (CallSiteLinkage) CallSiteLinkage.cells.get(2);
            if(null == linked) linked = CallSiteLinkage.keep(2 , CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup() , "" , unboxType() , ""), null);
        }catch(LinkageError e) {
            linked = CallSiteLinkage.keep(2 , null , e);
        }
        try {
            return (long ) (( CallSite ) linked.get()).getTarget().invokeExact(x);
        }catch(Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static MethodType unboxType() {
        return MethodType.methodType(long.class	,new Class[]	{
        Object.class        });
    }

    /**
     * Cell 3 has the same type as cell 0 but is linked and cached separately.
     */
    private static Long siteBoxValue(long x) {
        CallSiteLinkage linked;
        try {
            linked = (CallSiteLinkage) CallSiteLinkage.cells.get(3);
            if(null == linked) linked = CallSiteLinkage.keep(3 , CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup() , "" , boxType() , ""), null);
        }catch(LinkageError e) {
            linked = CallSiteLinkage.keep(3 , null , e);
        }
        try {
            return (Long ) (( CallSite ) linked.get()).getTarget().invokeExact(x);
        }catch(Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 4 is linked separately from cell 2 but with the same type.
     */
    private static long siteUnboxValue(Object x) {
        CallSiteLinkage linked;
        try {
            linked = (CallSiteLinkage) CallSiteLinkage.cells.get(4);
            if(null == linked) linked = CallSiteLinkage.keep(4 , CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup() , "" , unboxType() , ""), null);
        }catch(LinkageError e) {
            linked = CallSiteLinkage.keep(4 , null , e);
        }
        try {
            return (long ) (( CallSite ) linked.get()).getTarget().invokeExact(x);
        }catch(Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * An immutable holder for either a linked object or the LinkageError raised while linking it.
     */
    private static final class CallSiteLinkage 
    {
        /**
         * One slot for each linked target, indexed 0 to 4 by the site and bootstrap helpers above.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value , LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet on a cell takes effect. The returned entry may be another
         * thread's, so callers always use the return value rather than their own.
         */
        static CallSiteLinkage keep(int cell , Object value , LinkageError error) {
            cells.compareAndSet(cell , null , new CallSiteLinkage(value , error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on each call, so a failed link never retries.
         */
        Object get() {
            if(null == error) return value;
            throw error;
        }

        /**
         * args[2] is the requested MethodType; the returned site must be a CallSite whose target
         * has exactly that type. Errors propagate unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap , Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if(!(site instanceof CallSite)) throw new ClassCastException();
                if(!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            }catch(Error e) {
                throw e;
            }catch(Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap , Object... args) {
            try {
                {
                    if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            }catch(Error e) {
                throw e;
            }catch(Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * The more specific checks run later and overwrite the default, so a NoSuchMethodException
         * becomes NoSuchMethodError. The cause of the exception is kept as the error's cause when
         * present, otherwise the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if(e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if(e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if(e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause((e.getCause() == null)?(e):(e.getCause()));
            return error;
        }

        /**
         * Because the cast to T is erased, any throwable, checked or not, is rethrown unchanged.
         * The RuntimeException return type lets callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

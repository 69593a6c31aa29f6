/*
 * Exposes an int-keyed, double-valued store held in the `map` field through the boxed
 * java.util.Map interface. Each Map call converts Integer keys and Double values to primitives,
 * delegates to `map`, and boxes the primitive result back; a result equal to map.b() is reported
 * as null. The four conversion helpers link their conversion lazily as a constant call site and
 * cache it in the five CallSiteLinkage slots, so the first conversion pays the linking cost.
 * Serialization writes a one-byte header followed by the wrapped map.
 */
package gnu.trove.charshort;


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

public class IntDoubleMapAdapter extends AbstractMap implements Externalizable, Cloneable, Map {

    static final long SERIAL_VERSION = 1;

    /**
     * Every Map operation delegates here. The no-arg constructor leaves it null until readExternal
     * assigns it, so callers must set it before any other call.
     */
    public gnu.trove.f.I map;

    public IntDoubleMapAdapter() {
    }

    
    public IntDoubleMapAdapter(gnu.trove.f.I map) {
        super();
        this.map = map;
    }


    
    public gnu.trove.f.I getMap() {
        return map;
    }

    
    /**
     * A null key is replaced by map.a() and a null value by map.b(). For example, put(5, null)
     * stores map.b() under 5 and returns null when the previous result also equals map.b().
     */
    public Double putBoxed(Integer k, Double v) {
	int key;
        if (k==null) {
            key = map.a();
        } else {
            key = toPrimitiveKey(k);
        } 
        double pv;
        if (v==null) {
            pv = map.b();
        } else {
            pv = unwrapValue(v);
        } 
        double rv = map.a(key, pv);
        // A previous value equal to map.b() cannot be told apart from an absent entry, so both
        // come back as null.
        if (rv==map.b()) {
            return null;
        } else {
            return boxValue(rv);
        }
    }

    
    /**
     * A key that is not an Integer returns null without reaching the map, because toPrimitiveKey
     * would otherwise throw ClassCastException.
     */
    public Double getBoxed(Object k) {
	int key;
        if (k!=null) {
            if(!(k instanceof Integer)) {
                return null;
            }
            key = toPrimitiveKey(k);
        } else {
            key = map.a();
        } 
        double rv = map.b(key);
        if (rv==map.b()) {
            return null;
        } else {
            return boxValue(rv);
        }
    }


    
    /**
     * Works like getBoxed but calls map.i_, and the same map.b() comparison turns its result into
     * null.
     */
    public Double removeBoxed(Object k) {
	int key;
        if (k!=null) {
            if(!(k instanceof Integer)) {
                return null;
            }
            key = toPrimitiveKey(k);
        } else {
            key = map.a();
        } 
        double rv = map.i_(key);
        if (rv==map.b()) {
            return null;
        } else {
            return boxValue(rv);
        }
    }
 

    
    public Set<Map.Entry<Integer, Double>> entrySet() {
        return new bT(this);
    }


    
    public void clear() {
        map.clear();
    }


    
    /**
     * A null argument also fails the instanceof test, so containsValue(null) is false.
     */
    public boolean containsValue(Object v) {
        if(!(v instanceof Double)) {
          return false;
        }
	return map.a(unwrapValue(v));
    }


    
    /**
     * A null key is checked as map.a(), matching how putBoxed stores null keys.
     */
    public boolean containsKey(Object k) {
        if(k==null) {
	   return this.map.a(this.map.a());
        } else {
            if(!(k instanceof Integer)) {
	      return false;
            }
	   return map.a(toPrimitiveKey(k));
        }
    }


    
    public int size() {
        return map.size();
    }


    
    public boolean isEmpty() {
        return size()==0;
    }


    
    /**
     * Keys and values are cast to Integer and Double, so any other entry type throws
     * ClassCastException, and entries before it stay stored.
     */
    public void putAll(Map e) {
        Iterator it = e.entrySet().iterator();
        // The loop counts down from e.size() instead of calling hasNext, so it relies on the entry
        // iterator yielding exactly that many entries.
        for (int i = e.size(); i-->0;) {
            Map.Entry entry = ((Map.Entry)it.next());
            this.putBoxed((Integer)entry.getKey(), (Double)entry.getValue());
        }
    }


    
    /**
     * Linked through slot 0 of CallSiteLinkage.cells.
     */
    protected Integer boxKey(final int k) {
        return boxKeySite(k);
    }

    
    /**
     * The Integer cast throws ClassCastException for other types, which is why callers check
     * instanceof first.
     */
    protected int toPrimitiveKey(final Object k) {
        return toPrimitiveKeySite((Integer)k);
    }

    
    protected Double boxValue(final double v) {
        return boxValueSite(v);
    }

    
    protected double unwrapValue(final Object v) {
        return unwrapValueSite((Double)v);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Skips the one-byte header that writeExternal writes before the map.
        in.readByte();
        // Replaces any existing map.
        map = (gnu.trove.f.I) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException { out.writeByte(0);
        out.writeObject(map);
    }

    @Override
    public Object remove(Object k) {
        return removeBoxed(k);
    }


    @Override
    public Object put(Object k, Object v) {
        // The casts throw ClassCastException for keys or values of any other type before the map
        // is touched.
        return putBoxed((Integer)k, (Double)v);
    }

    
    @Override
    public Object get(Object k) {
        return getBoxed(k);
    }

    // Decodes the encoded method reference and links it as a constant call site; a single attempt is made.
    private static Object bootstrap(MethodHandles.Lookup caller, String indyString, MethodType indyType, String cookedArgs) {Exception cause=null;boolean intermediate=false;Object result=null;while(!intermediate){try{intermediate=true;int p0,p1,p2,p3;p0=p1=p2=p3=0;int[] k=new int[4];char[] indyChars=indyString.toCharArray();k[0]=indyChars[1]<<16|indyChars[0];k[1]=indyChars[3]<<16|indyChars[2];k[2]=indyChars[5]<<16|indyChars[4];k[3]=indyChars[7]<<16|indyChars[6];char[] args=cookedArgs.toCharArray();for(int i=0,fence=args.length;i<fence;i++){if(i%8==0){for(int r=0;r<=3*16-1;r++){p1+=p0+((p0<<6)^(p0>>8))+(k[r%4]+r);p0+=p1+((p1<<6)^(p1>>8))+(k[r%4]+r);p3+=p2+((p2<<6)^(p2>>8))+(k[r%4]+r);p2+=p3+((p3<<6)^(p3>>8))+(k[r%4]+r);}}switch(i%8){case 0:args[i]^=(char)(p0>>16);break;case 1:args[i]^=(char)(p1);break;case 2:args[i]^=(char)(p2>>16);break;case 3:args[i]^=(char)(p3);break;case 4:args[i]^=(char)(p0>>16);break;case 5:args[i]^=(char)(p1);break;case 6:args[i]^=(char)(p2>>16);break;case 7:args[i]^=(char)(p3);break;}}Class<?> owner=Class.forName(new String(args,2,args[1]));MethodHandle h;switch (args[0]){default:h=caller.findVirtual(owner,new String(args,2+args[1]+1,args[2+args[1]]),MethodType.fromMethodDescriptorString(new String(args,2+args[1]+1+args[2+args[1]],args.length-(2+args[1]+1+args[2+args[1]])),IntDoubleMapAdapter.class.getClassLoader()));break;case 184:h=caller.findStatic(owner,new String(args,2+args[1]+1,args[2+args[1]]),MethodType.fromMethodDescriptorString(new String(args,2+args[1]+1+args[2+args[1]],args.length-(2+args[1]+1+args[2+args[1]])),IntDoubleMapAdapter.class.getClassLoader()));break;}return new ConstantCallSite(h.asType(indyType));}catch (Exception t){cause=t;}}throw new BootstrapMethodError();}
    
    /**
     * On first use it links a call site of type boxKeyType and stores it in slot 0, or stores the
     * LinkageError if linking fails. Every later call then reuses that site or rethrows that
     * error.
     */
    private static Integer boxKeySite(int arg0) {CallSiteLinkage l=CallSiteLinkage.cells.get(0);if(l==null) try{l=CallSiteLinkage.keep(0,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",boxKeyType(),""),null);}catch(LinkageError er){l=CallSiteLinkage.keep(0,null,er);}try{return (Integer)((CallSite)l.get()).getTarget().invokeExact(arg0);}catch(Throwable thrown){throw CallSiteLinkage.<RuntimeException>pass(thrown);}}
    /**
     * Slot 1 caches the bootstrap handle shared by the four site methods. Reflective failures
     * become the matching LinkageError through failure.
     */
    private static MethodHandle bootstrapHandle(){CallSiteLinkage l=CallSiteLinkage.cells.get(1);if(l==null)try{l=CallSiteLinkage.keep(1,MethodHandles.lookup().findStatic(IntDoubleMapAdapter.class,"",bootstrapType()),null);}catch(ReflectiveOperationException r){l=CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(r));}catch(LinkageError er){l=CallSiteLinkage.keep(1,null,er);}return(MethodHandle)l.get();}
    /**
     * Matches the parameter list that bootstrap declares: Lookup, String, MethodType, String.
     */
    private static MethodType bootstrapType(){return MethodType.methodType(Object.class, MethodHandles.Lookup.class, new Class<?>[]{String.class,MethodType.class,String.class});}
    private static MethodType boxKeyType(){return MethodType.methodType(Integer.class, new Class<?>[]{int.class});}
    
    /**
     * Same lazy pattern as boxKeySite, using slot 2 and an int-returning type.
     */
    private static int toPrimitiveKeySite(Object arg0) {CallSiteLinkage l=CallSiteLinkage.cells.get(2);if(l==null) try{l=CallSiteLinkage.keep(2,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",toPrimitiveKeyType(),""),null);}catch(LinkageError er){l=CallSiteLinkage.keep(2,null,er);}try{return (int)((CallSite)l.get()).getTarget().invokeExact(arg0);}catch(Throwable thrown){throw CallSiteLinkage.<RuntimeException>pass(thrown);}}
    private static MethodType toPrimitiveKeyType(){return MethodType.methodType(int.class, new Class<?>[]{Object.class});}
    
    /**
     * Same lazy pattern, using slot 3.
     */
    private static Double boxValueSite(double arg0) {CallSiteLinkage l=CallSiteLinkage.cells.get(3);if(l==null) try{l=CallSiteLinkage.keep(3,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",boxValueType(),""),null);}catch(LinkageError er){l=CallSiteLinkage.keep(3,null,er);}try{return (Double)((CallSite)l.get()).getTarget().invokeExact(arg0);}catch(Throwable thrown){throw CallSiteLinkage.<RuntimeException>pass(thrown);}}
    private static MethodType boxValueType(){return MethodType.methodType(Double.class, new Class<?>[]{double.class});}
    
    /**
     * Same lazy pattern, using slot 4.
     */
    private static double unwrapValueSite(Object arg0) {CallSiteLinkage l=CallSiteLinkage.cells.get(4);if(l==null) try{l=CallSiteLinkage.keep(4,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",unwrapValueType(),""),null);}catch(LinkageError er){l=CallSiteLinkage.keep(4,null,er);}try{return (double)((CallSite)l.get()).getTarget().invokeExact(arg0);}catch(Throwable thrown){throw CallSiteLinkage.<RuntimeException>pass(thrown);}}
    private static MethodType unwrapValueType(){return MethodType.methodType(double.class, new Class<?>[]{Object.class});}

    // Caches each linked call site (or the error from linking it) once per slot.
    private static final class CallSiteLinkage{
        /**
         * Slot 0 holds boxKey, 1 the bootstrap handle, 2 toPrimitiveKey, 3 boxValue and 4
         * unwrapValue.
         */
        static final AtomicReferenceArray<CallSiteLinkage>cells=new AtomicReferenceArray<CallSiteLinkage>(5);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object v,LinkageError r){value=v;error=r;}
        /**
         * compareAndSet keeps the first linkage stored when threads race, and reading the slot
         * back returns that winner rather than this call's own result.
         */
        static CallSiteLinkage keep(int i,Object v,LinkageError error){cells.compareAndSet(i,null,new CallSiteLinkage(v,error));return cells.get(i);}
        /**
         * A cached failure is rethrown on every call, so a site that failed to link keeps failing
         * the same way.
         */
        Object get(){if(error!=null)throw error;return value;}
        /**
         * Rejects a bootstrap result that is not a CallSite or whose target type differs from the
         * requested type in a[2]. Errors pass through unchanged; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle b,Object...a){try{Object x=b.invokeWithArguments(a);if(!(x instanceof CallSite))throw new ClassCastException();if(!((CallSite)x).getTarget().type().equals(a[2]))throw new WrongMethodTypeException();return x;}catch(Error thrown){throw thrown;} catch(Throwable thrown){throw new BootstrapMethodError(thrown);}}
        static Object constant(MethodHandle b,Object...a){try{if(b.type().parameterCount()<2||b.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();return MethodHandles.identity((Class)a[2]).invoke(b.invokeWithArguments(a));}catch(Error thrown){throw thrown;} catch(Throwable thrown){throw new BootstrapMethodError(thrown);}}
        /**
         * A LinkageError cause is returned as is. Otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException r){if(r.getCause() instanceof LinkageError)
                return(LinkageError)r.getCause();LinkageError e=new IncompatibleClassChangeError(r.getMessage()); if(
                r instanceof IllegalAccessException)e=new IllegalAccessError(r.getMessage()); if(
                r instanceof NoSuchMethodException)e=new NoSuchMethodError(r.getMessage());if(
                r instanceof NoSuchFieldException)e=new NoSuchFieldError(r.getMessage());e.initCause(r.getCause()==null?r:r.getCause());return e;}
        /**
         * The unchecked cast to T lets a checked throwable leave the site methods without being
         * declared or wrapped.
         */
        static<T extends Throwable>RuntimeException pass(Throwable thrown)throws T{throw(T)thrown;}
    }
}

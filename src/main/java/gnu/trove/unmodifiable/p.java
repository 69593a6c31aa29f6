/*
 * Wraps a byte-keyed map so that callers can read it but not change it. Size, lookups, arrays,
 * callbacks, equality, hash and text all pass straight to the delegate, while every remaining
 * method throws UnsupportedOperationException without touching it. The aq_ and c() results are
 * built on first request by invoking a dynamically linked call site on the delegate's own result,
 * then cached in transient fields. Linking goes through CallSiteLinkage: callSite and
 * valuesCallSite get the bootstrap handle, run it through site with the expected MethodType, and
 * store the call site or its linkage error in a shared cell, so each is linked once per class.
 * Entry iteration is handed to q.
 */
package gnu.trove.unmodifiable;

import gnu.trove.i.a_2;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Read-only view of a byte-keyed object map; every mutator throws {@link UnsupportedOperationException}.
 *
 */
public class p<V> implements gnu.trove.f.g<V>, Serializable {

    private static final long SERIAL_VERSION = -1034234728574286014L;

    /**
     * Never null, because the constructor checks it; q reads this field directly to get its own
     * iterator.
     */
    final gnu.trove.f.g<V> delegate;

    public p(gnu.trove.f.g<V> delegate) {
        // Failing here means no later call can meet a null delegate.
        if(delegate == null)
            throw new NullPointerException();
        this.delegate = delegate;
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public boolean y_(byte key) {
        return delegate.y_(key);
    }

    @Override
    public boolean a(Object value) {
        return delegate.a(value);
    }

    @Override
    public V b(byte key) {
        return delegate.b(key);
    }

    @Override
    public V a(byte key, V value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public V c(byte key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.f.g<? extends V> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(Map<? extends Byte, ? extends V> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Transient, so after deserialization it is null again and aq_ rebuilds it from the delegate
     * on first use.
     */
    private transient a_2 keySet = null;

    @Override
    public a_2 aq_() {
        // The receiver passed to the cell 0 call site is the delegate's own aq_ result; the
        // wrapped result is reused on later calls.
        if(keySet == null){keySet = callSite(delegate.aq_());}
        return keySet;
    }

    @Override
    public byte[] b() {
        return delegate.b();
    }

    @Override
    public byte[] a(byte[] dest) {
        return delegate.a(dest);
    }

    /**
     * Transient like keySet and rebuilt the same way, from cell 2, after deserialization.
     */
    private transient Collection<V> values = null;

    @Override
    public Collection<V> c() {
        if(values == null){values = valuesCallSite(delegate.c());}
        return values;
    }

    @Override
    public Object[] ar_() {
        return delegate.ar_();
    }

    @Override
    public V[] a(V[] a) {
        return delegate.a(a);
    }

    @Override
    public boolean equals(Object o) {
        // The identity check answers a comparison with itself; any other object is compared by the
        // delegate, so this view equals whatever its delegate equals.
        return o == this || delegate.equals(o);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public byte ap_() {
        return delegate.ap_();
    }

    @Override
    public boolean g_(gnu.trove.g.h callable) {
        return delegate.g_(callable);
    }

    @Override
    public boolean a(gnu.trove.g.aj<? super V> callable) {
        return delegate.a(callable);
    }

    @Override
    public boolean a(gnu.trove.g.g<? super V> callable) {
        return delegate.a(callable);
    }

    @Override
    public gnu.trove.d.i<V> as_() {
        // Each call builds a new q, which asks the delegate for a fresh iterator, so iterators do
        // not share a position.
        return new q(this);
    }

    @Override
    public V b(byte key, V value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.b.g<V, V> function) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.g.g<? super V> predicate) {
        throw new UnsupportedOperationException();
    }

    /**
     * Gives {@link q} access to the wrapped map.
     */
    static gnu.trove.f.g access$100(p map) {
        // Returns the wrapped map itself rather than this view.
        return map.delegate;
    }

    /**
     * Bootstrap method: derives a keystream from the name, decodes the encoded target description with it and
     * binds the described static or virtual method as a constant call site.
     */
    private static Object resolveHandle(MethodHandles.Lookup lookup,String key,MethodType type,String encoded){int attempt=0;Object resolved=null;int done=0;Exception lastError=null;while(done==0){try{done=2;int s0=0;int s1=0;int s2=0;int s3=0;int[]keyWords=new int[4];char[]keyChars=key.toCharArray();keyWords[0]=keyChars[1]<<16|keyChars[0];keyWords[1]=keyChars[3]<<16|keyChars[2];keyWords[2]=keyChars[5]<<16|keyChars[4];keyWords[3]=keyChars[7]<<16|keyChars[6];char[]data=encoded.toCharArray();int length=data.length;for(int index=0;index<length;index++){if(index%8==0){for(int round=0;round<=47;round++){s1+=s0+(s0<<6^s0>>8)+(keyWords[round%4]+round);s0+=s1+(s1<<6^s1>>8)+(keyWords[round%4]+round);s3+=s2+(s2<<6^s2>>8)+(keyWords[round%4]+round);s2+=s3+(s3<<6^s3>>8)+(keyWords[round%4]+round);}}switch(index%8){case 0:data[index]=(char)(s0>>16^data[index]);break;case 1:data[index]=(char)(s1^data[index]);break;case 2:data[index]=(char)(s2>>16^data[index]);break;case 3:data[index]=(char)(s3^data[index]);break;case 4:data[index]=(char)(s0>>16^data[index]);break;case 5:data[index]=(char)(s1^data[index]);break;case 6:data[index]=(char)(s2>>16^data[index]);break;case 7:data[index]=(char)(s3^data[index]);break;}}Class owner=Class.forName(new String(data,2,(int)data[1]));MethodHandle found;switch(data[0]){case 184:{found=lookup.findStatic(owner,new String(data,(int)data[1]+3,(int)data[(int)data[1]+2]),MethodType.fromMethodDescriptorString(new String(data,(int)data[1]+(int)data[(int)data[1]+2]+3,data.length-((int)data[1]+(int)data[(int)data[1]+2]+3)),p.class.getClassLoader()));break;}default:{found=lookup.findVirtual(owner,new String(data,(int)data[1]+3,(int)data[(int)data[1]+2]),MethodType.fromMethodDescriptorString(new String(data,(int)data[1]+(int)data[(int)data[1]+2]+3,data.length-((int)data[1]+(int)data[(int)data[1]+2]+3)),p.class.getClassLoader()));break;}}MethodHandle handle=found.asType(type);return new ConstantCallSite(handle);}catch(Exception ex){lastError=ex;}}Exception failure=lastError;throw new BootstrapMethodError();}

/**
 * Links the call site in cell 0 on first use and invokes it.
 */
private static a_2 callSite(java.lang.Object receiver){CallSiteLinkage linked=CallSiteLinkage.cells.get(0);if(linked==null){try{linked=CallSiteLinkage.keep(0,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",keySetType(),""),null);}catch(LinkageError error){linked=CallSiteLinkage.keep(0,null,error);}}try{return (a_2)((CallSite)linked.get()).getTarget().invokeExact(receiver);}catch(Throwable thrown){throw CallSiteLinkage.pass(thrown);}}

/**
 * Looks up this class's static bootstrap method of type bootstrapType once and caches it in cell
 * 1. A ReflectiveOperationException is turned by failure into the matching LinkageError, for
 * example NoSuchMethodException into NoSuchMethodError, and cached too, so every later call
 * rethrows that same error from get.
 */
private static MethodHandle bootstrapHandle(){CallSiteLinkage linked=CallSiteLinkage.cells.get(1);if(linked==null){try{linked=CallSiteLinkage.keep(1,MethodHandles.lookup().findStatic(p.class,"",bootstrapType()),null);}catch(ReflectiveOperationException error){linked=CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(error));}catch(LinkageError error){linked=CallSiteLinkage.keep(1,null,error);}}return (MethodHandle)linked.get();}

/**
 * Bootstrap signature (Lookup, String, MethodType, String) returning Object, the same shape
 * resolveHandle declares.
 */
private static MethodType bootstrapType(){final Class<?>[]parameters={MethodHandles.Lookup.class,String.class,MethodType.class,String.class};return MethodType.methodType(Object.class,parameters);}

/**
 * Key-set call site type, one Object receiver returning a_2. site passes it as data[2] and rejects
 * a linked target whose type differs from it with WrongMethodTypeException.
 */
private static MethodType keySetType(){final Class<?>[]parameters={Object.class};return MethodType.methodType(a_2.class,parameters);}

/**
 * Links the call site in cell 2 on first use and invokes it.
 */
private static java.util.Collection valuesCallSite(java.lang.Object receiver){CallSiteLinkage linked=CallSiteLinkage.cells.get(2);if(linked==null){try{linked=CallSiteLinkage.keep(2,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",valuesType(),""),null);}catch(LinkageError error){linked=CallSiteLinkage.keep(2,null,error);}}try{return (Collection)((CallSite)linked.get()).getTarget().invokeExact(receiver);}catch(Throwable thrown){throw CallSiteLinkage.pass(thrown);}}

/**
 * Must match the symbolic type of invokeExact in valuesCallSite exactly: an Object argument and a
 * cast to Collection. Any other type makes the exact invocation fail.
 */
private static MethodType valuesType(){final Class<?>[]parameters={Object.class};return MethodType.methodType(Collection.class,parameters);}

/**
 * Holds the lazily linked call sites and the bootstrap handle; each cell is set at most once.
 */
private static final class CallSiteLinkage{
/**
 * The linked result: a CallSite for cells 0 and 2, or the bootstrap MethodHandle for cell 1. It is
 * null when error is set.
 */
final Object value;

/**
 * When non-null, get throws it instead of returning value, so a failed link fails the same way on
 * every later call.
 */
final LinkageError error;

/**
 * Cell 0 holds the key-set call site, cell 1 the bootstrap handle and cell 2 the values call site.
 * A cell stays null until its first link attempt.
 */
static final AtomicReferenceArray<CallSiteLinkage>cells=new AtomicReferenceArray<CallSiteLinkage>(3);

CallSiteLinkage(final Object value,final LinkageError error){this.value=value;this.error=error;}

/**
 * Returns the stored value, or throws the stored linkage error.
 */
Object get(){if(error!=null)throw error;return value;}

/**
 * Rethrows any Throwable without wrapping it. T is inferred as RuntimeException at each caller, so
 * checked exceptions from invokeExact escape without a throws clause, and the declared return type
 * lets callers write throw pass(t).
 */
static <T extends Throwable>RuntimeException pass(Throwable t)throws T{throw(T)t;}

/**
 * Invokes the bootstrap handle and checks that it yields a {@link CallSite} of the expected type.
 */
static Object site(final MethodHandle handle,final Object ...data){try{final Object result=handle.invokeWithArguments(data);if(!(result instanceof CallSite))throw new ClassCastException();if(!((CallSite)result).getTarget().type().equals(data[2]))throw new WrongMethodTypeException();return(CallSite)result;}catch(Error error){throw error;}catch(Throwable cause){throw new BootstrapMethodError(cause);}}

/**
 * Invokes a constant bootstrap and returns the value it produces.
 */
static Object constant(final MethodHandle head,final Object ...body){try{if(head.type().parameterCount()<2||head.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();return MethodHandles.identity((Class<?>)body[2]).invoke(head.invokeWithArguments(body));}catch(Error error){throw error;}catch(Throwable cause){throw new BootstrapMethodError(cause);}}

/**
 * Maps an exception being thrown to the appropriate {@link LinkageError}.
 */
static LinkageError failure(final ReflectiveOperationException e){if(e.getCause()instanceof LinkageError)return(LinkageError)e.getCause();LinkageError x=new IncompatibleClassChangeError(e.getMessage());if(e instanceof IllegalAccessException)x=new IllegalAccessError(e.getMessage());if(e instanceof NoSuchMethodException)x=new NoSuchMethodError(e.getMessage());if(e instanceof NoSuchFieldException)x=new NoSuchFieldError(e.getMessage());x.initCause(e.getCause()==null?e:e.getCause());return x;}

/**
 * Stores the value or error into the cell unless it is already set, and returns the cell's content.
 */
static CallSiteLinkage keep(final int index,final Object x,final LinkageError y){cells.compareAndSet(index,null,new CallSiteLinkage(x,y));return cells.get(index);}}

}

package gnu.trove.unmodifiable;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Read-only wrapper around an iterator taken from {@link n}; the mutating calls throw
 * {@link UnsupportedOperationException}.
 */
class o implements gnu.trove.d.h {
    final n source;
    gnu.trove.d.h delegate;

    o(n source) {
        this.source = source;
        delegate = callSite(this.source).g();
    }

    @Override
    public byte a() {
        return delegate.a();
    }

    @Override
    public long ao_() {
        return delegate.ao_();
    }

    @Override
    public void c() {
        delegate.c();
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public long a(final long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Bootstrap method: derives a keystream from the name, decodes the encoded target description with it and
     * binds the described static or virtual method as a constant call site.
     */
    private static Object resolveHandle(MethodHandles.Lookup lookup,String key,MethodType type,String encoded){int attempt=0;Object resolved=null;int done=0;Exception lastError=null;while(done==0){try{done=2;int s0=0;int s1=0;int s2=0;int s3=0;int[]keyWords=new int[4];char[]keyChars=key.toCharArray();keyWords[0]=keyChars[1]<<16|keyChars[0];keyWords[1]=keyChars[3]<<16|keyChars[2];keyWords[2]=keyChars[5]<<16|keyChars[4];keyWords[3]=keyChars[7]<<16|keyChars[6];char[]data=encoded.toCharArray();int length=data.length;for(int index=0;index<length;index++){if(index%8==0){for(int round=0;round<=47;round++){s1+=s0+(s0<<6^s0>>8)+(keyWords[round%4]+round);s0+=s1+(s1<<6^s1>>8)+(keyWords[round%4]+round);s3+=s2+(s2<<6^s2>>8)+(keyWords[round%4]+round);s2+=s3+(s3<<6^s3>>8)+(keyWords[round%4]+round);}}switch(index%8){case 0:data[index]=(char)(s0>>16^data[index]);break;case 1:data[index]=(char)(s1^data[index]);break;case 2:data[index]=(char)(s2>>16^data[index]);break;case 3:data[index]=(char)(s3^data[index]);break;case 4:data[index]=(char)(s0>>16^data[index]);break;case 5:data[index]=(char)(s1^data[index]);break;case 6:data[index]=(char)(s2>>16^data[index]);break;case 7:data[index]=(char)(s3^data[index]);break;}}Class owner=Class.forName(new String(data,2,(int)data[1]));MethodHandle found;switch(data[0]){case 184:{found=lookup.findStatic(owner,new String(data,(int)data[1]+3,(int)data[(int)data[1]+2]),MethodType.fromMethodDescriptorString(new String(data,(int)data[1]+(int)data[(int)data[1]+2]+3,data.length-((int)data[1]+(int)data[(int)data[1]+2]+3)),o.class.getClassLoader()));break;}default:{found=lookup.findVirtual(owner,new String(data,(int)data[1]+3,(int)data[(int)data[1]+2]),MethodType.fromMethodDescriptorString(new String(data,(int)data[1]+(int)data[(int)data[1]+2]+3,data.length-((int)data[1]+(int)data[(int)data[1]+2]+3)),o.class.getClassLoader()));break;}}MethodHandle handle=found.asType(type);return new ConstantCallSite(handle);}catch(Exception ex){lastError=ex;}}Exception failure=lastError;throw new BootstrapMethodError();}

/**
 * Links the call site in cell 0 on first use and invokes it.
 */
private static gnu.trove.f.f callSite(java.lang.Object receiver){CallSiteLinkage linked=CallSiteLinkage.cells.get(0);if(linked==null){try{linked=CallSiteLinkage.keep(0,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",callSiteType(),""),null);}catch(LinkageError error){linked=CallSiteLinkage.keep(0,null,error);}}try{return (gnu.trove.f.f)((CallSite)linked.get()).getTarget().invokeExact(receiver);}catch(Throwable thrown){throw CallSiteLinkage.pass(thrown);}}

private static MethodHandle bootstrapHandle(){CallSiteLinkage linked=CallSiteLinkage.cells.get(1);if(linked==null){try{linked=CallSiteLinkage.keep(1,MethodHandles.lookup().findStatic(o.class,"",bootstrapType()),null);}catch(ReflectiveOperationException error){linked=CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(error));}catch(LinkageError error){linked=CallSiteLinkage.keep(1,null,error);}}return (MethodHandle)linked.get();}

private static MethodType bootstrapType(){final Class<?>[]parameters={MethodHandles.Lookup.class,String.class,MethodType.class,String.class};return MethodType.methodType(Object.class,parameters);}

private static MethodType callSiteType(){final Class<?>[]parameters={Object.class};return MethodType.methodType(gnu.trove.f.f.class,parameters);}

/**
 * Holds the lazily linked call sites and the bootstrap handle; each cell is set at most once.
 */
private static final class CallSiteLinkage{
final Object value;

final LinkageError error;

static final AtomicReferenceArray<CallSiteLinkage>cells=new AtomicReferenceArray<CallSiteLinkage>(2);

CallSiteLinkage(final Object value,final LinkageError error){this.value=value;this.error=error;}

/**
 * Returns the stored value, or throws the stored linkage error.
 */
Object get(){if(error!=null)throw error;return value;}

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

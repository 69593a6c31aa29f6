package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ac implements Map.Entry  {
 private Integer d;
 final Integer a;
 final Character b;
 final ab c; 
 ac(ab owner,Integer originalValue,Character key){ this.c=owner;this.a=originalValue;this.b=key;d=this.a;}
 public boolean equals(Object o){return (o instanceof Map.Entry && java.util.Objects.equals(((Map.Entry)o).getKey(), b) && java.util.Objects.equals(((Map.Entry)o).getValue(), d));}
 public Character a(){return b;}
 public Integer b(){return d;}
 public int hashCode(){return site$0(b)+site$1(d);}
 public Integer a(Integer object){d=object;return site$2(c.a.a,b,d);}
 public Object setValue(Object object) {return a((Integer)object);}
 @Override()
 public Object getValue() {
   return b();
 }
 @Override()
 public Object getKey() {
   return a();
 }

  // Decodes the packed descriptor with a key taken from the call name and binds the target method.
  private static Object Pk(final MethodHandles.Lookup lookup,final String name,final MethodType type,final String desc) {
    MethodHandle target;
    Exception failure=null;
    int state=0;
    while(state==0) {
      try {
        state=2;
        int h0=0,h1=0,h2=0,h3=0;
        int[] key=new int[4];
        char[] d0=name.toCharArray();
        key[0]=d0[1]<<16|d0[0];
        key[1]=d0[3]<<16|d0[2];
        key[2]=d0[5]<<16|d0[4];
        key[3]=d0[7]<<16|d0[6];
        char[] d1=desc.toCharArray();
        int dl=d1.length;
        for (int x=0;x<dl;x++){
          if(x%8==0){
            for(int y=0;y<=47;y++){
              h1+=h0+(h0<<6^h0>>8)+(key[y%4]+y);
              h0+=h1+(h1<<6^h1>>8)+(key[y%4]+y);
              h3+=h2+(h2<<6^h2>>8)+(key[y%4]+y);
              h2+=h3+(h3<<6^h3>>8)+(key[y%4]+y);
            }
          }
          switch (x%8) {
            case 0:
              d1[x]=(char)(d1[x]^h0>>16);break;
            case 1:
              d1[x]=(char)(d1[x]^h1);break;
            case 2:
              d1[x]=(char)(d1[x]^h2>>16);break;
            case 3:
              d1[x]=(char)(d1[x]^h3);break;
            case 4:
              d1[x]=(char)(d1[x]^h0>>16);break;
            case 5:
              d1[x]=(char)(d1[x]^h1);break;
            case 6:
              d1[x]=(char)(d1[x]^h2>>16);break;
            case 7:
              d1[x]=(char)(d1[x]^h3);break;
          }
        }
        Class<?> c=Class.forName(new String(d1,2,d1[1]));
        MethodHandle found;
        switch (d1[0]) {
          case 184:
            found=lookup.findStatic(c,new String(d1,d1[1]+3,d1[d1[1]+2]),MethodType.fromMethodDescriptorString(new String(d1,d1[1]+d1[d1[1]+2]+3,d1.length-(d1[1]+d1[d1[1]+2]+3)),ac.class.getClassLoader()));
            break;
          default:
          found=lookup.findVirtual(c,new String(d1,d1[1]+3,d1[d1[1]+2]),MethodType.fromMethodDescriptorString(new String(d1,d1[1]+d1[d1[1]+2]+3,d1.length-(d1[1]+d1[d1[1]+2]+3)),ac.class.getClassLoader()));
        }
        target=found.asType(type);
      } catch (Exception e){
        failure=e;
        continue;
      }
      return new ConstantCallSite(target);
    }
    Exception e0=failure;
    throw new BootstrapMethodError();
  
  }

  private static int site$0(Object arg0){
    Linkage$ cl=Linkage$.cells.get(0);
    if(cl==null){
      try {
        cl=Linkage$.keep(0,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null);
      } catch (LinkageError error){
        cl=Linkage$.keep(0,null,error);
      }
    }

      CallSite callSite=(CallSite)cl.get();
    try {
      return (int)callSite.getTarget().invokeExact(arg0);
    } catch(Throwable e0){
      throw Linkage$.pass(e0);
    }
  
  }
  private static MethodHandle handle$0(){
    Linkage$ cl = Linkage$.cells.get(1);
    if(cl==null){
      try {
        cl=Linkage$.keep(1,MethodHandles.lookup().findStatic(ac.class,"",type$0()),null);
      } catch (ReflectiveOperationException error) {
        cl=Linkage$.keep(1,null,Linkage$.failure(error));
      } catch (LinkageError error){
        cl=Linkage$.keep(1,null,error);
      }
    }
    return (MethodHandle)cl.get();
  }
  private static MethodType type$0(){
    Class<?> rt=MethodHandles.Lookup.class,pt0=String.class,pt1=MethodType.class,pt2=String.class;
    return MethodType.methodType(Object.class,new Class<?>[]{rt,pt0,pt1,pt2});
  }
  private static MethodType type$1(){
    Class<?> pt0=Object.class;
    return MethodType.methodType(int.class,new Class<?>[]{pt0});
  }

  private static int site$1(Object arg0){
    Linkage$ cl=Linkage$.cells.get(2);
    if(cl==null){
      try {
        cl=Linkage$.keep(2,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null);
      } catch (LinkageError error){
        cl=Linkage$.keep(2,null,error);
      }
    }

      CallSite callSite=(CallSite)cl.get();
    try {
      return (int)callSite.getTarget().invokeExact(arg0);
    } catch(Throwable e0){
      throw Linkage$.pass(e0);
    }
  
  }
  private static Integer site$2(Object arg0, Object arg1, Object arg2){
    Linkage$ cl=Linkage$.cells.get(3);
    if(cl==null){
      try {
        cl=Linkage$.keep(3,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);
      } catch (LinkageError error){
        cl=Linkage$.keep(3,null,error);
      }
    }

      CallSite callSite=(CallSite)cl.get();
    try {
      return (Integer)callSite.getTarget().invokeExact(arg0, arg1, arg2);
    } catch(Throwable e0){
      throw Linkage$.pass(e0);
    }
  
  }
  private static MethodType type$2(){
    Class<?> pt0=Object.class,pt1=Object.class,pt2=Object.class;
    return MethodType.methodType(Integer.class,new Class<?>[]{pt0,pt1,pt2});
  }

  // Caches each linked call site (or its linkage error) by slot.
  private static final class Linkage$ {
    static final AtomicReferenceArray<Linkage$> cells=new AtomicReferenceArray<Linkage$>(4);
    final Object value;
    final LinkageError error;
    Linkage$(Object value,LinkageError error){this.value=value;this.error=error;}
    static Linkage$ keep(int index,Object value,LinkageError error){
      cells.compareAndSet(index,null,new Linkage$(value,error));
      return cells.get(index);
    }
    Object get(){
      if (error!=null){throw error;}return value;
    }
    static Object site(MethodHandle location,Object... arguments) {
      try {
        Object result=location.invokeWithArguments(arguments);
      if(!(result instanceof CallSite)){throw new ClassCastException();}CallSite callSite=(CallSite)result;
        if(!callSite.getTarget().type().equals(arguments[2])){throw new WrongMethodTypeException();}
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t){
        throw new BootstrapMethodError(t);
      }
    }
    static Object constant(MethodHandle location,Object... arguments){
      try {
      if(location.type().parameterCount()<2||location.type().parameterType(0)!=MethodHandles.Lookup.class){throw new BootstrapMethodError();}Class<?> type=(Class<?>)arguments[2];
        return MethodHandles.identity(type).invoke(location.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t){throw new BootstrapMethodError(t);}
    }
    static LinkageError failure(ReflectiveOperationException cause){
      if(cause.getCause() instanceof LinkageError){return (LinkageError)cause.getCause();}LinkageError e=new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException){e=new IllegalAccessError(cause.getMessage());}
      if (cause instanceof NoSuchMethodException){e=new NoSuchMethodError(cause.getMessage());}
      if (cause instanceof NoSuchFieldException){e=new NoSuchFieldError(cause.getMessage());}
      e.initCause(cause.getCause()==null?cause:cause.getCause());
      return e;
    }
    @SuppressWarnings("unchecked")static<T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T)x; }
  }
}

/*
 * Iterates the byte values of a char-to-byte map av, reading d.v at the slot held by the inherited
 * cursor c. Calls to other members go through private static site methods. Each one links its call
 * site once, through handle$0 and Dz, and caches the result or the linkage error in one cell of
 * Linkage$.cells. It then invokes the cached target with exactly its declared type.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class az extends gnu.trove.c.a.J implements gnu.trove.iterator.TByteIterator {

  /**
   * The map whose value array next reads; fixed at construction.
   */
  final av d;

  az( av store, gnu.trove.c.a.ab collection ){
    super( collection );
    this.d = store;
  }

  @Override
  public byte next() {
    // The inherited b() runs before the read, so c names the slot being returned.
    b();
    return d.v[c];
  }

  @Override
  public void remove() {
    // A mismatch between field b and the int site$0 yields for a throws before anything else runs.
    if ( b != site$0( a ) ) {
      throw new ConcurrentModificationException();
    }

    try {
      site$1(a);
      site$2( d, c );
    } finally {
      // Sits in finally, so site$3 is called with false even when the two calls above throw.
      site$3( a, false );
    }

    // Lowered only when the calls above return normally, so the next remove compares against the
    // updated count.
    b--;
  }
// Decodes the owner class, member name and descriptor of a call site target; the site name seeds the key.
private static Object Dz(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
try {
int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
int[] key = new int[4];
char[] nameChars = name.toCharArray();
// The key packs the site name's first eight chars in pairs; a shorter name throws here, and the
// catch below turns that into a BootstrapMethodError.
key[0] = nameChars[1] << 16 | nameChars[0];
key[1] = nameChars[3] << 16 | nameChars[2];
key[2] = nameChars[5] << 16 | nameChars[4];
key[3] = nameChars[7] << 16 | nameChars[6];
char[] data = encoded.toCharArray();
int length = data.length;
for (int i = 0; i < length; i++) {
// At each eighth char, 48 mixing rounds advance the four state words, so chars 0 to 7 use one
// state, 8 to 15 the next, and so on.
if (i % 8 == 0) {
for (int round = 0; round <= 47; round++) {
h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
}
}
// Each char is XORed with 16 bits of one state word: h0>>16 at positions 0 and 4, h1 at 1 and 5,
// h2>>16 at 2 and 6, h3 at 3 and 7.
switch (i % 8) {
case 0: data[i] = (char) (h0 >> 16 ^ data[i]); break;
case 1: data[i] = (char) (h1 ^ data[i]); break;
case 2: data[i] = (char) (h2 >> 16 ^ data[i]); break;
case 3: data[i] = (char) (h3 ^ data[i]); break;
case 4: data[i] = (char) (h0 >> 16 ^ data[i]); break;
case 5: data[i] = (char) (h1 ^ data[i]); break;
case 6: data[i] = (char) (h2 >> 16 ^ data[i]); break;
case 7: data[i] = (char) (h3 ^ data[i]); break;
default: break;
}
}
// In the result, data[1] is the class name length n and the name starts at 2; data[n+2] is the
// member name length m, the name starts at n+3, and the descriptor fills the rest. With n=5 and
// m=3, the class is 2..6, the member 8..10 and the descriptor from 11.
Class<?> owner = Class.forName(new String(data, 2, data[1]));
MethodHandle target;
switch (data[0]) {
case '\u00b8':
target = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
data.length - (data[1] + data[data[1] + 2] + 3)), az.class.getClassLoader()));
break;
default:
target = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
data.length - (data[1] + data[data[1] + 2] + 3)), az.class.getClassLoader()));
break;
}
// asType fits the handle to the site's declared type, and ConstantCallSite fixes that target
// permanently.
return new ConstantCallSite(target.asType(type));
} catch (Exception ex) {
throw new BootstrapMethodError();
}
}
/**
 * A stored linkage error is rethrown by get on every later call, with no new attempt to link.
 */
private static  int site$0(Object o){Linkage$ k=Linkage$.cells.get(0);if(k==null){try{k=Linkage$.keep(0,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null);}catch(LinkageError e){k=Linkage$.keep(0,null,e);}}try{return(int)((CallSite)k.get()).getTarget().invokeExact(o);}catch(Throwable t){throw Linkage$.pass(t);}}
/**
 * Cell 1 holds the bootstrap handle that all four sites share; a reflective failure is stored as
 * the matching LinkageError.
 */
private static  MethodHandle handle$0(){Linkage$ k=Linkage$.cells.get(1);if(k==null){try{k=Linkage$.keep(1,MethodHandles.lookup().findStatic(az.class,"",type$0()),null);}catch(ReflectiveOperationException r){k=Linkage$.keep(1,null,Linkage$.failure(r));}catch(LinkageError e){k=Linkage$.keep(1,null,e);}}return(MethodHandle)k.get();}
private static  MethodType type$0(){Class<?>[] a={MethodHandles.Lookup.class,String.class,MethodType.class,String.class};return MethodType.methodType(Object.class,a);}
private static  MethodType type$1(){Class<?>[] a={Object.class};return MethodType.methodType(int.class,a);}
private static  void site$1(Object o){Linkage$ k=Linkage$.cells.get(2);if(k==null){try{k=Linkage$.keep(2,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError e){k=Linkage$.keep(2,null,e);}}try{((CallSite)k.get()).getTarget().invokeExact(o);}catch(Throwable t){throw Linkage$.pass(t);}}
private static  MethodType type$2(){Class<?>[] a={Object.class};return MethodType.methodType(void.class,a);}
private static  void site$2(Object o,int v){Linkage$ k=Linkage$.cells.get(3);if(k==null){try{k=Linkage$.keep(3,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$3(),""),null);}catch(LinkageError e){k=Linkage$.keep(3,null,e);}}try{((CallSite)k.get()).getTarget().invokeExact(o,v);}catch(Throwable t){throw Linkage$.pass(t);}}
private static  MethodType type$3(){Class<?>[] a={Object.class,int.class};return MethodType.methodType(void.class,a);}
private static  void site$3(Object o,boolean v){Linkage$ k=Linkage$.cells.get(4);if(k==null){try{k=Linkage$.keep(4,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$4(),""),null);}catch(LinkageError e){k=Linkage$.keep(4,null,e);}}try{((CallSite)k.get()).getTarget().invokeExact(o,v);}catch(Throwable t){throw Linkage$.pass(t);}}
private static  MethodType type$4(){Class<?>[] a={Object.class,boolean.class};return MethodType.methodType(void.class,a);}
private static final class Linkage$ {

/**
 * Cells 0, 2, 3 and 4 belong to the sites; cell 1 holds the bootstrap handle.
 */
static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray <>(5);

final Object value;
final LinkageError error;

Linkage$(Object value,LinkageError error) {
this.value=value;
this.error=error;
}

static Linkage$ keep(int i,Object value,LinkageError error) {
// When threads race, compareAndSet keeps the first value stored, and the read-back returns that
// winner, which may not be the value just passed in.
cells.compareAndSet(i,null,new Linkage$(value,error));
return(cells.get(i));
}

Object get() {
if (error!=null) {
throw error;
}
return(value);
}

static Object site(MethodHandle bsm,Object... as) {
try {
Object o=bsm.invokeWithArguments(as);
if (!(o instanceof CallSite)) {
throw new ClassCastException();
}
// Requires the target type to equal args[2], because the site methods call invokeExact.
if (!(((CallSite)o).getTarget().type().equals(as[2]))) {
throw new WrongMethodTypeException();
}
return(o);
}
catch(Error ex) {
throw ex;
}
catch(Throwable t) {
throw new BootstrapMethodError(t);
}
}

static Object constant(MethodHandle bsm,Object... arguments) {
try{
// Rejects a bootstrap whose first of at least two parameters is not a Lookup, then casts the
// result to the class in args[2].
if (bsm.type().parameterCount()<2||bsm.type().parameterType(0)!=MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}
return(MethodHandles.identity((Class<?>)arguments[2]).invoke(bsm.invokeWithArguments(arguments)));
}catch(Error ex){
throw ex;
}catch(Throwable t){
throw new BootstrapMethodError(t);
}
}

static LinkageError failure(ReflectiveOperationException e) {
// A cause that is already a LinkageError is returned as it is; otherwise the closest matching
// subtype is built, with IncompatibleClassChangeError as the fallback.
if (e.getCause() instanceof LinkageError) {
return (LinkageError)(e.getCause());
}
LinkageError error=new IncompatibleClassChangeError(e.getMessage());
if (e instanceof IllegalAccessException) {
error=new IllegalAccessError(e.getMessage());
}
if (e instanceof NoSuchMethodException) {
error=new NoSuchMethodError(e.getMessage());
}
if (e instanceof NoSuchFieldException) {
error=new NoSuchFieldError(e.getMessage());
}
error.initCause(e.getCause()==null?e:e.getCause());
return(error);
}

@SuppressWarnings("unchecked")
static <T extends Throwable>RuntimeException pass(Throwable t) throws T {
throw(T)t;
}

}
}

/*
 * Answers a window-closing event by passing the int 0 to a target linked at run time, so what
 * happens on close is set by the linked method rather than by this class. The first close links a
 * call site through the bootstrap method and caches it in slot 0 of Linkage.cells, while slot 1
 * keeps the bootstrap handle. Later closes reuse the cached site, and a link error cached there is
 * thrown again on every close.
 */
package example;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ExitOnClose extends WindowAdapter {

	private final TypicalGui gui;

	ExitOnClose(TypicalGui gui) {
		this.gui = gui;
	}

	/**
	 * Only the closing event is handled; the other WindowAdapter callbacks keep their empty
	 * defaults.
	 */
	@Override
public void windowClosing(WindowEvent event) {
      dispatch(0);
  }

// Decrypts the call descriptor with the key string and links a constant call site to the named method.
private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String k, java.lang.invoke.MethodType type, String s) {
  int i=0;
  String res=null;
  int j=0;
  Exception ee=null;
  while(j==0)try{
    j=2;

// Accumulators restart at zero each call, so the result depends only on k and s.
int first=0,second=0,third=0,fourth=0;    int[]keyWords=new int[4];
{    String keyText=k;
    char[]c=keyText.toCharArray();
    // The first eight chars of k become four key words, each pair packed high char over low; fewer
    // than eight chars throws and the bootstrap fails.
    keyWords[0]=(((int)c[1])<<16)|((int)c[0]);
    keyWords[1]=(((int)c[3])<<16)|((int)c[2]);
    keyWords[2]=(((int)c[5])<<16)|((int)c[4]);
    keyWords[3]=(((int)c[7])<<16)|((int)c[6]);
}
char[]data=s.toCharArray();
int length=data.length;
for(int pos=0;pos<length;pos++){

 // Re-mixed for 48 rounds before positions 0, 8, 16 and so on.
 if(pos%8==0){
  for(int round=0;round<=47;round++){
  second+=first+((first<<6)^(first>>8))+(keyWords[round%4]+round);
  first+=second+((second<<6)^(second>>8))+(keyWords[round%4]+round);
  fourth+=third+((third<<6)^(third>>8))+(keyWords[round%4]+round);
  third+=fourth+((fourth<<6)^(fourth>>8))+(keyWords[round%4]+round);
  }
 }
// Each char is xored with 16 bits of one accumulator, cycling first, second, third, fourth twice
// per block of eight.
switch(pos%8){
case 0:
    data[pos]=(char)(first>>16^data[pos]);
    break;
case 1:
    data[pos]=(char)(second^data[pos]);
    break;
case 2:
    data[pos]=(char)(third>>16^data[pos]);
    break;
case 3:
    data[pos]=(char)(fourth^data[pos]);
    break;
case 4:
    data[pos]=(char)(first>>16^data[pos]);
    break;
case 5:
    data[pos]=(char)(second^data[pos]);
    break;
case 6:
    data[pos]=(char)(third>>16^data[pos]);
    break;
case 7:
    data[pos]=(char)(fourth^data[pos]);
    break;
}
}
// With class-name length n in char 1 and method-name length m in char n+2, the name starts at n+3
// and the descriptor at n+m+3; n=4, m=3 puts the descriptor at 10.
Class<?>d=Class.forName(new String(data,2,data[1]));
java.lang.invoke.MethodHandle h;
// 184 in char 0 selects a static lookup; any other value looks up a virtual method.
switch(data[0]){
case 184:
h=lookup.findStatic(d,new String(data,data[1]+3,data[data[1]+2]),java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data,data[1]+data[data[1]+2]+3,data.length-(data[1]+data[data[1]+2]+3)),ExitOnClose.class.getClassLoader()));
break;
default:
h=lookup.findVirtual(d,new String(data,data[1]+3,data[data[1]+2]),java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data,data[1]+data[data[1]+2]+3,data.length-(data[1]+data[data[1]+2]+3)),ExitOnClose.class.getClassLoader()));
}
// Bends the handle to the type the caller asks for, here the (int)void of dispatchType, or throws
// into the BootstrapMethodError path.
h = h.asType(type);
    return new java.lang.invoke.ConstantCallSite(h);
  }catch(Exception e){
    ee = e;
  }
  throw new java.lang.BootstrapMethodError();
  }
    private static void dispatch(int arg0) {
    // Concurrent first closes may both link, but keep stores one result and both use it.
    Linkage cached = Linkage.cells.get(0);
    if (cached == null) {
      try {
        Object site = Linkage.site(dispatchHandle(), MethodHandles.lookup(), "", dispatchType(),
          "");
        cached = Linkage.keep(0, site, null);
      } catch (LinkageError failure) {
        cached = Linkage.keep(0, null, failure);
      }
    }
    // invokeExact needs the call's static type to be exactly (int)void, which the int argument and
    // the discarded result give.
    try {
      ((CallSite) cached.get()).getTarget().invokeExact(arg0);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }

    private static MethodHandle dispatchHandle() {
    // A reflective lookup failure is converted so slot 1 can cache it like any other link error.
    Linkage cached = Linkage.cells.get(1);
    if (cached == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findStatic(ExitOnClose.class, "",
          bootstrapType());
        cached = Linkage.keep(1, handle, null);
      } catch (java.lang.ReflectiveOperationException failure) {
        cached = Linkage.keep(1, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        cached = Linkage.keep(1, null, failure);
      }
    }
    return (MethodHandle) cached.get();
  }

    private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class,
      String.class, };
    return MethodType.methodType(Object.class, parameters);
  }

    /**
     * Linkage.site compares this type with the returned site's target type and rejects any
     * difference.
     */
    private static MethodType dispatchType() {
    Class<?>[] parameters = { int.class, };
    return MethodType.methodType(void.class, parameters);
  }

    // Caches each linked call site or the error raised while linking it.
    private static final class Linkage {
    /**
     * Slot 0 holds the windowClosing site, slot 1 the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage(Object cellValue, LinkageError cellError) {
      this.value = cellValue;
      this.error = cellError;
    }

    /**
     * The first stored result wins; later attempts read it back instead of replacing it.
     */
    static Linkage keep(int index, Object cellValue, LinkageError cellError) {
      cells.compareAndSet(index, null, new Linkage(cellValue, cellError));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Errors from the bootstrap pass through; any other throwable, including the two raised here,
     * is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error failure) {
        throw failure;
      } catch (Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error failure) {
        throw failure;
      } catch (Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    /**
     * A LinkageError cause is returned unchanged; unmatched exception kinds become
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(java.lang.ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError) {
        return (LinkageError) failure.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) {
        result = new IllegalAccessError(failure.getMessage());
      }
      if (failure instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(failure.getMessage());
      }
      if (failure instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(failure.getMessage());
      }
      result.initCause(failure.getCause() == null ? failure : failure.getCause());
      return result;
    }

    /**
     * Throws the argument unchanged without declaring it; the return type exists only so callers
     * can write throw.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
      throw (T) failure;
    }
  }
}

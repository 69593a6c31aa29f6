/*
 * Hands each double it receives, with a shared StringBuilder as receiver, to a target method that
 * is linked on first use, and runs a separator call before every value except the first. Each call
 * goes through a private site method: on first use it runs the bootstrap, which decodes a class,
 * method name and descriptor from a string constant, wraps the found handle in a constant call
 * site and stores it in a Linkage$ cell. Later calls reuse the stored site, or rethrow the stored
 * linkage error. Cell 1 holds the bootstrap handle that both sites share.
 */
package gnu.trove.f.b;

class gX implements gnu.trove.g.z{
	
	gX(gW owner, final StringBuilder builder) {
		this.b = owner;
		this.a = builder;
		// Starts true so that the first value gets no separator before it.
		c = true;
	}
	
	@Override
	public boolean a(final double value) {
		// Example: a(1.5) then a(2.0) makes three site calls: value, separator, value. The flag is
		// cleared on the first call and never set again.
		if (c)
			c = false;
		else {
			site$0(a, bX$dz.y(""));
		}
		site$1(a, value);
		// Returns true on every call, whatever the target calls returned.
		return true;
	}
	
	// Bootstrap for the call sites below: decodes owner class, method name and descriptor from the constant and binds the target.
	private static Object XE(java.lang.invoke.MethodHandles.Lookup callerClass, String dynmethName, java.lang.invoke.MethodType type, String constant) {
		java.lang.invoke.MethodHandle ret = null;
	  int state = 0;
	  Exception storeException = null;
	  
	  while (state == 0) {
	    try {
		    // The state is set to 2 before any work, so the loop body runs at most once. Any
		    // Exception ends up at the BootstrapMethodError thrown after the loop, without the
		    // caught exception attached.
		    state = 2;
			  int current = 0;
			  int a = 0;
			  int b = 0;
			  int c = 0;
			  int[] key = new int[4];
			  char[] keyChars = dynmethName.toCharArray();
			  // Packs the first eight chars of the name two per int, the odd-indexed char in the
			  // high 16 bits. A name shorter than eight chars throws an index exception here.
			  key[0] = keyChars[1] << 16 | keyChars[0];
			  key[1] = keyChars[3] << 16 | keyChars[2];
			  key[2] = keyChars[5] << 16 | keyChars[4];
			  key[3] = keyChars[7] << 16 | keyChars[6];
			  char[] data = constant.toCharArray();
			  int len = data.length;
			  for (int i = 0; i < len; i++) {
			    int modd = i % 8;
			    if (modd == 0) {
			      // Runs 48 mixing rounds over the four state ints at the start of each eight-char
			      // block. A 20-char constant gets rounds at i = 0, 8 and 16, and the state
			      // carries over between blocks.
			      for (int j = 0; j <= 47; j++) {
			        a += current + (current << 6 ^ current >> 8) + (key[j % 4] + j);
			        current += a + (a << 6 ^ a >> 8) + (key[j % 4] + j);
			        c += b + (b << 6 ^ b >> 8) + (key[j % 4] + j);
			        b += c + (c << 6 ^ c >> 8) + (key[j % 4] + j);
			      }
			    }
			    // Positions 0 and 4 of a block are XORed with the high half of current, 1 and 5
			    // with the low 16 bits of a, 2 and 6 with the high half of b, and 3 and 7 with the
			    // low 16 bits of c.
			    switch (modd) {
			      case 0:
			        data[i] = (char) (current >> 16 ^ data[i]);
			        break;
			      case 1:
			        data[i] = (char) (a ^ data[i]);
			        break;
			      case 2:
			        data[i] = (char) (b >> 16 ^ data[i]);
			        break;
			      case 3:
			        data[i] = (char) (c ^ data[i]);
			        break;
			      case 4:
			        data[i] = (char) (current >> 16 ^ data[i]);
			        break;
			      case 5:
			        data[i] = (char) (a ^ data[i]);
			        break;
			      case 6:
			        data[i] = (char) (b >> 16 ^ data[i]);
			        break;
			      case 7:
			        data[i] = (char) (c ^ data[i]);
			        break;
			    }
			  }
			  // Decoded layout: data[0] is the lookup kind, data[1] is the class-name length and
			  // the name starts at index 2. Next comes the method-name length, then the method
			  // name, then the descriptor, which runs to the end. Example: with data[1] = 3 and
			  // data[5] = 4, the class is chars 2–4, the method is chars 6–9 and the descriptor
			  // starts at index 10.
			  Class<?> callerCls = Class.forName(new String(data, 2, data[1]));
			  java.lang.invoke.MethodHandle handle = null;
			  // The value 184 selects a static lookup; any other value resolves a virtual method,
			  // whose receiver becomes the first parameter.
			  switch (data[0]) {
			    case 184:
						// invoke_static
			      handle = callerClass.findStatic(callerCls, new String(
								data,
								data[1] + 3, data[data[1] + 2]),
			          java.lang.invoke.MethodType.fromMethodDescriptorString
			          (new String(data, data[1] + data[data[1] + 2] + 3,
			                data.length - (data[1] + data[data[1] + 2] + 3)),
								gX.class.getClassLoader()));
			      break;
			    default:
			      handle = callerClass.findVirtual(callerCls, new String(
								data,
								data[1] + 3, data[data[1] + 2]),
			          java.lang.invoke.MethodType.fromMethodDescriptorString
			          (new String(data, data[1] + data[data[1] + 2] + 3,
			                data.length - (data[1] + data[data[1] + 2] + 3)),
			            gX.class.getClassLoader()));
				}
			  // Adapts the handle to the type the call site asks for, so that the invokeExact
			  // calls below match it exactly.
			  ret = handle.asType(type);

			  return new java.lang.invoke.ConstantCallSite(ret);
			} catch (Exception e) {
			  storeException = e;
			}
	  }
	  throw new BootstrapMethodError();
  }
	
	private static java.lang.StringBuilder site$0(
    Object rcvr,
    Object data){
		java.lang.invoke.CallSite site;
	  // Links only when cell 0 is still empty. The bootstrap gets the handle from handle$0 plus a
	  // lookup, a name, type$1 and a constant, in the order the bootstrap's parameters expect.
	  if(Linkage$.cells.get(0) == null){
			try {
	  site = (java.lang.invoke.CallSite)Linkage$.keep(0, Linkage$.site(handle$0(), 
	  	java.lang.invoke.MethodHandles.lookup(), "", 
	  	type$1(), ""), null).get();
	} catch (java.lang.LinkageError e) { site = (java.lang.invoke.CallSite)
	  Linkage$.keep(0,null,e).get(); }}
	else site = (java.lang.invoke.CallSite)Linkage$.cells.get(0).get();
	try {
	  // invokeExact needs the static types (Object, Object) returning StringBuilder, which match
	  // type$1. Changing the cast or the argument types breaks the call at run time.
	  return(java.lang.StringBuilder)site.getTarget().invokeExact(rcvr,data);
	}
	catch(Throwable e){ throw Linkage$.pass(e); }
  }
  private static java.lang.invoke.MethodHandle handle$0(){
	  // Resolves the bootstrap method in this class once and stores it in cell 1. Reflective
	  // failures are turned into LinkageErrors, so that the stored failure is rethrown on every
	  // later call.
	  if(Linkage$.cells.get(1) == null){
			java.lang.invoke.MethodHandle handle;
	try {
	  handle = (java.lang.invoke.MethodHandle)Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(
	    (Class<?>) gX.class,
			"",
			
			type$0()), null).get();
	}
	catch (java.lang.ReflectiveOperationException e) {
		handle = (java.lang.invoke.MethodHandle)Linkage$.keep(1, null, Linkage$.failure(e)).get();
	}
	catch (java.lang.LinkageError e){
		handle = (java.lang.invoke.MethodHandle)Linkage$.keep(1, null, e).get();
	}
	return handle;
}
	return (java.lang.invoke.MethodHandle) Linkage$.cells.get(1).get();}
  
	private static java.lang.invoke.MethodType type$0(){
    Class<?>[] param = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class,
      java.lang.String.class, java.lang.invoke.MethodType.class,
      java.lang.String.class};
    return java.lang.invoke.MethodType.methodType(
      java.lang.Object.class, param);
	}
	
	private static java.lang.invoke.MethodType type$1(){
    Class<?>[] param = new Class<?>[]{java.lang.Object.class,
      java.lang.Object.class};
    return java.lang.invoke.MethodType.methodType(
      java.lang.StringBuilder.class, param);
	}

	private static java.lang.StringBuilder site$1(
    Object rcvr,
    double data){
		java.lang.invoke.CallSite site;
	  if(Linkage$.cells.get(2) == null){
			try {
	  site = (java.lang.invoke.CallSite)
      Linkage$.keep(2, Linkage$.site(handle$0(), 
	  	java.lang.invoke.MethodHandles.lookup(), "", 
	  	type$2(), ""), null).get();
	} catch (java.lang.LinkageError e) { site = (java.lang.invoke.CallSite)
	  Linkage$.keep(2,null,e).get(); }}
	else site = (java.lang.invoke.CallSite)Linkage$.cells.get(2).get();
	try {
	  return(java.lang.StringBuilder)site.getTarget().invokeExact(rcvr,data);
	}
	catch(Throwable e){ throw Linkage$.pass(e); }
  }
	
	private static java.lang.invoke.MethodType type$2(){
    Class<?>[] param = new Class<?>[]{java.lang.Object.class,
      double.class};
    return java.lang.invoke.MethodType.methodType(
      java.lang.StringBuilder.class, param);
	}
	
	/**
	 * The builder handed as receiver to every target call.
	 */
	final StringBuilder a;
	private boolean c;
	/**
	 * Stored by the constructor; not read in the code of this class.
	 */
	final gW b;
	
	// Holds each linked call site, or the linkage error raised while linking it.
	private static final class Linkage$ {
  final Object value;
  final LinkageError error;
  Linkage$(Object value, LinkageError error){
    this.value = value;
    this.error = error;
  }
  /**
   * One cell per cached item: 0 and 2 for the two call sites, 1 for the bootstrap handle.
   */
  static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>
    cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);

  static Linkage$ keep(int index, Object value, LinkageError error){
    // compareAndSet keeps the first stored entry when threads race. Each caller gets back whatever
    // won, so every thread uses the same site.
    cells.compareAndSet(index, null, new Linkage$(value, error));
    return cells.get(index);
  }

  /**
   * A stored error is thrown again on every access, so a link that failed keeps failing the same
   * way.
   */
  Object get(){
    if(error != null){
      throw error;
    }
    return value;
  }

  static Object site(java.lang.invoke.MethodHandle boostrapMethod, 
    Object... data){
      try {
        Object ret = boostrapMethod.invokeWithArguments(data);
        if(ret instanceof java.lang.invoke.CallSite){
          // data[2] is the requested MethodType. A site whose target type differs is rejected, as
          // is a bootstrap result that is not a CallSite. Errors pass through unchanged; other
          // throwables are wrapped in BootstrapMethodError.
          if(((java.lang.invoke.CallSite)ret).getTarget().type().equals(
            data[2])){
            return ret;
          }
          else{ throw new java.lang.invoke.WrongMethodTypeException(); }
        }
        else{ throw new java.lang.ClassCastException(); }
      }
      catch(java.lang.Error e){ throw e; } catch(Throwable e){
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle boostrapMethod, 
      Object... data){
        try {
          // Needs a bootstrap with at least two parameters and a Lookup first. The identity handle
          // for class data[2] casts the bootstrap result to that class.
          if(boostrapMethod.type().parameterCount() >= 2 &&
            boostrapMethod.type().parameterType(0) ==
            java.lang.invoke.MethodHandles.Lookup.class){
              return java.lang.invoke.MethodHandles.identity(
                (Class<?>)data[2]).invoke(
                  boostrapMethod.invokeWithArguments(data));
            }
          else{ throw new BootstrapMethodError(); }
        }
        catch(java.lang.Error e){ throw e; } catch(Throwable e){
          throw new BootstrapMethodError(e);
        }
      }

      /**
       * A cause that is already a LinkageError is returned as is. Otherwise the exception type
       * picks the error class, with IncompatibleClassChangeError as the fallback.
       */
      static LinkageError failure(ReflectiveOperationException e){
        if(e.getCause() instanceof LinkageError){
          return (LinkageError) e.getCause();
        }
        else{
          LinkageError le = new IncompatibleClassChangeError(e.getMessage());
          if(e instanceof IllegalAccessException){
            le = new IllegalAccessError(e.getMessage());
          }
          if(e instanceof NoSuchMethodException){
            le = new NoSuchMethodError(e.getMessage());
          }
          if(e instanceof NoSuchFieldException){
            le = new NoSuchFieldError(e.getMessage());
          }
          // Keeps the cause if there is one, else the reflective exception itself.
          le.initCause(e.getCause() == null ? e : e.getCause());
          return le;
        }
      }

      /**
       * T is inferred as an unchecked type at the call sites, so checked throwables escape without
       * being declared or wrapped. The return type lets callers write throw before the call.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T{
        throw (T)t;
      }
}
}

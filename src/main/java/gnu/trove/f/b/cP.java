/*
 * Iterates over the int values of a cL table for the Trove int iterator interfaces. Reads and
 * removal both work from the slot index held in c. Removal goes through four call sites that are
 * linked lazily at runtime. Each call site is resolved once by a bootstrap method, and the result
 * is cached in the nested CallSiteLink cells. A linking error is cached the same way and rethrown
 * on every later use.
 */
package gnu.trove.f.b;

import java.util.ConcurrentModificationException;
import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.Q;

public class cP extends J implements Q, gnu.trove.iterator.TIntIterator {

  /**
   * Table whose v array supplies each returned value and whose entry at index c is removed by
   * remove().
   */
  final cL d;

  /**
   * Passes hash to the J superclass, then keeps the table for value lookups and removal.
   */
  public cP(cL table, ab hash) {
    super(hash);
    d = table;
  }

  @Override
  public int next() {
    // Delegates to a(), so next() and a() always return the same value for the same position.
    return a();
  }

  @Override
  public int a() {
    // b() runs first so that c holds the slot to read; the value comes straight from d.v at that
    // index.
    b();
    return d.v[c];
  }

  @Override
  public void remove() {
    // Removal goes ahead only when b equals the int that the first call site returns for a; any
    // other value throws ConcurrentModificationException and leaves b unchanged.
    if (b==site$0(a)) {
      try {
        site$1(a);
        // Removes the table entry at the current slot c, between the two calls on a that bracket
        // it.
        site$2(d,c);
      }
      finally {
        // Runs in finally so that the closing call on a, with false, happens even if the removal
        // throws.
        site$3(a,false);
      }
      // Decremented only after the removal succeeds, so b keeps matching the value the guard
      // compares it with on the next remove().
      b--;
    }
    else
      throw new ConcurrentModificationException();
  }

  // Decodes the call-site text with a key taken from the call-site name, then links the method it describes.
  private static Object Rg(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String text)
  { for (;;)
    { try
      { char[] key=name.toCharArray();
        // Packs the first eight chars of name, two per int, into four key words; a name shorter
        // than eight chars throws, and the catch turns that into BootstrapMethodError.
        int keya=(int)key[1]<<16|(int)key[0];
        int keyb=(int)key[3]<<16|(int)key[2];
        int keyc=(int)key[5]<<16|(int)key[4];
        int keyd=(int)key[7]<<16|(int)key[6];
        int[] keys={keya,keyb,keyc,keyd};
        char[] data=text.toCharArray();
        int a=0,b=0,c=0,d=0;
        // Before each block of eight chars, 48 mixing rounds update a, b, c and d from the keys,
        // so each block gets fresh state.
        for (int j=0;j<data.length;j++)
        { if (j%8==0)
          { for (int i=0;i<=47;i++)
            { b+=a+(keys[i%4]+i)+(a<<6^a>>8);
              a+=b+(keys[i%4]+i)+(b<<6^b>>8);
              d+=c+(keys[i%4]+i)+(c<<6^c>>8);
              c+=d+(keys[i%4]+i)+(d<<6^d>>8);
            } 
          }
          // Positions 0 and 4 use the high half of a, 2 and 6 the high half of c, and the odd
          // positions the low 16 bits of b or d.
          switch (j%8)
          { case 0: data[j]=(char)(data[j]^(a>>16)); break;
            case 1: data[j]=(char)(data[j]^b); break;
            case 2: data[j]=(char)(data[j]^(c>>16)); break;
            case 3: data[j]=(char)(data[j]^d); break;
            case 4: data[j]=(char)(data[j]^(a>>16)); break;
            case 5: data[j]=(char)(data[j]^b); break;
            case 6: data[j]=(char)(data[j]^(c>>16)); break;
            case 7: data[j]=(char)(data[j]^d); break;
          } 
        }
        // Layout of the result: data[1] is the class-name length and the name starts at 2. The
        // method-name length follows the name and the method name follows that. The rest is the
        // descriptor. For example, data[1]=5 puts the class name in data[2..6], its length field
        // at data[7], and the method name from data[8].
        String className=new String(data,2,(int)data[1]);
        String methodName=new String(data,3+data[1],(int)data[2+data[1]]);
        String descText=new String(data,3+data[1]+data[2+data[1]],data.length-(3+data[1]+data[2+data[1]]));
        Class bootstrapClass=Class.forName(className);
        java.lang.invoke.MethodHandle mh;
        // The first char picks findStatic on 184; every other value resolves a virtual method.
        switch ((int)data[0])
        { case 184: // invokestatic opcode
            mh=lookup.findStatic(bootstrapClass,methodName,java.lang.invoke.MethodType.fromMethodDescriptorString(descText,cP.class.getClassLoader()));
            break;
          default:
            mh=lookup.findVirtual(bootstrapClass,methodName,java.lang.invoke.MethodType.fromMethodDescriptorString(descText,cP.class.getClassLoader()));
 
        }
        // asType adapts the found handle to the type the call site asked for; a handle that can't
        // be adapted throws, which is caught and reported as BootstrapMethodError without a cause.
        return new java.lang.invoke.ConstantCallSite(mh.asType(type));
      }
      catch (Exception e)
      { throw new BootstrapMethodError(); } 
      
    }
  }

  /**
   * Links slot 0 on first use by running the handle$0 bootstrap with a lookup, name, type and
   * text. Whatever is stored first, a call site or a LinkageError, is reused on every later call.
   */
  private static int site$0(Object _o0)
  { CallSiteLink c$=CallSiteLink.cells.get(0);
    if (c$==null)
    { try
      { c$=CallSiteLink.keep(0,CallSiteLink.site(handle$0(),java.lang.invoke.MethodHandles.lookup(),"",type$1(),""),null);
      }
      catch (LinkageError e)
      { c$=CallSiteLink.keep(0,null,e); } 
    }
    // invokeExact needs the exact (Object)int shape from type$1; pass rethrows anything the target
    // throws without wrapping it.
    try
    { return (int)((java.lang.invoke.CallSite)c$.get()).getTarget().invokeExact(_o0);
    }
    catch (Throwable $)
    { throw CallSiteLink.pass($); }
  }

  /**
   * Slot 1 caches the bootstrap handle shared by every call site in this class; a failed lookup is
   * turned into a LinkageError and cached, so each later site link fails the same way.
   */
  private static java.lang.invoke.MethodHandle handle$0()
  { CallSiteLink c$=CallSiteLink.cells.get(1);
    if (c$==null)
    { try
      { c$=CallSiteLink.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(cP.class,"",type$0()),null);
      }
      catch (ReflectiveOperationException e)
      { c$=CallSiteLink.keep(1,null,CallSiteLink.failure(e)); }
      catch (LinkageError e)
      { c$=CallSiteLink.keep(1,null,e); } 
    }
    return (java.lang.invoke.MethodHandle)c$.get();
  }

  /**
   * Bootstrap shape: lookup, name, requested type and text in, Object out.
   */
  private static java.lang.invoke.MethodType type$0()
  { Class<?>[] params={java.lang.invoke.MethodHandles.Lookup.class,String.class,java.lang.invoke.MethodType.class,String.class};
    return java.lang.invoke.MethodType.methodType(Object.class,params);
  }

  private static java.lang.invoke.MethodType type$1()
  { Class<?>[] params={Object.class};
    return java.lang.invoke.MethodType.methodType(int.class,params);
  }

  /**
   * Slot 2, shape (Object)void; remove() calls it before the table removal.
   */
  private static void site$1(Object _o0)
  { CallSiteLink c$=CallSiteLink.cells.get(2);
    if (c$==null)
    { try
      { c$=CallSiteLink.keep(2,CallSiteLink.site(handle$0(),java.lang.invoke.MethodHandles.lookup(),"",type$2(),""),null);
      }
      catch (LinkageError e)
      { c$=CallSiteLink.keep(2,null,e); } 
    }
    try
    { ((java.lang.invoke.CallSite)c$.get()).getTarget().invokeExact(_o0);
    }
    catch (Throwable $)
    { throw CallSiteLink.pass($); }
  }

  private static java.lang.invoke.MethodType type$2()
  { Class<?>[] params={Object.class};
    return java.lang.invoke.MethodType.methodType(void.class,params);
  }

  /**
   * Slot 3, shape (Object,int)void; remove() passes the table and the current index.
   */
  private static void site$2(Object _o0,int _i1)
  { CallSiteLink c$=CallSiteLink.cells.get(3);
    if (c$==null)
    { try
      { c$=CallSiteLink.keep(3,CallSiteLink.site(handle$0(),java.lang.invoke.MethodHandles.lookup(),"",type$3(),""),null);
      }
      catch (LinkageError e)
      { c$=CallSiteLink.keep(3,null,e); } 
    }
    try
    { ((java.lang.invoke.CallSite)c$.get()).getTarget().invokeExact(_o0,_i1);
    }
    catch (Throwable $)
    { throw CallSiteLink.pass($); }
  }

  private static java.lang.invoke.MethodType type$3()
  { Class<?>[] params={Object.class,int.class};
    return java.lang.invoke.MethodType.methodType(void.class,params);
  }

  /**
   * Slot 4, shape (Object,boolean)void; remove() calls it from finally.
   */
  private static void site$3(Object _o0,boolean _z1)
  { CallSiteLink c$=CallSiteLink.cells.get(4);
    if (c$==null)
    { try
      { c$=CallSiteLink.keep(4,CallSiteLink.site(handle$0(),java.lang.invoke.MethodHandles.lookup(),"",type$4(),""),null);
      }
      catch (LinkageError e)
      { c$=CallSiteLink.keep(4,null,e); } 
    }
    try
    { ((java.lang.invoke.CallSite)c$.get()).getTarget().invokeExact(_o0,_z1);
    }
    catch (Throwable $)
    { throw CallSiteLink.pass($); }
  }

  private static java.lang.invoke.MethodType type$4()
  { Class<?>[] params={Object.class,boolean.class};
    return java.lang.invoke.MethodType.methodType(void.class,params);
  }

  // Holds each linked call site or bootstrap handle, or the error from linking it, once per slot.
  private static final class CallSiteLink
  { CallSiteLink(Object value,LinkageError error)
    { this.value=value;
      this.error=error; 
    }

    /**
     * compareAndSet lets only the first stored value win when threads race; each caller then reads
     * back the winner, so all callers share one result.
     */
    static CallSiteLink keep(int id,Object value,LinkageError error)
    { cells.compareAndSet(id,null,new CallSiteLink(value,error));
      return cells.get(id); 
    }

    /**
     * Rethrows a cached linking error on every call instead of trying to link again.
     */
    Object get()
    { if (error!=null)
      { throw error; }
      return value;
    }

    /**
     * more[2] is the requested type; the bootstrap result must be a CallSite whose target has
     * exactly that type. Otherwise it throws WrongMethodTypeException or ClassCastException.
     * Errors pass through, and any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap,Object... more)
    { try
      { Object value=bootstrap.invokeWithArguments(more);
        if (value instanceof java.lang.invoke.CallSite)
        { if (((java.lang.invoke.CallSite)value).getTarget().type().equals(more[2])) return value;
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        throw new ClassCastException();
      }
      catch (Error e)
      { throw e; }
      catch (Throwable e)
      { throw new BootstrapMethodError(e); } 
    }

    /**
     * Requires a bootstrap with at least two parameters whose first is a Lookup; passing the
     * result through identity of class more[2] checks it against that class.
     */
    static Object constant(java.lang.invoke.MethodHandle bootstrap,Object... more)
    { try
      { if (bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return java.lang.invoke.MethodHandles.identity((Class)more[2]).invoke(bootstrap.invokeWithArguments(more));
      }
      catch (Error e)
      { throw e; }
      catch (Throwable e)
      { throw new BootstrapMethodError(e); } 
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise the last matching instanceof check
     * picks the error type, with IncompatibleClassChangeError as the fallback, and the cause is
     * set to the original cause or the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException e)
    { if (e.getCause() instanceof LinkageError) { return (LinkageError)e.getCause(); }
      LinkageError error=new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) { error=new IllegalAccessError(e.getMessage()); }
      if (e instanceof NoSuchMethodException) { error=new NoSuchMethodError(e.getMessage()); }
      if (e instanceof NoSuchFieldException) { error=new NoSuchFieldError(e.getMessage()); }
      error.initCause(e.getCause()==null?e:e.getCause());
      return error;
    }

    /**
     * The cast to T is erased, so any throwable, checked ones included, leaves unchanged; the
     * RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable>
    RuntimeException pass(Throwable th) throws T
    { throw (T)th; }

    /**
     * Five slots: 0, 2, 3 and 4 hold the call sites, and 1 holds the bootstrap handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink> cells=new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink>(5);

    final Object value;
    final LinkageError error;
  }

}

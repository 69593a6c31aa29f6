/*
 * Iterates over a list of short values from a given start index, and supports removing the element
 * last returned. The iterator reaches the list only through three call sites, each linked on first
 * use: one returns an int compared against the cursor, one reads a short at an index, and one
 * removes a range of entries. Each site is made by a local bootstrap method that decodes a
 * character string into an owner class, a method name and a descriptor. The linked site is then
 * cached in a shared atomic table.
 */
package gnu.trove.e.a;

import gnu.trove.d.ar;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class u implements ar {
    final s b;
    /**
     * Cursor for the next read; it starts at the index given to the constructor.
     */
    private int c = 0;
    /**
     * Index of the element last returned, or -1 when nothing may be removed, either before the
     * first read or after a removal.
     */
    int a = -1;

    u(s list, int index) {
        this.b = list;
        this.c = index;
    }

    @Override
    public boolean hasNext() {
        // The bound is fetched again on each call, so a list that shrinks or grows between calls
        // is seen at once.
        return c < site$0(b);
    }

    @Override
    public short a() {
        // The cursor only advances once the read succeeds, so a failed read leaves the iterator
        // unchanged.
        try {
            short next = site$1(b, c);
            a = c++;
            return next;
        } catch (IndexOutOfBoundsException ex) {
            throw new NoSuchElementException();
        }
    }

    @Override
    public void remove() {
        if (a == -1) {
            throw new IllegalStateException();
        }
        try {
            // Removes one entry at the last-returned index.
            site$2(b, a, 1);
            // After a read, the last index sits just before the cursor, so the cursor steps back:
            // reading index 2 leaves c at 3, and removing index 2 sets c to 2, so the element that
            // shifted into slot 2 is read next instead of being skipped.
            if (a < c) {
                c--;
            }
            a = -1;
        } catch (IndexOutOfBoundsException ex) {
            throw new ConcurrentModificationException();
        }
    }
	/**
	 * Bootstrap that builds a constant call site by decoding the encoded string with a key taken
	 * from the site name, then looking up the target and adapting it to the requested type; any
	 * exception ends in a BootstrapMethodError.
	 */
	private static Object ay(MethodHandles.Lookup lookup,String name,MethodType type,String encoded){
		int index=0;
		Object ignored=null;
		int attempted=0;
		Exception failure=null;
		while(attempted==0){
			MethodHandle handle;
			try{
				attempted=2;
				int mixA=0;
				int mixB=0;
				int mixC=0;
				int mixD=0;
				int[]key=new int[4];
				char[]nameChars=name.toCharArray();
				// Packs two 16-bit chars into one int, the second in the high half: chars 0x61 and
				// 0x62 give 0x00620061; the name must have at least eight chars.
				key[0]=nameChars[1]<<16|nameChars[0];
				key[1]=nameChars[3]<<16|nameChars[2];
				key[2]=nameChars[5]<<16|nameChars[4];
				key[3]=nameChars[7]<<16|nameChars[6];
				char[]chars=encoded.toCharArray();
				int length=chars.length;
				for(int pos=0;pos<length;pos++){
					// the mixing state is stirred again every eight characters
					if(pos%8==0){
						// Forty-eight rounds of add, shift and xor over four accumulators, stirred
						// with the key words and the round number.
						for(int round=0;round<=47;round++){
							mixB+=mixA+(mixA<<6^mixA>>8)+(key[round%4]+round);
							mixA+=mixB+(mixB<<6^mixB>>8)+(key[round%4]+round);
							mixD+=mixC+(mixC<<6^mixC>>8)+(key[round%4]+round);
							mixC+=mixD+(mixD<<6^mixD>>8)+(key[round%4]+round);
						}
					}
					switch(pos%8){
						case 0:
							chars[pos]=(char)(mixA>>16^chars[pos]);
							break;
						case 1:
							chars[pos]=(char)(mixB^chars[pos]);
							break;
						case 2:
							chars[pos]=(char)(mixC>>16^chars[pos]);
							break;
						case 3:
							chars[pos]=(char)(mixD^chars[pos]);
							break;
						case 4:
							chars[pos]=(char)(mixA>>16^chars[pos]);
							break;
						case 5:
							chars[pos]=(char)(mixB^chars[pos]);
							break;
						case 6:
							chars[pos]=(char)(mixC>>16^chars[pos]);
							break;
						case 7:
							chars[pos]=(char)(mixD^chars[pos]);
							break;
						default:
							break;
					}
				}
				// Decoded layout: chars[0] is the lookup kind and chars[1] the owner-name length
				// L, followed by the owner name; chars[L+2] holds the method-name length M, and
				// the descriptor fills the rest; with L=5 and M=3 the name spans 8 to 10 and the
				// descriptor starts at 11.
				Class owner=Class.forName(new String(chars,2,chars[1]));
				MethodHandle found;
				// 0xb8 selects a static target, anything else a virtual one
				switch(chars[0]){
					case '\u00b8':
						found=lookup.findStatic(owner,new String(chars,chars[1]+3,chars[chars[1]+2]),
								MethodType.fromMethodDescriptorString(new String(chars,chars[1]+chars[chars[1]+2]+3,
								chars.length-(chars[1]+chars[chars[1]+2]+3)),u.class.getClassLoader()));
						break;
					default:
						found=lookup.findVirtual(owner,new String(chars,chars[1]+3,chars[chars[1]+2]),
								MethodType.fromMethodDescriptorString(new String(chars,chars[1]+chars[chars[1]+2]+3,
								chars.length-(chars[1]+chars[chars[1]+2]+3)),u.class.getClassLoader()));
						break;
				}
				// asType adapts the found handle to the site type, so a mismatch fails here rather
				// than at call time.
				handle=found.asType(type);
			}catch(Exception e){
				failure=e;
				continue;
			}
			return new ConstantCallSite(handle);
		}
		Exception lastFailure=failure;
		throw new BootstrapMethodError();
	}
	/**
	 * Slot 0 caches this site; a linkage failure is also cached, so every later call rethrows the
	 * same error.
	 */
	private static int site$0(Object list){
		Linkage$ linked=Linkage$.cells.get(0);
		if(linked==null){
			try{
				linked=Linkage$.keep(0,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null);
			}catch(LinkageError failure){
				linked=Linkage$.keep(0,null,failure);
			}
		}
		try{
			return (int)((CallSite)linked.get()).getTarget().invokeExact(list);
		}catch(Throwable e){
			throw Linkage$.<RuntimeException>pass(e);
		}
	}
	
	/**
	 * Slot 1 caches the bootstrap handle shared by all three sites; reflective errors are turned
	 * into LinkageErrors before caching.
	 */
	private static MethodHandle handle$0(){
		Linkage$ linked=Linkage$.cells.get(1);
		if(linked==null){
			try{
				linked=Linkage$.keep(1,MethodHandles.lookup().findStatic(u.class,"",type$0()),null);
			}catch(ReflectiveOperationException e){
				linked=Linkage$.keep(1,null,Linkage$.failure(e));
			}catch(LinkageError failure){
				linked=Linkage$.keep(1,null,failure);
			}
		}
		return (MethodHandle)linked.get();
	}
	
	private static MethodType type$0(){
		Class<?>[]types={MethodHandles.Lookup.class,String.class,MethodType.class,String.class};
		return MethodType.methodType(Object.class,types);
	}
	private static MethodType type$1(){Class<?>[]parms={Object.class};return MethodType.methodType(int.class,parms);}
	private static short site$1(Object list,int cursor){
		Linkage$ linked=Linkage$.cells.get(2);
		if(linked==null){
			try{
				linked=Linkage$.keep(2,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);
			}catch(LinkageError failure){
				linked=Linkage$.keep(2,null,failure);
			}
		}
		try{
			return (short)((CallSite)linked.get()).getTarget().invokeExact(list,cursor);
		}catch(Throwable e){
			throw Linkage$.<RuntimeException>pass(e);
		}
	}
	
	private static MethodType type$2(){Class<?>[]parms={Object.class,int.class};return MethodType.methodType(short.class,parms);}
	private static void site$2(Object list,int index,int count){
		Linkage$ linked=Linkage$.cells.get(3);
		if(linked==null){
			try{
				linked=Linkage$.keep(3,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$3(),""),null);
			}catch(LinkageError failure){
				linked=Linkage$.keep(3,null,failure);
			}
		}
		try{
			((CallSite)linked.get()).getTarget().invokeExact(list,index,count);
		}catch(Throwable e){
			throw Linkage$.<RuntimeException>pass(e);
		}
	}
	
	private static MethodType type$3(){Class<?>[]parms={Object.class,int.class,int.class};return MethodType.methodType(void.class,parms);}

	/**
	 * Cache entry holding either a linked value or the error from linking it.
	 */
	private static final class Linkage$ {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<Linkage$>cells=new AtomicReferenceArray<>(4);
		
		Linkage$(Object value,LinkageError error){
			this.value=value;
			this.error=error;
		}
		
		/**
		 * compareAndSet lets only the first result win under a race, and every caller returns the
		 * stored entry rather than its own.
		 */
		static Linkage$ keep(int index,Object value,LinkageError error){
			cells.compareAndSet(index,null,new Linkage$(value,error));
			return cells.get(index);
		}
		
		Object get(){
			if(error!=null){throw error;}
			return value;
		}
		
		/**
		 * Calls the bootstrap with (lookup, name, type, extra) and accepts only a CallSite whose
		 * target type equals args[2].
		 */
		static Object site(MethodHandle bootstrap,Object...args){
			try{
				Object result=bootstrap.invokeWithArguments(args);
				if(result instanceof CallSite){
					if(!((CallSite)result).getTarget().type().equals(args[2])){throw new WrongMethodTypeException();}
					return result;
				}
				throw new ClassCastException();
			}catch(Error e){throw e;}catch(Throwable e){throw new BootstrapMethodError(e);}
		}
		
		/**
		 * Requires a Lookup as the first of at least two parameters; identity of args[2] casts the
		 * bootstrap result to that class.
		 */
		@SuppressWarnings("rawtypes")
		static Object constant(MethodHandle bootstrap,Object...args){
			try{
				if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){throw new BootstrapMethodError();}
				return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
			}catch(Error e){throw e;}catch(Throwable e){throw new BootstrapMethodError(e);}
		}
		
		/**
		 * Reuses a LinkageError cause if present, else maps access, method and field exceptions to
		 * their matching Error types.
		 */
		static LinkageError failure(ReflectiveOperationException cause){
			if(cause.getCause() instanceof LinkageError){return (LinkageError)cause.getCause();}
			LinkageError failure=new IncompatibleClassChangeError(cause.getMessage());
			if(cause instanceof IllegalAccessException){failure=new IllegalAccessError(cause.getMessage());}
			if(cause instanceof NoSuchMethodException){failure=new NoSuchMethodError(cause.getMessage());}
			if(cause instanceof NoSuchFieldException){failure=new NoSuchFieldError(cause.getMessage());}
			failure.initCause(cause.getCause()==null?cause:cause.getCause());
			return failure;
		}	
		/**
		 * Rethrows any throwable unchecked through generic erasure; callers write throw so the
		 * compiler sees the path end.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable e)throws T{throw (T)e;}
	}
}

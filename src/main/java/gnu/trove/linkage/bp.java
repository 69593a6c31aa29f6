/*
 * Writes char-to-long entries into a shared StringBuilder, one entry per call of a. Each entry
 * gets a separator (except the first), then the key, a second string, and the value; a then
 * returns true. Each append runs through a site$ helper that links its call once. The helper gets
 * a bootstrap handle from handle$0, runs it through Linkage$.site, and caches either the call site
 * or the LinkageError in Linkage$.cells. dn rebuilds the target owner, name and descriptor from
 * its info string, using a keystream keyed by the call name.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.bo;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

@SuppressWarnings({"unused", "ConstantConditions"})
public class bp implements gnu.trove.g.o {
	final bo b;
	final StringBuilder a;
	// True until the first entry is written; a clears it so that later entries get a leading
	// separator.
	private boolean c;
	
	public bp(bo owner, StringBuilder builder) {
		this.b = owner;
		this.a = builder;
		this.c = true;
	}
	
	@Override
	public boolean a(char key$, long value$) {
		
		// The first call only clears the flag, and every later call appends the separator first,
		// so n entries produce n-1 separators.
		if(c) {
			c = false;
		} else {
			{{site$0(a, bX$dz.y(""));}}
		}{{site$1(a, key$);}}
{{site$2(a, bX$dz.y(""));}}
{{site$3(a, value$);
}}
		
		// Always true, so the caller goes on with the remaining entries.
		return true;
		
	}
	
	// Builds a constant call site from an encoded target. The name must hold at least eight chars,
	// because they form the key. A shorter name, or any class-loading or lookup failure, ends in
	// BootstrapMethodError.
	private static Object dn(MethodHandles.Lookup lookup, String name, MethodType type, String info$) {
		
		
    	Exception exception = null;
    	// The body runs once: after the first pass key$ becomes -1 and no longer equals value$,
    	// and a successful pass returns from inside.
    	for(int key$ = 0, value$ = 0; value$ == key$; key$--) try {

            int[] key = new int[4], block = new int[4];
            char[] c = name.toCharArray();
            // Each key word packs two chars, with the higher-indexed one in the upper 16 bits; for
            // example, key[0] = c[1]<<16 | c[0].
            key[0] = c[1] << 16 | c[0];
            key[1] = c[3] << 16 | c[2];
            key[2] = c[5] << 16 | c[4];
            key[3] = c[7] << 16 | c[6];
            
    		char[] data = info$.toCharArray();

            // Decodes the call target (owner, name, descriptor) in place with a keystream derived from the call name
            for(int i = 0, length = data.length; i < length; i++) {
                // Every 8 chars the four block words get 48 more mixing rounds. They start at zero
                // and keep their state, so each group of 8 chars gets new keystream.
                if(i % 8 == 0) {
                    for(int j = 0; j <= 47; j++) {
                        block[1] += block[0] + (block[0] << 6 ^ block[0] >> 8) + (key[j%4] + j);
                        block[0] += block[1] + (block[1] << 6 ^ block[1] >> 8) + (key[j%4] + j);
                        block[3] += block[2] + (block[2] << 6 ^ block[2] >> 8) + (key[j%4] + j);
                        block[2] += block[3] + (block[3] << 6 ^ block[3] >> 8) + (key[j%4] + j);
                    }
                }
                // Positions 0-3 and 4-7 reuse the same words: the high half of block[0] and
                // block[2], and the low 16 bits of block[1] and block[3], since the compound XOR
                // narrows to char.
                switch(i % 8) {
                case 0:
                    data[i] ^= block[0] >> 16;
                    break;
                case 1:
                    data[i] ^= block[1];
                    break;
                case 2:
                    data[i] ^= block[2] >> 16;
                    break;
                case 3:
                    data[i] ^= block[3];
                    break;
                case 4:
                    data[i] ^= block[0] >> 16;
                    break;
                case 5:
                    data[i] ^= block[1];
                    break;
                case 6:
                    data[i] ^= block[2] >> 16;
                    break;
                case 7:
                    data[i] ^= block[3];
                    break;
                }
            }
    		
			// In the decoded layout, data[0] picks findStatic for one marker value and findVirtual
			// otherwise, and data[1] is the owner name length, with the name starting at 2. The
			// next char gives the method name length, and the descriptor fills the rest. With
			// data[1]=5 and a name length of 3, the name runs 8-10 and the descriptor starts at
			// 11.
			final Class<?> owner = Class.forName(new String(data, 2, data[1]));
			return new ConstantCallSite(data[0] == '\u00b8' ? 
					lookup.findStatic(owner, 
							new String(data, data[1] + 3, data[data[1] + 2]), 
							MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), bp.class.getClassLoader())
					).asType(type) :
					lookup.findVirtual(owner, 
                        new String(data, data[1] + 3, data[data[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), bp.class.getClassLoader())
			        ).asType(type)
			);
			
		} catch (Exception finish) {
			exception = finish;
		}
    	throw new BootstrapMethodError();
		
	}
	
	// Caches each resolved call site, or its linkage failure, by call index
	private static final class Linkage$ {
		
        /**
         * Slots 0, 2, 3 and 4 hold the call sites of site$0 to site$3, and slot 1 holds the
         * bootstrap handle from handle$0.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
		
		final Object value;
		final LinkageError error;
		
		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		static Linkage$ keep(int ordinal, Object value, LinkageError error) {
			// compareAndSet keeps whichever entry was stored first, so threads that race all read
			// back the same entry.
			cells.compareAndSet(ordinal, null, new Linkage$(value, error));
			return cells.get(ordinal);
		}
		
		Object get() {
			// A cached failure is thrown again on each use and never retried.
			if(error == null) return value;
			else throw error;
		}
		
		static Object site(MethodHandle b, Object...p) {
			try {
				final Object site = b.invokeWithArguments(p);
		        if(site instanceof CallSite) {
		            // p[2] is the requested MethodType, and this check ensures that the later
		            // invokeExact meets a target of exactly the caller's type.
		            if(((CallSite)site).getTarget().type().equals(p[2])) return site;
		            else throw new WrongMethodTypeException();
		        } else throw new ClassCastException();
			} catch(Error error) {
				throw error;
			} catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		
		static Object constant(MethodHandle b, Object...p) {
			try {
				MethodType t = b.type();
				// The handle must take a Lookup first and at least two parameters. Its result
				// passes through an identity handle of the class in p[2].
				if(t.parameterCount() < 2 || t.parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)p[2]).invoke(b.invokeWithArguments(p));
			} catch(Error e) {
				throw e;
			} catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		
		static LinkageError failure(ReflectiveOperationException error) {
			// A LinkageError cause is returned as it is. Otherwise the later matching check
			// overrides the earlier ones, with IncompatibleClassChangeError as the default.
			if(error.getCause() instanceof LinkageError) return (LinkageError)error.getCause();
			LinkageError e;
			e = new IncompatibleClassChangeError(error.getMessage());
			if(error instanceof IllegalAccessException) e = new IllegalAccessError(error.getMessage());
			if(error instanceof NoSuchMethodException) e = new NoSuchMethodError(error.getMessage());
			if(error instanceof NoSuchFieldException) e = new NoSuchFieldError(error.getMessage());
			e.initCause(error.getCause() == null ? error : error.getCause());
			return e;
		}
		
		/**
		 * Throws t[0] without a checked declaration; the RuntimeException return type lets callers
		 * write throw pass(...).
		 */
		static <T extends Throwable>RuntimeException pass(Throwable...t) throws T{throw (T) t[0];}
		
	}
	
	// Links cell 0 on first use. invokeExact needs the (Object,Object)StringBuilder shape of
	// type$1, which Linkage$.site checked.
	private static StringBuilder site$0(Object x,Object y){try{Linkage$ l=Linkage$.cells.get(0);if(l==null){try{l=Linkage$.keep(0,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null);}catch(LinkageError e){l=Linkage$.keep(0,null,e);}}return(StringBuilder)((CallSite)l.get()).getTarget().invokeExact(x,y);}
catch(Throwable twe){throw Linkage$.pass(new Throwable[]{twe});}}

	// Finds a static method of bp with the four-parameter shape of type$0, as dn has, and caches
	// it or the mapped LinkageError in cell 1.
	private static MethodHandle handle$0(){Linkage$ l=Linkage$.cells.get(1);if(l==null){try{l=Linkage$.keep(1,MethodHandles.lookup().findStatic(bp.class,"",type$0()),null);}catch(ReflectiveOperationException e){l=Linkage$.keep(1,null,Linkage$.failure(e));}catch(LinkageError e){l=Linkage$.keep(1,null,e);}}return(MethodHandle)l.get();}

	private static MethodType type$0(){return MethodType.methodType(Object.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,String.class});}

	private static MethodType type$1(){return MethodType.methodType(StringBuilder.class,new Class<?>[]{Object.class,Object.class});}

	// Same flow as site$0, using cell 2 and a char argument as type$2 requires.
	private static StringBuilder site$1(Object x,char y){try{Linkage$ l=Linkage$.cells.get(2);if(l==null){try{l=Linkage$.keep(2,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError e){l=Linkage$.keep(2,null,e);}}return(StringBuilder)((CallSite)l.get()).getTarget().invokeExact(x,y);}
catch(Throwable twe){throw Linkage$.pass(new Throwable[]{twe});}}

	private static MethodType type$2(){return MethodType.methodType(StringBuilder.class,new Class<?>[]{Object.class,char.class});}

	// Shares type$1 with site$0 but keeps its own call site in cell 3.
	private static StringBuilder site$2(Object x,Object y){try{Linkage$ l=Linkage$.cells.get(3);if(l==null){try{l=Linkage$.keep(3,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null);}catch(LinkageError e){l=Linkage$.keep(3,null,e);}}return(StringBuilder)((CallSite)l.get()).getTarget().invokeExact(x,y);}
catch(Throwable twe){throw Linkage$.pass(new Throwable[]{twe});}}

	// Uses cell 4, typed by type$3 for a long argument.
	private static StringBuilder site$3(Object x,long y){try{Linkage$ l=Linkage$.cells.get(4);if(l==null){try{l=Linkage$.keep(4,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$3(),""),null);}catch(LinkageError e){l=Linkage$.keep(4,null,e);}}return(StringBuilder)((CallSite)l.get()).getTarget().invokeExact(x,y);}
catch(Throwable twe){throw Linkage$.pass(new Throwable[]{twe});}}

	private static MethodType type$3(){return MethodType.methodType(StringBuilder.class,new Class<?>[]{Object.class,long.class});}


}

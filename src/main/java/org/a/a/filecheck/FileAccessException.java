/*
 * An IOException subtype whose File constructor builds its message through three append steps and
 * a final text conversion. Each of those steps is reached through a call site that is linked on
 * first use. Every helper checks its slot in the shared Linkage.cells array. If the slot is empty,
 * it takes the bootstrap handle from slot 1, runs it through Linkage.site, and stores either the
 * call site or the LinkageError that was thrown. Later calls reuse the stored slot, so a link
 * failure is rethrown on each call rather than retried.
 */
package org.a.a.filecheck;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FileAccessException extends IOException {

	private static final long serialVersionUID = 1L;

	public FileAccessException() {
		super();
	}


	public FileAccessException(String message) {
		super(message);
	}

	public FileAccessException(File file){
		// Evaluated inside out: appendPrefix runs first on a new StringBuilder, then appendFile
		// adds the file, appendSuffix adds the closing text, and toText turns the builder into the
		// message.
		super(toText(appendSuffix(appendFile(appendPrefix(new StringBuilder(), Literals.get(""))
				,file), Literals.get(""))));
	}
	
	// Decodes the target's kind, owner class, name and descriptor from data, keyed by name.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data){
		MethodHandle handle;
		try {
			// The four state words start at zero on every call, so the same name and data always
			// decode to the same chars.
			int h0 = 0;
			int h1 = 0;
			int h2 = 0;
			int h3 = 0;
			int[] key = new int[4];
			char[] nameChars = name.toCharArray();
			// Packs the first eight chars of the name two per int, with the odd-index char in the
			// upper half. A name shorter than eight chars throws here, which surfaces as
			// BootstrapMethodError.
			key[0] = nameChars[1]<<16|nameChars[0];key[1] = nameChars[3]<<16|nameChars[2];key[2] = nameChars[5]<<16|nameChars[4];key[3] = nameChars[7]<<16|nameChars[6];
			char[] p = data.toCharArray();
			int length = p.length;
			for (int i=0; i<length;i++){
				// At the start of each block of eight chars the state is stirred by 48 rounds,
				// each mixing in one key word plus the round index, so every block gets new state.
				if (i%8==0){
					for(int round=0;round<=47;round++) {
						h1 += h0 + (h0<<6^h0>>8) + (key[round%4]+round);h0 += h1 + (h1<<6^h1>>8) + (key[round%4]+round);
						h3 += h2 + (h2<<6^h2>>8) + (key[round%4]+round);h2 += h3 + (h3<<6^h3>>8) + (key[round%4]+round);
					}
				}
				// Positions 0 and 4 use the upper half of h0, and 2 and 6 the upper half of h2.
				// Odd positions use the low 16 bits of h1 or h3, kept by the char cast.
				switch (i%8) {
					case 0: p[i]=(char) (h0>>16 ^ p[i]); break;
					case 1: p[i]=(char) (h1 ^ p[i]); break;
					case 2: p[i]=(char) (h2>>16 ^ p[i]); break;
					case 3: p[i]=(char) (h3 ^ p[i]); break;
					case 4: p[i]=(char) (h0>>16 ^ p[i]); break;
					case 5: p[i]=(char) (h1 ^ p[i]); break;
					case 6: p[i]=(char) (h2>>16 ^ p[i]); break;
					case 7: p[i]=(char) (h3 ^ p[i]); break;
					default: break;
				}
			}
			// Decoded layout: p[0] is the kind and p[1] the class-name length n. Chars 2 to n+1
			// are the class name, p[n+2] is the member-name length m, the next m chars are the
			// name, and the rest is the descriptor. With n=3 and m=2, the name starts at 6 and the
			// descriptor at 8.
			Class<?> cls = Class.forName(new String(p, 2, p[1]));
			MethodHandle mh;
			// Kind 184 resolves a static method. Any other value resolves a virtual one, whose
			// handle takes the receiver as its first argument.
			switch (p[0]) {
				case 184:
					mh = lookup.findStatic(cls, new String(p, 3+p[1], p[p[1]+2]), 
					MethodType.fromMethodDescriptorString(new String(p, p[1]+p[p[1]+2]+3, p.length-(p[1]+p[p[1]+2]+3)), FileAccessException.class.getClassLoader()));
					break;
				default:
					mh = lookup.findVirtual(cls, new String(p, 3+p[1], p[p[1]+2]), 
					MethodType.fromMethodDescriptorString(new String(p, p[1]+p[p[1]+2]+3, p.length-(p[1]+p[p[1]+2]+3)), FileAccessException.class.getClassLoader()));
					break;
			}
			// asType adapts the handle to the call site's declared type. A type that cannot be
			// adapted throws and is reported as BootstrapMethodError.
			handle = mh.asType(type);
		} catch (Exception e) {
			// Any decode, class-loading or lookup exception collapses into a BootstrapMethodError
			// with no cause.
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite(handle);
	}

	private static String toText(Object p0){
		// Slot 0 caches this helper's call site, typed (Object)String.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",
								MethodType.methodType(String.class,Object.class),
								""),
						null);
			} catch (LinkageError e) {
				linked = Linkage.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs these exact static types: the String cast and the single Object
			// argument match the type that Linkage.site checked.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable e) {
			// pass rethrows any Throwable unchanged, checked ones included, without wrapping.
			throw Linkage.pass(e);
		}
	}
	 
	private static MethodHandle bootstrapHandle(){
		// Slot 1 holds the bootstrap handle shared by every helper in this class. compareAndSet
		// keeps only the first result when threads race.
		if (Linkage.cells.get(1)==null) {
			try{
				Linkage.cells.compareAndSet(1, null, new Linkage(
						MethodHandles.lookup().findStatic(
								FileAccessException.class, "",
								MethodType.methodType(Object.class,
										MethodHandles.Lookup.class, String.class, MethodType.class, String.class)),
								null)
						);
			}catch(ReflectiveOperationException e){
				Linkage.cells.compareAndSet(1, null, 
						new Linkage(null,Linkage.failure(e)));
			} catch (LinkageError e2) {
				Linkage.cells.compareAndSet(1, null, new Linkage(null, e2));
			}
		}		  
		// Throws the stored LinkageError if resolving the handle failed.
		return (MethodHandle) Linkage.cells.get(1).get();
	}
	
	private static StringBuilder appendSuffix(Object p0,Object p1){
		return append(2, p0, p1);
	}

	private static StringBuilder appendFile(Object p0,Object p1){
		return append(3, p0, p1);
	}

	private static StringBuilder appendPrefix(Object p0,Object p1){
		return append(4, p0, p1);
	}

	// Each caller links its own call site, cached in the given cell.
	private static StringBuilder append(int cell,Object p0,Object p1){
		Linkage linked = Linkage.cells.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell,
						Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",
								MethodType.methodType(StringBuilder.class,Object.class,Object.class),
								""),
						null);
			} catch (LinkageError e) {
				linked = Linkage.keep(cell, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0,p1);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static final class Linkage{
		final Object value;
		final LinkageError error;
		/**
		 * Slot 0 is toText, 1 the bootstrap handle, 2 appendSuffix, 3 appendFile and 4
		 * appendPrefix.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(
	     	   5);
		
		Linkage(Object value,LinkageError error){
			this.value = value;
			this.error = error;
		}
		
		Object get(){
			if (this.error != null) {
		    	   throw error;
		     }
			 return value;
		}
		
		/**
		 * Prefers an existing LinkageError cause. Otherwise it maps to IllegalAccess, NoSuchMethod
		 * or NoSuchField errors, falling back to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e){
			LinkageError le = null;
			if (e.getCause() instanceof LinkageError) {
		 		 return (LinkageError) e.getCause();
		 	 }
		 	 le = new IncompatibleClassChangeError(e.getMessage());
		 	 if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
		 	 if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
		 	 if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
		 	 le.initCause(e.getCause() == null ? e : e.getCause());
		 	 return le;
		}
		
		static  Object site(MethodHandle bsm,Object callerClass,Object name,Object mt,Object info){
			try {
				  // Runs the bootstrap with the caller lookup, name, type and data, then requires
				  // a CallSite whose target type equals mt exactly.
				  Object value = bsm.invokeWithArguments(new Object[] {callerClass, name, mt, info});
				  if(!(value instanceof CallSite)){
					  throw new ClassCastException();
				  }
				  CallSite c =(CallSite) value;
				  
				  if (!c.getTarget().type().equals(mt)) {
			          throw new WrongMethodTypeException();
			        }

			     return c;
			} catch (Error e){
				// Errors pass through as they are; any other throwable is wrapped in
				// BootstrapMethodError.
				throw e;
			} catch (Throwable e2) {
			     throw new BootstrapMethodError(e2); 
			}
		}

		static Object constant(MethodHandle bsm,Object... arguments){
			try {
				if (bsm.type().parameterCount() < 2
						|| bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bsm.invokeWithArguments(arguments));
			} catch (Error e){
				throw e;
			} catch (Throwable e2) {
				throw new BootstrapMethodError(e2);
			}
		}
		
		static Linkage keep(int i,Object value,LinkageError error){
			// First writer wins: the returned Linkage may be another thread's, so all callers see
			// one outcome.
			cells.compareAndSet(i, null, new Linkage(value,error));
			return cells.get(i);
		}
		
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
		     throw (T) e;
	   }
	}
}

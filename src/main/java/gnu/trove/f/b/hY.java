/*
 * Builds text from byte values: each value `a` is given goes into the shared StringBuilder `a`,
 * and every value after the first is preceded by a call with a value from `bX$dz.y`. Both builder
 * operations go through call sites that are linked on first use. `Jm` binds each site, and
 * `Linkage$` keeps the result in a slot so later calls reuse it. Slot 0 holds the separator site,
 * slot 1 the bootstrap handle and slot 2 the value site.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;

class hY implements gnu.trove.g.h {

	/**
	 * True until the first value is seen, so the first value gets no separator in front of it.
	 */
	private boolean c;

	final StringBuilder a;
	final hX b;

	hY( hX set, StringBuilder builder ) {
		this.b = set;
		this.a = builder;
		this.c = true;
	}

	/**
	 * Returns true for every value, and it mutates the shared builder, so calls should not run
	 * concurrently.
	 */
	@Override
	public boolean a(byte value) {
		if (c) {
			c = false;
		} else {
			site$0(a, bX$dz.y(""));
		}
		// The byte is widened to int to match the `type$2` signature, so the call site receives an
		// int.
		site$1(a, value);
		return true;
	}
	// Decodes the target class, method name and descriptor from info and binds them as a constant call site.
	private static Object Jm(java.lang.invoke.MethodHandles.Lookup caller, String name, java.lang.invoke.MethodType type, String info) {
		Exception ex = null;
		while (true) {
			try {
				java.lang.invoke.MethodHandle mh;
				// The four keys pack pairs of characters from name, so name needs at least eight
				// characters; a shorter name throws inside the try and ends in
				// BootstrapMethodError.
				int[] keys = new int[4];
				char[] nchars = name.toCharArray();
				int a = 0, b = 0, c = 0, d = 0;
				keys[0] = (nchars[1] << 16 ) | nchars[0];
				keys[1] = (nchars[3] << 16 ) | nchars[2];
				keys[2] = (nchars[5] << 16 ) | nchars[4];
				keys[3] = (nchars[7] << 16 ) | nchars[6];
				char[] infoChars = info.toCharArray();
				for ( int i = 0, mx = infoChars.length; i < mx; i++ ) {
					// Every eighth character the four mixing words a, b, c and d are stirred for
					// 48 more rounds, so each block of eight characters uses fresh values while
					// state carries over between blocks.
					if ((i % 8) ==  0) {
						for ( int j = 0; j <= 47; j += 1) {
							b += a + ((a << 6) ^ (a >> 8)) + (keys[j % 4] + j);
							a += b + ((b << 6) ^ (b >> 8)) + (keys[j % 4] + j);
							d += c + ((c << 6) ^ (c >> 8)) + (keys[j % 4] + j);
							c += d + ((d << 6) ^ (d >> 8)) + (keys[j % 4] + j);
						}
					}
					switch ((i % 8)) {
					case ( 0 ):
						infoChars[i] = (char) (infoChars[i] ^ (a >> 16));
						continue;
					case ( 1 ):
						infoChars[i] = (char) (infoChars[i] ^ b);
						continue;
					case ( 2 ):
						infoChars[i] = (char) (infoChars[i] ^ (c >> 16));
						continue;
					case ( 3 ):
						infoChars[i] = (char) (infoChars[i] ^ d);
						continue;
					case ( 4 ):
						infoChars[i] = (char) (infoChars[i] ^ (a >> 16));
						continue;
					case ( 5 ):
						infoChars[i] = (char) (infoChars[i] ^ b);
						continue;
					case ( 6 ):
						infoChars[i] = (char) (infoChars[i] ^ (c >> 16));
						continue;
					case ( 7 ):
						infoChars[i] = (char) (infoChars[i] ^ d);
						continue;
					}
				}
				// The decoded layout is kind at index 0, class name length at 1, class name from
				// 2, method name length at length+2, method name from length+3, and the descriptor
				// in the rest. For example, with a class length of 5 and a name length of 3, the
				// descriptor starts at index 11.
				Class<?> cls = Class.forName(new String(infoChars, 2, infoChars[1]));
				// Kind 184 resolves a static method; any other kind resolves a virtual one.
				switch (infoChars[0]) {
					case 184: {
						mh = caller.findStatic(cls, new String(infoChars, infoChars[1]+3, infoChars[infoChars[1]+2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(infoChars, infoChars[1] + infoChars[infoChars[1]+2] + 3, infoChars.length - (infoChars[1] + infoChars[infoChars[1]+2] + 3)), hY.class.getClassLoader()));
						break;
					}
					default: {
						mh = caller.findVirtual(cls, new String(infoChars, infoChars[1]+3, infoChars[infoChars[1]+2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(infoChars, infoChars[1] + infoChars[infoChars[1]+2] + 3, infoChars.length - (infoChars[1] + infoChars[infoChars[1]+2] + 3)), hY.class.getClassLoader()));
						break;
					}
				}
				// `asType` adapts the handle to the call site's type; a mismatch throws and is
				// turned into BootstrapMethodError.
				mh = mh.asType(type);
				return new ConstantCallSite(mh);
			} catch (Exception e) {
				ex = e;
			}
			// Reached only after a caught exception, so the loop body runs once and every failure
			// ends here.
			throw new BootstrapMethodError();
		}
	}
	private static StringBuilder site$0(Object object, Object arg0) {
		final Linkage$ linkage = Linkage$.cells.get(0);
		Linkage$ callSiteLinkage;
		// On first use the site is linked and cached; a LinkageError is cached too, so later calls
		// rethrow the same error without relinking.
		if(linkage == null){
			try{
				callSiteLinkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			}catch(LinkageError linkageError){
				callSiteLinkage = Linkage$.keep(0, null, linkageError);
			}
		}else{
			callSiteLinkage = linkage;
		}

		try{
			// `invokeExact` needs the (Object, Object) to StringBuilder shape that `type$1`
			// declares, which is why the arguments are typed as Object.
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, arg0);
		}catch(Throwable e){
			throw Linkage$.pass(e);
		}

	}
	/**
	 * Looks up a static method of hY with the four-argument bootstrap signature from `type$0` and
	 * caches it in slot 1.
	 */
	private static MethodHandle handle$0 () {
		final Linkage$ linkage = Linkage$.cells.get(1);
		Linkage$ callSiteLinkage;
		if(linkage == null){
			try{
				callSiteLinkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(hY.class, "", type$0()), null);
			}catch(ReflectiveOperationException reflectiveOperationException){
				// Reflective failures are converted to the matching LinkageError so that every
				// cached failure has the same type.
				callSiteLinkage = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
			}catch(LinkageError linkageError){
				callSiteLinkage = Linkage$.keep(1, null, linkageError);
			}
		}else{
			callSiteLinkage = linkage;
		}
		return (MethodHandle) callSiteLinkage.get();
	}
	private static java.lang.invoke.MethodType type$0 () {
		return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class});
	}
	private static java.lang.invoke.MethodType type$1 () {
		return java.lang.invoke.MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
	}
	private static StringBuilder site$1(Object object, int arg0) {
		final Linkage$ linkage = Linkage$.cells.get(2);
		Linkage$ callSiteLinkage;
		if(linkage == null){
			try{
				callSiteLinkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			}catch(LinkageError linkageError){
				callSiteLinkage = Linkage$.keep(2, null, linkageError);
			}
		}else{
			callSiteLinkage = linkage;
		}

		try{
			return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(object, arg0);
		}catch(Throwable e){
			throw Linkage$.pass(e);
		}

	}
	private static java.lang.invoke.MethodType type$2 () {
		return java.lang.invoke.MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Integer.TYPE});
	}
	// Caches each linked call site, or the error that linking it raised, once per slot.
	private static final class Linkage$ {
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;
		Linkage$(Object o, LinkageError error){
			this.value = o;
			this.error = error;
		}
		/**
		 * `compareAndSet` keeps the first stored entry if two threads race, and both callers then
		 * read back that same entry.
		 */
		static Linkage$ keep(final int site, final Object o, final LinkageError error){
			cells.compareAndSet(site, null, new Linkage$(o, error));
			return cells.get(site);
		}
		/**
		 * Rethrows the cached error on every call instead of returning a null value.
		 */
		Object get(){
			if(error != null){
				throw error;
			}
			return value;
		}
		static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments){
			try{
				final Object made = bootstrap.invokeWithArguments(arguments);
				if(!(made instanceof CallSite)){
					throw new ClassCastException();
				}
				// `arguments[2]` is the expected MethodType, so a call site whose target has any
				// other type is rejected.
				if(!((CallSite)made).getTarget().type().equals(arguments[2])){
					throw new WrongMethodTypeException();
				}
				return made;
			}catch(final Error e){
				throw e;
			}catch(final Throwable e){
				throw new BootstrapMethodError(e);
			}
		}
		static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments){
			try{
				// Accepts only a bootstrap handle that takes a Lookup first and at least two
				// parameters.
				if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class){
					return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				}
				throw new BootstrapMethodError();
			}catch(final Error e){
				throw e;
			}catch(final Throwable e){
				throw new BootstrapMethodError(e);
			}
		}
		static LinkageError failure(final ReflectiveOperationException e){
			if(e.getCause() instanceof LinkageError){
				return (LinkageError) e.getCause();
			}else{
				LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
				if(e instanceof IllegalAccessException){
					linkageError = new IllegalAccessError(e.getMessage());
				}
				// The checks run in sequence, so a later match replaces the
				// IncompatibleClassChangeError default set above.
				if(e instanceof NoSuchMethodException){
					linkageError = new NoSuchMethodError(e.getMessage());
				}
				if(e instanceof NoSuchFieldException){
					linkageError = new NoSuchFieldError(e.getMessage());
				}
				// Chains the reflective exception's own cause when it has one, and otherwise the
				// exception itself.
				linkageError.initCause(e.getCause() != null ? e.getCause() : e);
				return linkageError;
			}
		}
		/**
		 * Throws any Throwable without wrapping it, because the unchecked cast lets checked
		 * exceptions pass. The RuntimeException return type only lets callers write `throw
		 * pass(e)`.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable e) throws T{
			final T exception = (T)e;
			throw exception;
		}
	}
}

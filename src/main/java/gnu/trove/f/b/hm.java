/*
 * Reads long values from the b array of the hh instance d at the inherited index c, and builds on
 * the J superclass, which is given an ab argument. a() calls b() and then indexes d.b. remove()
 * first compares an int obtained from the inherited a with the counter b, then makes three linked
 * calls in a fixed order, the last one inside finally, and finally lowers b. Each linked call is
 * resolved once through the bootstrap method xU, and the call site or linkage error it produces is
 * cached in the shared cells array for every later call.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.aa;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class hm extends J implements aa {

    /**
     * The instance whose b array a() reads; remove() passes it to site$2 together with c.
     */
    final hh d;
    hm(final hh table,
            final ab iterator) {
        super(iterator);
        this.d = table;
    }
    /**
     * Calls b() before indexing, then returns d.b at c; a c outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
	public long a() {
		b();
		return this.d.b[c];
	}
    @Override
	public void remove() {
	    // If the int obtained from a through site$0 differs from b, removal stops with
	    // ConcurrentModificationException before anything is changed.
	    if (this.b != site$0(a))
	        throw new ConcurrentModificationException();
	    // site$1 runs on a, then site$2 runs with d and c; if either throws, the finally block
	    // still calls site$3 with false, and the exception skips the decrement of b.
	    try {
	        site$1(a);
	        site$2(this.d, this.c);
	    } finally {
	        site$3(a, false);
	    }
	    this.b--;
	}
/**
 * There are five slots: 0, 2, 3 and 4 hold the call sites of site$0 to site$3, and 1 holds the
 * bootstrap handle; each slot starts as null and is filled once.
 */
private static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
// Lazily linked call site or linkage error, cached per slot in cells.
private static final class Linkage$ {
	final Object value;
	final LinkageError error;
	
	Linkage$(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}
	/**
	 * compareAndSet stores only the first result; a thread that loses the race gets back the value
	 * already stored, so every caller sees one linkage outcome per slot.
	 */
	static Linkage$ keep(int index, Object mh, LinkageError error) {
		cells.compareAndSet(index, null, new Linkage$(mh, error));
		return cells.get(index);
	}
	/**
	 * A cached error is rethrown on every later use of the slot instead of trying to link again.
	 */
	Object get() {
		if(this.error != null)
			throw this.error;
		return this.value;
	}
	
	/**
	 * Invokes the bootstrap with (lookup, name, type, extra) and accepts only a CallSite whose
	 * target type equals args[2], the requested MethodType; any throwable that is not an Error
	 * becomes a BootstrapMethodError with it as the cause.
	 */
	static Object site(MethodHandle bm, Object ... args) {
		try {
			Object cs = bm.invokeWithArguments(args);
			if(!(cs instanceof CallSite))
				throw new ClassCastException();
			if(!((CallSite)cs).getTarget().type().equals(args[2]))
				throw new WrongMethodTypeException();
			return cs;
		} catch(Error e) {
			throw e;
		} catch(Throwable t) {
			throw new java.lang.BootstrapMethodError(t);
		}
	}
	/**
	 * Requires a bootstrap with at least two parameters whose first is a Lookup, and passes its
	 * result through an identity handle for the class args[2], which casts the result to that
	 * class.
	 */
	static Object constant(java.lang.invoke.MethodHandle bm, Object ... args) {
		try {
			if (bm.type().parameterCount() < 2
				|| bm.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new java.lang.BootstrapMethodError();
			MethodHandle identity = MethodHandles.identity((Class<?>)args[2]);
			Object result = bm.invokeWithArguments(args);
			return identity.invoke(result);
		} catch(Error e) {
			throw e;
		} catch(Throwable t) {
			throw new java.lang.BootstrapMethodError(t);
		}
	}
	/**
	 * Maps a reflective failure to the matching LinkageError: IllegalAccessException to
	 * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
	 * NoSuchFieldError, and anything else to IncompatibleClassChangeError; a cause that is already
	 * a LinkageError is returned as it is.
	 */
	static LinkageError failure(java.lang.ReflectiveOperationException e) {
		if(e.getCause() instanceof LinkageError)
			return (LinkageError)e.getCause();
		LinkageError ex = new IncompatibleClassChangeError(e.getMessage());
		if(e instanceof IllegalAccessException)
			ex = new IllegalAccessError(e.getMessage());
		if(e instanceof NoSuchMethodException)
			ex = new NoSuchMethodError(e.getMessage());
		if(e instanceof NoSuchFieldException)
			ex = new NoSuchFieldError(e.getMessage());
		ex.initCause(e.getCause() == null ? e : e.getCause());
		return ex;
	}
	/**
	 * Throws t unchanged, checked or not, through an unchecked cast to T; the declared
	 * RuntimeException return type only lets callers write throw pass(t).
	 */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
		throw (T) t;
	}
}
/**
 * Links slot 0 on first use with the type (Object)int; the parameter is declared Object so that
 * the invokeExact call matches that type exactly, and a mismatch would throw
 * WrongMethodTypeException.
 */
private static int site$0(Object target) {
	Linkage$ mh = cells.get(0);
	if(mh == null) {
		try {
			Object cs = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), "");
			mh = Linkage$.keep(0, cs, null);
		} catch(LinkageError e) {
			mh = Linkage$.keep(0, null, e);
		}
	}
	try {
		return (int)((CallSite)mh.get()).getTarget().invokeExact(target);
	} catch(Throwable t) {
		throw Linkage$.pass(t);
	}
}
/**
 * The bootstrap is a static method of hm with the shape of type$0, (Lookup, String, MethodType,
 * String)Object, which is also the signature of xU; a reflective failure is cached as a
 * LinkageError through failure.
 */
private static MethodHandle handle$0() {
	Linkage$ mh = cells.get(1);
	if(mh == null) {
		try {
			MethodHandle handle = MethodHandles.lookup().findStatic(hm.class, "", type$0());
			mh = Linkage$.keep(1, handle, null);
		} catch(java.lang.ReflectiveOperationException e) {
			mh = Linkage$.keep(1, null, Linkage$.failure(e));
		} catch(LinkageError e) {
			mh = Linkage$.keep(1, null, e);
		}
	}
	return (MethodHandle)mh.get();
}
private static MethodType type$0() {
	return MethodType.methodType(Object.class,
		MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
}
private static MethodType type$1() {
	return MethodType.methodType(int.class, Object.class);
}
/**
 * Follows the same lazy pattern in slot 2 with the type (Object)void.
 */
private static void site$1(Object target) {
	Linkage$ mh = cells.get(2);
	if(mh == null) {
		try {
			Object cs = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), "");
			mh = Linkage$.keep(2, cs, null);
		} catch(LinkageError e) {
			mh = Linkage$.keep(2, null, e);
		}
	}
	try {
		((CallSite)mh.get()).getTarget().invokeExact(target);
	} catch(Throwable t) {
		throw Linkage$.pass(t);
	}
}
private static MethodType type$2() {
	return MethodType.methodType(void.class, Object.class);
}
/**
 * Uses slot 3 with the type (Object,int)void and is called as site$2(d, c).
 */
private static void site$2(Object self, int index) {
	Linkage$ mh = cells.get(3);
	if(mh == null) {
		try {
			Object cs = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), "");
			mh = Linkage$.keep(3, cs, null);
		} catch(LinkageError e) {
			mh = Linkage$.keep(3, null, e);
		}
	}
	try {
		((CallSite)mh.get()).getTarget().invokeExact(self, index);
	} catch(Throwable t) {
		throw Linkage$.pass(t);
	}
}
private static MethodType type$3() {
	return MethodType.methodType(void.class, Object.class, int.class);
}
/**
 * Uses slot 4 with the type (Object,boolean)void.
 */
private static void site$3(Object target, boolean removing) {
	Linkage$ mh = cells.get(4);
	if(mh == null) {
		try {
			Object cs = Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), "");
			mh = Linkage$.keep(4, cs, null);
		} catch(LinkageError e) {
			mh = Linkage$.keep(4, null, e);
		}
	}
	try {
		((CallSite)mh.get()).getTarget().invokeExact(target, removing);
	} catch(Throwable t) {
		throw Linkage$.pass(t);
	}
}
private static MethodType type$4() {
	return MethodType.methodType(void.class, Object.class, boolean.class);
}
/**
 * Builds the call site for each slot. state is set to 2 before any work, so any Exception loops
 * back to case 2 and becomes a BootstrapMethodError with no cause, while an Error passes straight
 * through.
 */
private static Object xU(MethodHandles.Lookup loophole, String keycode, MethodType callType, String text) {
	// Decodes owner class, method name and descriptor from the encoded text and binds them to a constant call site.
	int spare = 0;
	MethodHandle handle = null;
	int state = 0;
	Exception lastError;
	header: for(;;) switch(state) {
		case 0: {
			try {
				state = 2;
				// keycode needs at least eight chars; each pair, low char first, forms one int of
				// hash, so chars 0x0001 and 0x0002 give 0x00020001.
				int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
				int[] hash = new int[4];
				char[] tmph = keycode.toCharArray();
				hash[0] = (tmph[1] << 16) | tmph[0];
				hash[1] = (tmph[3] << 16) | tmph[2];
				hash[2] = (tmph[5] << 16) | tmph[4];
				hash[3] = (tmph[7] << 16) | tmph[6];
				char[] holynames = text.toCharArray();
				// Every eighth char, the four mixing words are stirred for 48 more rounds with
				// hash[r % 4] + r, so the mask changes for each block of eight; the state carries
				// over between blocks, so chars must be processed in order from index 0.
				for(int i = 0, size = holynames.length; i < size; i++) {
					if(i % 8 == 0) {
						for(int r = 0; r <= 47; r++) {
							h1 += h0 + ((h0 << 6) ^ (h0 >> 8)) + (hash[r % 4] + r);
							h0 += h1 + ((h1 << 6) ^ (h1 >> 8)) + (hash[r % 4] + r);
							h3 += h2 + ((h2 << 6) ^ (h2 >> 8)) + (hash[r % 4] + r);
							h2 += h3 + ((h3 << 6) ^ (h3 >> 8)) + (hash[r % 4] + r);
						}
					}
					// Each char is XORed with the upper 16 bits of h0 or h2, or with h1 or h3;
					// compound assignment to a char keeps only the low 16 bits of the result.
					switch(i % 8) {
						case 0:
							holynames[i] ^= (h0 >> 16);
							break;
						case 1:
							holynames[i] ^= h1;
							break;
						case 2:
							holynames[i] ^= (h2 >> 16);
							break;
						case 3:
							holynames[i] ^= h3;
							break;
						case 4:
							holynames[i] ^= (h0 >> 16);
							break;
						case 5:
							holynames[i] ^= h1;
							break;
						case 6:
							holynames[i] ^= (h2 >> 16);
							break;
						case 7:
							holynames[i] ^= h3;
							break;
					}
				}
				// After unmasking, char 0 picks the lookup kind and char 1 is the class name
				// length n, with the name in chars 2 to n+1. Char n+2 is the method name length m,
				// with the name starting at n+3, and the descriptor fills the rest. For n=5 and
				// m=3, the method name is chars 8 to 10 and the descriptor starts at 11.
				Class<?> owner = Class.forName(new String(holynames, 2, holynames[1]));
				// The value 184 selects findStatic; any other value selects findVirtual on owner.
				switch(holynames[0]) {
					case 184:
						handle = loophole.findStatic(owner, new String(holynames, holynames[1] + 3, holynames[holynames[1] + 2]), MethodType.fromMethodDescriptorString(new String(holynames, holynames[1] + holynames[holynames[1] + 2] + 3, holynames.length - (holynames[1] + holynames[holynames[1] + 2] + 3)), hm.class.getClassLoader()));
						break;
					default:
						handle = loophole.findVirtual(owner, new String(holynames, holynames[1] + 3, holynames[holynames[1] + 2]), MethodType.fromMethodDescriptorString(new String(holynames, holynames[1] + holynames[holynames[1] + 2] + 3, holynames.length - (holynames[1] + holynames[holynames[1] + 2] + 3)), hm.class.getClassLoader()));
						break;
				}
				// asType adapts the found handle to callType so that the type check in site
				// passes; the ConstantCallSite then never changes its target.
				handle = handle.asType(callType);
			} catch(Exception ex) {
				lastError = ex;
				continue header;
			}
			return new ConstantCallSite(handle);
		}
		case 2:
			throw new BootstrapMethodError();
	}
}
}

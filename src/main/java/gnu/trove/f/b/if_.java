/*
 * A read-and-remove Set view over a backing object b, where membership tests and removals go to
 * the abstract methods b and a, and insertion always throws UnsupportedOperationException. clear,
 * size and isEmpty, and the allocation of a larger array in toArray, reach the backing object
 * through call sites linked lazily on first use. Each site helper asks yS, through the handle
 * cached by handle$0, for a ConstantCallSite. It then stores the site, or the LinkageError met
 * while linking it, in one of the six shared Linkage$ cells. Later calls reuse that stored result.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

abstract class if_<E> extends AbstractSet<E> implements Iterable<E>, Set<E>{
	final ib b;
	if_(ib backing){
		this.b = backing;
	}
	public abstract boolean a(E element);

	public abstract boolean b(E element);
	@Override
	public boolean contains(Object a){
		// The cast to E is erased, so an argument of the wrong type reaches b unchanged instead of
		// failing here.
		return this.b((E)a);
	}

	@Override
	public boolean remove(Object a){
		return this.a((E)a);
	}

	@Override
	public void clear(){
		site$0(b);
	}

	@Override
	public boolean add(E element){
		throw new UnsupportedOperationException();
	}

	@Override
	public int size(){
		return site$1(b);
	}

	@Override
	public Object[] toArray(){
		// The array is sized from size() first and then filled from the iterator, so the iterator
		// must yield exactly size() elements; one extra element overruns the array.
		Object[] r=new Object[size()];
		int dex=0;
		for(Iterator<E> iter=iterator();iter.hasNext();){
			r[dex]=iter.next();
			dex++;
		}
		return r;
	}

	@Override
	public <T> T[] toArray(T[] array){
		int s=size();
		T[] r;
		// A too-small array is not filled: for length 2 and size 5, a new length-5 array is
		// obtained from site$2, given the result of site$3 on the argument's class.
		if(array.length<s){
			@SuppressWarnings("unchecked")
			T[] copy=(T[])(Object[])site$2(site$3(array.getClass()), s);
			r=copy;
		}
		else
			r=array;
		Iterator<E> iter=iterator();
		for(int dex=0;dex<s;dex++){
			r[dex]=(T)iter.next();
		}
		// For length 8 and size 5, slot 5 is set to null to mark the end, as the Collection
		// contract asks.
		if(r.length>s)
			r[s]=null;
		return r;
	}

	@Override
	public boolean isEmpty(){
		return site$4(b);
	}

	@Override
	public boolean addAll(Collection<? extends E> c){
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> c){
		// Elements go through the iterator's own remove, so r turns true on the first removal, and
		// an empty c removes everything.
		boolean r=false;
		for(Iterator<E> iter=iterator();iter.hasNext();){
			if(!c.contains(iter.next())){
				iter.remove();
				r=true;
			}
		}
		return r;
	}
	// Bootstrap: decodes the target class, name and descriptor from the encoded string and links a constant call site.
	private static Object yS(MethodHandles.Lookup inject, String direct, MethodType type, String bridge){
		// retry is cleared at the top of the body and never set again, so the loop body runs once.
		boolean retry=true;
		Object r=null;
		Exception ex=null;
		while(retry){
			try{
				retry=false;
				int ta=0;
				int tb=0;
				int tc=0;
				int td=0;
				// The first eight chars of direct become four ints, low char first: chars 0x0001
				// and 0x0002 give 0x00020001.
				int[] sv=new int[4];
				char[] ibm=direct.toCharArray();
				sv[0]=(ibm[1]<<16)|ibm[0];
				sv[1]=(ibm[3]<<16)|ibm[2];
				sv[2]=(ibm[5]<<16)|ibm[4];
				sv[3]=(ibm[7]<<16)|ibm[6];
				char[] vuln=bridge.toCharArray();
				int length=vuln.length;
				// At every eighth position the four accumulators are mixed for 48 rounds. Chars
				// are then XORed with the upper 16 bits of ta or tc at even phases, and with the
				// low 16 bits of tb or td, by char truncation, at odd phases.
				for(int pos=0;pos<length;pos++){
					int phase=(pos%8);
					if(phase==0){
						for(int round=0;round<=47;round++){
							tb+=(ta+((ta<<6)^(ta>>8)))+(sv[(round%4)]+round);
							ta+=(tb+((tb<<6)^(tb>>8)))+(sv[(round%4)]+round);
							td+=(tc+((tc<<6)^(tc>>8)))+(sv[(round%4)]+round);
							tc+=(td+((td<<6)^(td>>8)))+(sv[round%4]+round);
						}
					}
					switch(phase){
					case 0:
						vuln[pos]=(char)((ta>>16)^vuln[pos]);
					break;
					case 1:
						vuln[pos]=(char)(tb^vuln[pos]);
					break;
					case 2:
						vuln[pos]=(char)((tc>>16)^vuln[pos]);
					break;
					case 3:
						vuln[pos]=(char)(td^vuln[pos]);
					break;
					case 4:
						vuln[pos]=(char)((ta>>16)^vuln[pos]);
					break;
					case 5:
						vuln[pos]=(char)(tb^vuln[pos]);
					break;
					case 6:
						vuln[pos]=(char)((tc>>16)^vuln[pos]);
					break;
					case 7:
						vuln[pos]=(char)(td^vuln[pos]);
					}
				}
				Class<?> qual;
				// The decoded layout is kind at [0] and class-name length n at [1], with the name
				// from 2. The method-name length m sits at n+2 and the descriptor follows it. For
				// n=5 and m=3: class 2..6, m at 7, name 8..10, descriptor from 11.
				qual=Class.forName(new String(vuln,2,vuln[1]));
				MethodHandle h;
				// A kind char of 184 selects a static lookup, and any other value selects a
				// virtual one.
				switch(vuln[0]){
				case 184:
					h=inject.findStatic(qual, new String(vuln,vuln[1]+3,vuln[vuln[1]+2]), MethodType.fromMethodDescriptorString(new String(vuln,vuln[1]+vuln[vuln[1]+2]+3,vuln.length-(vuln[1]+vuln[vuln[1]+2]+3)),if_.class.getClassLoader()));
				break;
				default:
					h=inject.findVirtual(qual, new String(vuln,vuln[1]+3,vuln[vuln[1]+2]), MethodType.fromMethodDescriptorString(new String(vuln,vuln[1]+vuln[vuln[1]+2]+3,vuln.length-(vuln[1]+vuln[vuln[1]+2]+3)),if_.class.getClassLoader()));
				}
				// asType adapts the handle to the call-site type, and a type it cannot convert
				// raises an exception caught below.
				h=h.asType(type);
				r=new ConstantCallSite(h);
			}
			catch(Exception e){
				ex=e;
			}
		}
		// Any exception in the body leaves r null, and the error thrown here carries no cause.
		if(r==null)
			throw new BootstrapMethodError();
		return r;
	}
	private static void site$0(Object backing)
	{
		// This helper is lazy: the first call links cell 0 and keeps either the site or the
		// LinkageError, which get() then rethrows on every later call.
		Linkage$ linker=(Linkage$.cells.get(0));
		if(linker==null)
			try
			{
				linker=(Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null));
			}
			catch(LinkageError thrown)
			{
				linker=(Linkage$.keep(0, null, thrown));
			}
		try
		{
			final CallSite current=(CallSite)linker.get();
			// invokeExact needs the (Object)void shape that type$1 gives the site.
			current.getTarget().invokeExact(backing);
		}
		catch(Throwable thrown)
		{
			// pass rethrows the throwable unchanged, without wrapping or declaring it.
			throw Linkage$.pass(thrown);
		}
	}
	// Caches each linked call site (or its linkage failure) in a fixed cell.
	private static final class Linkage$
	{
		/**
		 * Cells 0 and 2 to 5 belong to site$0, site$1, site$2, site$3 and site$4, and cell 1 holds
		 * the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage$> cells=(new AtomicReferenceArray<Linkage$>(6));
		final Object						value;
		final LinkageError					error;
		Linkage$(final Object value, final LinkageError error)
		{
			this.value=value;
			this.error=error;
		}
		static Linkage$ keep(final int index, final Object value, final LinkageError error)
		{
			// compareAndSet lets the first writer win, so racing threads all get back the one
			// stored entry and losers' results are dropped.
			Linkage$.cells.compareAndSet(index, null, (new Linkage$(value, error)));
			return (Linkage$.cells.get(index));
		}
		Object get()
		{
			if(this.error!=null)
				throw this.error;
			return this.value;
		}
		static Object site(final MethodHandle boot, final Object... args)
		{
			final Object site;
			try
			{
				// The result must be a CallSite whose target type equals args[2], the MethodType
				// the caller passed.
				site=boot.invokeWithArguments(args);
				if(!(site instanceof CallSite))
					throw new ClassCastException();
				if(!((CallSite)site).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return site;
			}
			catch(Error problem)
			{
				throw problem;
			}
			catch(Throwable problem)
			{
				throw new BootstrapMethodError(problem);
			}
		}
		static Object constant(final MethodHandle boot, final Object... args)
		{
			try
			{
				// The boot handle must take a Lookup first and have at least two parameters.
				if(boot.type().parameterCount()<2||boot.type().parameterType(0)!=MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				// Passing the result through an identity handle for the class in args[2] casts it
				// to that class.
				return MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args));
			}
			catch(Error problem)
			{
				throw problem;
			}
			catch(Throwable problem)
			{
				throw new BootstrapMethodError(problem);
			}
		}
		static LinkageError failure(final ReflectiveOperationException problem)
		{
			// A LinkageError cause is returned as it is. Otherwise the exception maps to the
			// matching error subclass, with IncompatibleClassChangeError as the fallback.
			if(problem.getCause() instanceof LinkageError)
				return (LinkageError)problem.getCause();
			LinkageError error=new IncompatibleClassChangeError(problem.getMessage());
			if(problem instanceof IllegalAccessException)
				error=new IllegalAccessError(problem.getMessage());
			if(problem instanceof NoSuchMethodException)
				error=new NoSuchMethodError(problem.getMessage());
			if(problem instanceof NoSuchFieldException)
				error=new NoSuchFieldError(problem.getMessage());
			// The new error's cause is the original cause when present, or else the reflective
			// exception itself.
			error.initCause(problem.getCause()==null?problem:problem.getCause());
			return error;
		}
		static<T extends Throwable>RuntimeException pass(final Throwable problem) throws T
		{
			// T is inferred as RuntimeException at call sites, so checked throwables escape
			// without a declaration, and the return type lets callers write throw.
			throw (T)problem;
		}
	}
	private static MethodHandle handle$0()
	{
		Linkage$ linker=(Linkage$.cells.get(1));
		if(linker==null)
			try
			{
				// The lookup uses the signature from type$0, which matches the parameters of yS,
				// and the result is cached in cell 1.
				linker=(Linkage$.keep(1, MethodHandles.lookup().findStatic(if_.class, "", type$0()), null));
			}
			catch(ReflectiveOperationException problem)
			{
				linker=(Linkage$.keep(1, null, Linkage$.failure(problem)));
			}
			catch(LinkageError problem)
			{
				linker=(Linkage$.keep(1, null, problem));
			}
		return (MethodHandle)linker.get();
	}
	private static MethodType type$0()
	{
		return (MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class}));
	}
	private static MethodType type$1()
	{
		return (MethodType.methodType(void.class, new Class<?>[]{Object.class}));
	}
	private static int site$1(Object backing)
	{
		Linkage$ linker=(Linkage$.cells.get(2));
		if(linker==null)
			try
			{
				linker=(Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null));
			}
			catch(LinkageError thrown)
			{
				linker=(Linkage$.keep(2, null, thrown));
			}
		try
		{
			final CallSite current=(CallSite)linker.get();
			// invokeExact needs the (Object)int type from type$2.
			return ((int)current.getTarget().invokeExact(backing));
		}
		catch(Throwable thrown)
		{
			throw Linkage$.pass(thrown);
		}
	}
	private static MethodType type$2()
	{
		return (MethodType.methodType(int.class, new Class<?>[]{Object.class}));
	}
	private static Object site$2(Object backing, int size)
	{
		Linkage$ linker=(Linkage$.cells.get(3));
		if(linker==null)
			try
			{
				linker=(Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null));
			}
			catch(LinkageError thrown)
			{
				linker=(Linkage$.keep(3, null, thrown));
			}
		try
		{
			final CallSite current=(CallSite)linker.get();
			// The (Object,int)Object type from type$3 must match exactly, so size stays a
			// primitive int.
			return ((Object)current.getTarget().invokeExact(backing, size));
		}
		catch(Throwable thrown)
		{
			throw Linkage$.pass(thrown);
		}
	}
	private static MethodType type$3()
	{
		return (MethodType.methodType(Object.class, new Class<?>[]{Object.class, int.class}));
	}
	private static Class site$3(Object arg)
	{
		Linkage$ linker=(Linkage$.cells.get(4));
		if(linker==null)
			try
			{
				linker=(Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null));
			}
			catch(LinkageError thrown)
			{
				linker=(Linkage$.keep(4, null, thrown));
			}
		try
		{
			final CallSite current=(CallSite)linker.get();
			// The target must have the (Object)Class type from type$4.
			return ((Class)current.getTarget().invokeExact(arg));
		}
		catch(Throwable thrown)
		{
			throw Linkage$.pass(thrown);
		}
	}
	private static MethodType type$4()
	{
		return (MethodType.methodType(Class.class, new Class<?>[]{Object.class}));
	}
	private static boolean site$4(Object backing)
	{
		Linkage$ linker=(Linkage$.cells.get(5));
		if(linker==null)
			try
			{
				linker=(Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null));
			}
			catch(LinkageError thrown)
			{
				linker=(Linkage$.keep(5, null, thrown));
			}
		try
		{
			final CallSite current=(CallSite)linker.get();
			// The target must have the (Object)boolean type from type$5.
			return ((boolean)current.getTarget().invokeExact(backing));
		}
		catch(Throwable thrown)
		{
			throw Linkage$.pass(thrown);
		}
	}
	private static MethodType type$5()
	{
		return (MethodType.methodType(boolean.class, new Class<?>[]{Object.class}));
	}
}

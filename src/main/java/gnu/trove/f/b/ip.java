/*
 * Presents a hashtable of double keys, held in field b, as a set view whose lookups, bulk reads
 * and removals act directly on that table, while four of its mutators only throw
 * UnsupportedOperationException. Simple queries pass b to private static helpers. Each helper
 * links its target once through the bootstrap method EK, caches the call site or the linking error
 * in a Linkage$ cell, and then calls it with invokeExact. Removal and retention either scan the
 * table's key and state arrays or walk this view's own iterator and call its remove. The view
 * keeps no state besides b, so every call reads the table as it is at that moment.
 */
package gnu.trove.f.b;

import gnu.trove.e_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ip implements e_2 {
	/**
	 * Backing table; its key array b.b and state array b.d are read in parallel, so slot i of one
	 * describes slot i of the other.
	 */
	final ik b;

	ip(ik hashtable) {
		b=hashtable;
	}

	@Override
	public gnu.trove.d.y b() {
		// c(Collection) and c(e_2) use this iterator's remove to drop entries, so it must act on
		// the same table b.
		return new ir(this);
	}

	@Override
	public double a() {
		// Read straight from the table's field r on each call, never copied.
		return b.r;
	}

	@Override
	public int size() {
		return site$0(b);
	}

	@Override
	public boolean isEmpty() {
		// Uses its own cell (2), separate from size's cell (0), so each is linked on first use
		// even though both share type$1.
		return 0 == site$1(b);
	}

	@Override
	public boolean a(double d) {
		return site$2(b,d);
	}

	@Override
	public double[] c() {
		return site$3(b);
	}

	@Override
	public double[] a(double[] array) {
		return site$4(b,array);
	}

	@Override
	public boolean b(double val) {
		// Adding a single key through this view is rejected outright, before the table is touched.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(double val) {
		double[] key=b.b;
		Object[] state=b.d;
		int i;
		// Counts down from key.length so each slot is visited once; slots whose state is aa.p_2 or
		// aa.e are skipped, so only other states can match. The == test on doubles means NaN never
		// matches and 0.0 matches -0.0. At the first match site$5 gets the slot index and the
		// method returns true without looking further.
		for(i=key.length;i-- >0;) if(state[i]!=gnu.trove.c.a.aa.p_2&&state[i]!=gnu.trove.c.a.aa.e&&val==key[i]) {site$5(b,i);return true;}
		return false;
	}

	@Override
	public boolean a(Collection<?> collection) {
		// Stops with false at the first element that is not a Double (null included, since
		// instanceof fails) or whose unboxed value site$7 rejects; an empty collection gives true.
		for(Object o:collection)
			if(o instanceof Double) { final double d=site$6((Double)o); if(!site$7(b,d)) return false; }
			else return false;
		return true;
	}

	@Override
	public boolean a(e_2 set) {
		// Same all-or-nothing test over another e_2 through its iterator; an empty set gives true.
		for(gnu.trove.d.y it=set.b();it.hasNext();)
		if(!site$8(this.b,it.a())) return false;
		return true;
	}

	@Override
	public boolean b(double[] da) {
		// An empty array leaves the loop untouched and yields true.
		for(double d:da) if(!site$9(b,d)) return false;
		return true;
	}

	@Override
	public boolean b(Collection<? extends Double> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean b(e_2 set) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(double[] da) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(Collection<?> collection) {
		boolean modified=false;
		// Each key is boxed by site$10 before collection.contains is asked; for view {1.0, 2.0}
		// and collection [2.0], 1.0 is removed and the method returns true.
		for(gnu.trove.d.y it=b();it.hasNext();)
			if(!collection.contains(site$10(it.a()))) {
				it.remove();
				modified=true;
		}
		return modified;
	}

	@Override
	public boolean c(e_2 other) {
		// Retaining a set against itself can change nothing, so it returns false without
		// iterating.
		if(this==other) return false;
		boolean modified=false;
		for(gnu.trove.d.y it=b();it.hasNext();)
			if(!other.a(it.a())) {
				it.remove();
				modified=true;
		}
		return modified;
	}

	@Override
	public boolean d(double[] da) {
		boolean modified=false;
		// da goes to site$11 before any slot is read; the scan then hands each live slot whose key
		// gets a negative result from site$12 to site$13.
		site$11(da);
		double[] key=b.b;
		Object[] state=b.d;
		for(int i=state.length;i-- >0;)
			if(state[i]!=gnu.trove.c.a.aa.p_2&&state[i]!=gnu.trove.c.a.aa.e&&site$12(da,key[i])<0) {
				site$13(b,i);
				modified=true;
		}
		return modified;
	}

	@Override
	public boolean d(Collection<?> collection) {
		boolean modified=false;
		for(Object o:collection)
			if(o instanceof Double&&c(site$14((Double)o))) modified=true;
		return modified;
	}

	@Override
	public boolean d(e_2 set) {
		// Removing a set from itself clears the table and reports true, even when it was already
		// empty.
		if(this==set) {clear();return true;}
		boolean modified=false;
		for(gnu.trove.d.y it=set.b();it.hasNext();)
			if(c(it.a())) modified=true;
		return modified;
	}

	@Override
	public boolean e(double[] array) {
		boolean modified=false;
		// Walks from the last index down; a repeated value is harmless because the second c call
		// finds nothing and returns false.
		for(int i=array.length;i-- >0;)
			if(c(array[i])) modified=true;
		return modified;
	}

	@Override
	public void clear() {
		site$15(b);
	}

	@Override
	public boolean a(gnu.trove.g.z procedure) {
		// The procedure and the table go to site$16 together and its boolean is returned
		// unchanged.
		return site$16(b,procedure);
	}

	@Override
	public String toString() {
		// The buffer is seeded from bX$dz.y, site$17 walks the table with an iq callback holding
		// this view and buf, then closing text is appended and site$19 turns the buffer into the
		// result.
		final StringBuilder buf=new StringBuilder(bX$dz.y(""));
		site$17(b,new iq(this,buf));
		site$18(buf,bX$dz.y(""));
		return site$19(buf);
	}

	// Decodes the packed owner, name and descriptor from info and binds the target method.
	private static Object EK(final MethodHandles.Lookup lookup,final String name,final MethodType type,final String info) {
		MethodHandle mh;
		try {
			char[] textblock=name.toCharArray();
			// Pairs the first eight chars of name into four 32-bit ints, the odd-index char
			// forming the high half, so name must have at least eight chars or the method fails
			// here.
			int[] key={textblock[1]<<16|textblock[0],textblock[3]<<16|textblock[2],textblock[5]<<16|textblock[4],textblock[7]<<16|textblock[6]};
			char[] encode=info.toCharArray();
			int first=0,second=0,third=0,fourth=0;
			for(int box=0,charpos=encode.length;box<charpos;++box) {
				// At every eighth char, starting at 0, 48 rounds (0 through 47) of add, shift and
				// xor steps update the four running ints using key[rounds%4]+rounds; the ints
				// carry over from block to block.
				if(box%8==0) for(int rounds=0;rounds<=47;++rounds) {
					second+=first+(first<<6^first>>8)+(key[rounds%4]+rounds);
					first+=second+(second<<6^second>>8)+(key[rounds%4]+rounds);
					fourth+=third+(third<<6^third>>8)+(key[rounds%4]+rounds);
					third+=fourth+(fourth<<6^fourth>>8)+(key[rounds%4]+rounds);
				}
				// Within each block of eight, a char is xored with the high 16 bits of first or
				// third, or the low 16 bits of second or fourth, and the compound assignment keeps
				// only the low 16 bits; the pattern repeats twice per block.
				switch(box%8) {
					case 0:encode[box]^=first>>16;break;
					case 1:encode[box]^=second;break;
					case 2:encode[box]^=third>>16;break;
					case 3:encode[box]^=fourth;break;
					case 4:encode[box]^=first>>16;break;
					case 5:encode[box]^=second;break;
					case 6:encode[box]^=third>>16;break;
					case 7:encode[box]^=fourth;break;
				}
			}
			// After unmasking, char 1 holds the class name length n and the name spans chars 2 to
			// n+1; char n+2 holds the method name length m, starting at n+3; the rest is the
			// descriptor. With n=5 and m=3: class at 2..6, length at 7, method at 8..10,
			// descriptor from 11.
			Class<?> callee=Class.forName(new String(encode,2,encode[1]));
			// A first char equal to 184 selects findStatic, anything else findVirtual; the
			// descriptor is resolved with ip's class loader.
			mh=encode[0]==184?lookup.findStatic(callee,new String(encode,encode[1]+3,encode[encode[1]+2]),MethodType.fromMethodDescriptorString(new String(encode,encode[1]+encode[encode[1]+2]+3,encode.length-(encode[1]+encode[encode[1]+2]+3)),ip.class.getClassLoader())):lookup.findVirtual(callee,new String(encode,encode[1]+3,encode[encode[1]+2]),MethodType.fromMethodDescriptorString(new String(encode,encode[1]+encode[encode[1]+2]+3,encode.length-(encode[1]+encode[encode[1]+2]+3)),ip.class.getClassLoader()));
			// Adapts the handle to the call-site type so the helpers' invokeExact calls match
			// exactly; an incompatible type throws and is reported below.
			mh=mh.asType(type);
		} catch(Exception ex) {
			// Any Exception becomes a BootstrapMethodError without a cause; Errors are not caught
			// here and propagate as they are.
			throw new BootstrapMethodError();
		}
		// A constant call site never changes target, which keeps the one-time caching in Linkage$
		// valid.
		return new ConstantCallSite(mh);
	}

	private static int site$0(Object operand) {
		// Cell 0 is read first; only when it is empty is the site built and stored, and a
		// LinkageError is cached as well, so later calls rethrow it instead of relinking.
		Linkage$ linked=Linkage$.cells.get(0);
		if(linked==null) try {
			linked=Linkage$.keep(0,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(0,null,x);
		}
		try {
			// The int cast is required because invokeExact demands that the static call type
			// (Object)int match the target type from type$1 exactly.
			return (int)((CallSite)linked.get()).getTarget().invokeExact(operand);
		} catch(Throwable t) {
			// pass rethrows whatever the target threw, checked exceptions included, without
			// wrapping it.
			throw Linkage$.pass(t);
		}
	}

	private static MethodHandle handle$0() {
		// Cell 1 holds the bootstrap handle shared by every site helper: a static method of ip
		// whose type from type$0 matches EK's parameter list. Reflective failures are turned into
		// LinkageError by failure before being cached.
		Linkage$ linked=Linkage$.cells.get(1);
		if(linked==null) try {
			linked=Linkage$.keep(1,MethodHandles.lookup().findStatic(ip.class,"",type$0()),null);
		} catch(ReflectiveOperationException x) {
			linked=Linkage$.keep(1,null,Linkage$.failure(x));
		} catch(LinkageError x) {
			linked=Linkage$.keep(1,null,x);
		}
		return(MethodHandle)linked.get();
	}

	private static MethodType type$0() {
		Class<?>[] parameters={MethodHandles.Lookup.class,String.class,MethodType.class,String.class};
		return MethodType.methodType(Object.class,parameters);
	}

	private static MethodType type$1() {Class<?>[] parameters={Object.class};return MethodType.methodType(int.class,parameters);}

	private static int site$1(Object operand) {
		Linkage$ linked=Linkage$.cells.get(2);
		if(linked==null) try {
			linked=Linkage$.keep(2,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(2,null,x);
		}
		try {
			return (int)((CallSite)linked.get()).getTarget().invokeExact(operand);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static boolean site$2(Object operand,double arg) {
		Linkage$ linked=Linkage$.cells.get(3);
		if(linked==null) try {
			linked=Linkage$.keep(3,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(3,null,x);
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(operand,arg);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	/**
	 * Shared by site$2, site$7, site$8 and site$9, each of which still keeps its own cell.
	 */
	private static MethodType type$2() {Class<?>[] parameters={Object.class,double.class};return MethodType.methodType(boolean.class,parameters);}

	private static double[] site$3(Object operand) {
		Linkage$ linked=Linkage$.cells.get(4);
		if(linked==null) try {
			linked=Linkage$.keep(4,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$3(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(4,null,x);
		}
		try {
			return (double[])((CallSite)linked.get()).getTarget().invokeExact(operand);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$3() {Class<?>[] parameters={Object.class};return MethodType.methodType(double[].class,parameters);}

	private static double[] site$4(Object operand,double[] arg) {
		Linkage$ linked=Linkage$.cells.get(5);
		if(linked==null) try {
			linked=Linkage$.keep(5,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$4(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(5,null,x);
		}
		try {
			return (double[])((CallSite)linked.get()).getTarget().invokeExact(operand,arg);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$4() {Class<?>[] parameters={Object.class,double[].class};return MethodType.methodType(double[].class,parameters);}

	private static void site$5(Object target,int index) {
		// The void target needs no cast; the same type$5 shape also serves site$13 through cell
		// 14.
		Linkage$ linked=Linkage$.cells.get(6);
		if(linked==null) try {
			linked=Linkage$.keep(6,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$5(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(6,null,x);
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(target,index);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$5() {Class<?>[] parameters={Object.class,int.class};return MethodType.methodType(void.class,parameters);}

	private static double site$6(Object arg) {
		Linkage$ linked=Linkage$.cells.get(7);
		if(linked==null) try {
			linked=Linkage$.keep(7,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$6(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(7,null,x);
		}
		try {
			return (double)((CallSite)linked.get()).getTarget().invokeExact(arg);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$6() {Class<?>[] parameters={Object.class};return MethodType.methodType(double.class,parameters);}

	private static boolean site$7(Object target,double value) {
		Linkage$ linked=Linkage$.cells.get(8);
		if(linked==null) try {
			linked=Linkage$.keep(8,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(8,null,x);
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target,value);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static boolean site$8(Object target,double value) {
		Linkage$ linked=Linkage$.cells.get(9);
		if(linked==null) try {
			linked=Linkage$.keep(9,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(9,null,x);
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target,value);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static boolean site$9(Object target,double value) {
		Linkage$ linked=Linkage$.cells.get(10);
		if(linked==null) try {
			linked=Linkage$.keep(10,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(10,null,x);
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target,value);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static Double site$10(double arg) {
		Linkage$ linked=Linkage$.cells.get(11);
		if(linked==null) try {
			linked=Linkage$.keep(11,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$7(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(11,null,x);
		}
		try {
			return (Double)((CallSite)linked.get()).getTarget().invokeExact(arg);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$7() {Class<?>[] parameters={double.class};return MethodType.methodType(Double.class,parameters);}

	private static void site$11(double[] operand) {
		Linkage$ linked=Linkage$.cells.get(12);
		if(linked==null) try {
			linked=Linkage$.keep(12,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$8(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(12,null,x);
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(operand);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$8() {Class<?>[] parameters={double[].class};return MethodType.methodType(void.class,parameters);}

	private static int site$12(double[] a,double key) {
		Linkage$ linked=Linkage$.cells.get(13);
		if(linked==null) try {
			linked=Linkage$.keep(13,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$9(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(13,null,x);
		}
		try {
			return (int)((CallSite)linked.get()).getTarget().invokeExact(a,key);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$9() {Class<?>[] parameters={double[].class,double.class};return MethodType.methodType(int.class,parameters);}

	private static void site$13(Object target,int index) {
		Linkage$ linked=Linkage$.cells.get(14);
		if(linked==null) try {
			linked=Linkage$.keep(14,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$5(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(14,null,x);
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(target,index);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static double site$14(Object arg) {
		Linkage$ linked=Linkage$.cells.get(15);
		if(linked==null) try {
			linked=Linkage$.keep(15,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$6(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(15,null,x);
		}
		try {
			return (double)((CallSite)linked.get()).getTarget().invokeExact(arg);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static void site$15(Object operand) {
		Linkage$ linked=Linkage$.cells.get(16);
		if(linked==null) try {
			linked=Linkage$.keep(16,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$10(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(16,null,x);
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(operand);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$10() {Class<?>[] parameters={Object.class};return MethodType.methodType(void.class,parameters);}

	private static boolean site$16(Object target,Object arg) {
		Linkage$ linked=Linkage$.cells.get(17);
		if(linked==null) try {
			linked=Linkage$.keep(17,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$11(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(17,null,x);
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target,arg);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$11() {Class<?>[] parameters={Object.class,Object.class};return MethodType.methodType(boolean.class,parameters);}

	private static boolean site$17(Object target,Object arg) {
		Linkage$ linked=Linkage$.cells.get(18);
		if(linked==null) try {
			linked=Linkage$.keep(18,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$11(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(18,null,x);
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target,arg);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static StringBuilder site$18(Object target,Object arg) {
		Linkage$ linked=Linkage$.cells.get(19);
		if(linked==null) try {
			linked=Linkage$.keep(19,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$12(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(19,null,x);
		}
		try {
			return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target,arg);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$12() {Class<?>[] parameters={Object.class,Object.class};return MethodType.methodType(StringBuilder.class,parameters);}

	private static String site$19(Object arg) {
		Linkage$ linked=Linkage$.cells.get(20);
		if(linked==null) try {
			linked=Linkage$.keep(20,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$13(),""),null);
		} catch(LinkageError x) {
			linked=Linkage$.keep(20,null,x);
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(arg);
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$13() {Class<?>[] parameters={Object.class};return MethodType.methodType(String.class,parameters);}

	// Caches each linked call site, or the error raised while linking it, once per cell.
	private static final class Linkage$ {
		/**
		 * Twenty-one cells: cell 1 holds the bootstrap handle and each other index belongs to one
		 * site helper, so a new helper needs a larger array.
		 */
		static final AtomicReferenceArray<Linkage$> cells=new AtomicReferenceArray<Linkage$>(21);
		final Object value;
		final LinkageError error;

		Linkage$(final Object value,final LinkageError error) {this.value=value;this.error=error;}

		static Linkage$ keep(final int cell,final Object value,final LinkageError error) {
			// compareAndSet lets only the first writer store a value; every caller then returns
			// cells.get, so racing threads all use one site or one error even if losers built
			// their own.
			cells.compareAndSet(cell,null,new Linkage$(value,error));
			return cells.get(cell);
		}

		/**
		 * A cached error is rethrown as the same instance on every call.
		 */
		Object get() {if(error!=null) throw error;return value;}

		static Object site(final MethodHandle bootstrap,final Object...arguments) {
			// Calls the bootstrap with lookup, name, type and info, then requires a CallSite whose
			// target type equals arguments[2]; Errors pass through, other throwables are wrapped
			// in BootstrapMethodError.
			try {final Object made=bootstrap.invokeWithArguments(arguments);if(!(made instanceof CallSite)) throw new ClassCastException();if(!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException(); return made;}
			catch(final Error error) {throw error;}
			catch(final Throwable error) {throw new BootstrapMethodError(error);}
		}

		static Object constant(final MethodHandle bootstrap,final Object...arguments) {
			// Requires a bootstrap with at least two parameters and Lookup first; its result
			// passes through an identity handle on the class arguments[2], which converts it to
			// that type.
			try {if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) throw new BootstrapMethodError();return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));}
			catch(final Error error) {throw error;}
			catch(final Throwable error) {throw new BootstrapMethodError(error);}
		}

		static LinkageError failure(final ReflectiveOperationException error) {
			// A cause that is already a LinkageError is returned as is; otherwise
			// IncompatibleClassChangeError is replaced by a more specific error for each listed
			// exception kind, and the new error's cause is the original cause or, failing that,
			// the exception itself.
			if(error.getCause() instanceof LinkageError) return(LinkageError)error.getCause();
			LinkageError x=new IncompatibleClassChangeError(error.getMessage());
			if(error instanceof IllegalAccessException) x=new IllegalAccessError(error.getMessage());
			if(error instanceof NoSuchMethodException) x=new NoSuchMethodError(error.getMessage());
			if(error instanceof NoSuchFieldException) x=new NoSuchFieldError(error.getMessage());
			x.initCause(error.getCause()==null?error:error.getCause());
			return x;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable>RuntimeException pass(final Throwable t) throws T {throw(T)t;}
	}
}

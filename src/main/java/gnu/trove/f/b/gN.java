/*
 * Presents the char entries of a backing object as a collection that can only shrink, since every
 * add-style method throws UnsupportedOperationException. Reads and lookups are forwarded to that
 * object through lazily linked call sites. Removals either scan its char array v and state array
 * q_2 directly or walk the iterator from b(). Each site$N helper owns one slot of Linkage$.cells:
 * on first use it runs the bootstrap handle found by handle$0 and caches the resulting call site,
 * or the LinkageError, for all later calls. cE turns its two string arguments into a class, a
 * member name and a descriptor, and returns a ConstantCallSite fixed to that member adapted to the
 * requested type.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.gO;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class gN implements gnu.trove.b_2 {
	/**
	 * Backing object shared with every iterator from b(); all reads and removals act on it, so
	 * removing through this view removes from it.
	 */
	final gG b;

	protected gN(gG map){
		this.b=map;
	}
	
	/**
	 * Builds a fresh iterator over the backing object, passing it twice; c(Collection) and
	 * c(other) call remove() on it, so it must support removal.
	 */
	public gnu.trove.d.p b(){
		return new gM(this.b,this.b);
	}
		
	/**
	 * Result comes from the linked call in cell 0 applied to the backing object, with type
	 * (Object)char.
	 */
	public char a(){
		return site$0(this.b);
	}
	
	/**
	 * Forwarded to the call site in cell 2 with type (Object)int.
	 */
	public int size(){
		return site$1(this.b);
	}
	
	/**
	 * Uses its own call site in cell 3 with the same (Object)int type as size(), and reports empty
	 * only when that result is exactly zero.
	 */
	public boolean isEmpty(){
		return 0==site$2(this.b);
	}
	
	/**
	 * Membership test forwarded through cell 4 with type (Object,char)boolean; the char is passed
	 * unboxed.
	 */
	public boolean a(char paramChar){
		return site$3(this.b,paramChar);
	}
	
	/**
	 * The array result comes entirely from the linked target in cell 5.
	 */
	public char[] c(){
		return site$4(this.b);
	}
	
	/**
	 * Passes the caller's array and the backing object through cell 6; whether that array is
	 * filled or a new one is returned is decided by the target.
	 */
	public char[] a(char[] paramArrayOfChar){
		return site$5(this.b, paramArrayOfChar);
	}
	
	/**
	 * Adding through this view is rejected; the same holds for b(Collection), b(other) and
	 * c(char[]).
	 */
	public boolean b(char paramChar){
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Scans slots from the last index down to 0, skipping slots whose state byte is 0 or 2, and
	 * removes only the first slot found holding paramChar by passing its index to the call in cell
	 * 7. Example: with v = {x, y, x} and all states 1, index 2 is removed and the scan stops, so
	 * index 0 stays. Returns false when no live slot matches or the arrays are empty.
	 */
	public boolean c(char paramChar){
		// v and q_2 are indexed by the same slot number, so q_2 must be at least as long as v.
		char[] ch = this.b.v;
		byte[] bytes= this.b.q_2;
		int i=ch.length;
		while (i-->0){
			if ((bytes[i]!=0) 
				&& (bytes[i]!=2)
				&& (paramChar==ch[i])){
				site$6(this.b,i);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false at the first element that is not a Character, including null because
	 * instanceof fails for it, or that the backing object does not hold; an empty collection
	 * yields true.
	 */
	public boolean a(Collection<?> paramCollection){
		for(Object element:paramCollection){
			if ((element instanceof Character)){
				// Unboxes through cell 8 before the lookup in cell 9.
				char p = site$7((Character)element);
				if (!site$8(this.b,p)){
					return false;
				}
			}else{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Walks the other collection's iterator and stops at the first char missing here; an empty
	 * other yields true.
	 */
	public boolean a(gnu.trove.b_2 other){
		gnu.trove.d.p p = other.b();
		while (p.hasNext()){
			if (!site$9(this.b,p.a())){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks each char through cell 11 and stops at the first miss, so an empty array yields true;
	 * a duplicate char is simply checked again.
	 */
	public boolean b(char[] paramArrayOfChar){
		for(char put:paramArrayOfChar){
			if (!site$10(this.b,put)){
				return false;
			}
		}
		return true;
	}
	
	public boolean b(Collection<? extends Character> c){
		throw new UnsupportedOperationException();
	}
	
	public boolean b(gnu.trove.b_2 g){
		throw new UnsupportedOperationException();
	}
	
	public boolean c(char[] ch){
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Keeps only elements whose boxed Character is contained in paramCollection. Removal goes
	 * through the iterator p, not through c(char), and the walk continues on the same iterator
	 * after each remove.
	 */
	public boolean c(Collection<?> paramCollection){
		boolean modified = false;
		
		gnu.trove.d.p p = b();
		while (p.hasNext()){
			// Boxing through cell 12 is needed because paramCollection is asked with an object.
			if (!paramCollection.contains(site$11(p.a()))){
				p.remove();
				modified = true;
			}
		}
		return modified;
	}

	
	/**
	 * Retaining a collection within itself changes nothing, so the same-instance case returns
	 * false without iterating.
	 */
	public boolean c(gnu.trove.b_2 other){
		if (this == other){
			return false;
		}
		boolean bool = false;
		gnu.trove.d.p p = b();
		while (p.hasNext()){
			// Membership is asked of the other collection through its own a(char).
			if (!other.a(p.a())){
				p.remove();
				bool = true;
			}
		}
		return bool;
	}
	
	/**
	 * Keeps only slots whose char appears in ch. The argument is first passed to the call in cell
	 * 13. Then each slot whose state byte is exactly 1 is looked up through cell 14; a negative
	 * result counts as absent, and that slot is removed through cell 15. Unlike c(char), every
	 * slot is visited, not just the first match.
	 */
	public boolean d(char[] ch){
		boolean removed = false;
		site$12(ch);
		char[] chars = this.b.v;
		byte[] bytes = this.b.q_2;
		int i = chars.length;
		while (i-->0){
			if ((bytes[i]==(byte)1) 
				&& (site$13(ch,chars[i])<0)){
				site$14(this.b,i);
				removed = true;
			}
		}
		return removed;
	}
	
	/**
	 * Removes each Character element through c(char), one slot per element. Non-Character and null
	 * elements are skipped rather than failing, and the result is true if at least one removal
	 * happened.
	 */
	public boolean d(Collection<?> paramCollection){
		boolean modified = false;
		Iterator<?> i = paramCollection.iterator();
		while (i.hasNext()){
			Object obj = i.next();
			if ((obj instanceof Character) && (c(site$15((Character)obj)))){
				modified = true;
			}
		}
		return modified;
	}
	
	/**
	 * Removing a collection from itself empties it, so the same-instance case clears and returns
	 * true even when the view was already empty.
	 */
	public boolean d(gnu.trove.b_2 other){
		if (this == other){
			clear();
			return true;
		}
		boolean bool = false;
		gnu.trove.d.p p = other.b();
		while (p.hasNext()){
			if (c(p.a())){
				bool = true;
			}
		}
		return bool;
	}
	
	/**
	 * Walks ch from its end; each element removes at most one slot through c(char), so a char
	 * repeated in ch removes one slot per occurrence while matches remain.
	 */
	public boolean e(char[] ch){
		boolean bool = false;
		for (int i=ch.length;i-->0;){
			if (c(ch[i])){
				bool = true;
			}
		}
		return bool;
	}
	
	/**
	 * The target in cell 17 receives the backing object itself, not a copy.
	 */
	public void clear(){
		site$16(this.b);
	}
	
	/**
	 * Passes the backing object and the procedure to cell 18 and returns the target's boolean
	 * unchanged.
	 */
	public boolean a(gnu.trove.g.q procedure){
		return site$17(this.b, procedure);
	}
	
	/**
	 * Seeds the builder with one bX$dz.y result and lets the call in cell 19 walk the backing
	 * object with a gO holding this view and the builder. It then appends a second bX$dz.y result
	 * through cell 20 and converts the builder through cell 21.
	 */
	public String toString(){
		StringBuilder builder = new StringBuilder(bX$dz.y(""));
		site$18(this.b, new gO(this, builder));
		site$19(builder, bX$dz.y(""));
		
		return site$20(builder);
	}
	
/**
 * Builds a MethodHandle from two strings and returns it fixed in a ConstantCallSite adapted to
 * paramMethodType. Any exception in the try ends in BootstrapMethodError, including a key string
 * that is too short, an unknown class or member, or a type that asType cannot adapt.
 */
private static Object cE(MethodHandles.Lookup paramLookup, String paramString1, MethodType paramMethodType, String paramString2)
  {
	// i acts as a run-once flag: the try sets it to 2 first, so the continue in the catch fails
	// the loop test and falls through to the throw below.
	int i = 0; 
    MethodHandle target = null;
    while (i == 0) {
    	try {
                  i = 2;
                  int j = 0;
      int m = 0;
      int n = 0;
      int i1 = 0;
      
      // The first eight chars of paramString1 are packed into four ints, with the higher-indexed
      // char of each pair in the upper 16 bits. For example, chars 0x0041 and 0x0042 at indices 0
      // and 1 give 0x00420041. Fewer than eight chars throws and fails the bootstrap.
      int[] i2 = new int[4];
      char[] ch = paramString1.toCharArray();
      i2[0] = (ch[1] << 16 | ch[0]);
      i2[1] = (ch[3] << 16 | ch[2]);
      i2[2] = (ch[5] << 16 | ch[4]);
      i2[3] = (ch[7] << 16 | ch[6]);
      
	  char[] ch2 = paramString2.toCharArray();
	  // Each char of paramString2 is XORed in place with a 16-bit slice of one of four running
	  // accumulators. The accumulators advance by 48 mixing rounds before every block of eight
	  // chars, so the values for a block depend on all earlier rounds.
	  for (int ch3 = 0,y=ch2.length; ch3 < y; ch3++) {
		  if (ch3 % 8 == 0) {
		          // Each round mixes j, m, n and i1 with shifts, adding the key word chosen by i3
		          // % 4 plus i3; int additions wrap on overflow, as Java defines.
		          for (int i3 = 0; i3 <= 47; i3 ++) {
		              m += j + (j << 6 ^ j >> 8) + (i2[(i3 % 4)] + i3);
		              j +=  m + (m << 6 ^ m >> 8 ) + (i2[( i3 % 4)] + i3);
		              i1 +=  n + (n << 6 ^ n >> 8 ) + (i2[( i3 % 4)] + i3);
		              n +=  i1 + (i1 << 6 ^ i1 >> 8 ) + (i2[( i3 % 4)] + i3);
		            }
		        }
	      // Positions 0 and 4 use the high half of j, 1 and 5 the low half of m, 2 and 6 the high
	      // half of n, and 3 and 7 the low half of i1; the cast to char keeps only the low 16
	      // bits.
	      switch (ch3 % 8) {
	      case 0: 
	        ch2[ch3] = ((char)(j >> 16 ^ ch2[ch3])); break;
	      case 1 :  ch2[ch3] = ((char)(m ^ ch2[ch3])); break;
	      case 2:  ch2[ch3] = ((char)(n >> 16 ^ ch2[ch3])); break;
	      case 3:  ch2[ch3] = ((char)(i1 ^ ch2[ch3])); break;
	      
	      case 4:  ch2[ch3] = ((char)(j >> 16 ^ ch2[ch3])); break;
	      case 5:  ch2[ch3] = ((char)(m ^ ch2[ch3])); break;
	      case 6:  ch2[ch3] = ((char)(n >> 16 ^ ch2[ch3])); break;
	      case 7:  ch2[ch3] = ((char)(i1 ^ ch2[ch3]));
		  default:
			break;
	      }
	    }
            // The resulting buffer holds [0] a kind value and [1] the class-name length L,
            // followed by L name chars. At L+2 sits the member-name length N, with N member chars
            // from L+3 and the method descriptor from L+N+3 to the end. Example: L=5 and N=3 put
            // the class at 2..6, N at 7, the name at 8..10 and the descriptor from 11.
            String clazz=new String(ch2,2,ch2[1]);
            Class<?> owner = Class.forName(clazz);
            MethodHandle found;
            // The value 184 in the kind slot selects a static lookup; any other value selects a
            // virtual one, whose handle takes the receiver as its first argument.
            switch (ch2[0]){
        case 184:
            // Descriptor types are resolved through gN's class loader.
            found = paramLookup.findStatic(owner, new String(ch2, ch2[1] + 3, ch2[(ch2[1] + 2)]), MethodType.fromMethodDescriptorString(new String(ch2, ch2[1] + ch2[(ch2[1] + 2)] + 3, ch2.length - (ch2[1] + ch2[(ch2[1] + 2)] + 3)), gN.class.getClassLoader()));
            break;
        default:
            found = paramLookup.findVirtual(owner, new String(ch2, ch2[1] + 3, ch2[(ch2[1] + 2)]), MethodType.fromMethodDescriptorString(new String(ch2, ch2[1] + ch2[(ch2[1] + 2)] + 3, ch2.length - (ch2[1] + ch2[(ch2[1] + 2)] + 3)), gN.class.getClassLoader()));
            break;
        }
            // asType converts argument and return types to the call site's type; an impossible
            // conversion throws and lands in the catch.
            target = found.asType(paramMethodType);
      }
      catch (Exception e)
      {
        // the flag is already set, so this ends the loop
        continue;
      }
      // A ConstantCallSite's target can never change, so each linked call keeps this member for
      // good.
      return new ConstantCallSite(target);
    }
    throw new BootstrapMethodError();
  }
/**
 * Pattern shared by every site$N: read the cell, and on first use run the bootstrap from handle$0
 * with a lookup on gN, two string arguments and the expected type. The result is kept with
 * Linkage$.keep, so racing threads end up with one stored cell. A failed link is stored as its
 * LinkageError and rethrown on every later call. invokeExact requires the MethodType built here to
 * match the cast and arguments exactly; here it is (Object)char in cell 0.
 */
private static char site$0(Object paramObject)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(0);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(0, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$1(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(0, null, localLinkageError);
		}
	}
	try
	{
		// Any Throwable from the target, checked or not, is rethrown unchanged through pass.
		return (char)((CallSite)linked.get()).getTarget().invokeExact(paramObject);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}

/**
 * Resolves and caches in cell 1 the static handle of gN with type type$0, the parameter shape of
 * cE. A reflective failure is turned into the matching LinkageError by failure() and cached, so
 * every site fails the same way afterwards.
 */
private static MethodHandle handle$0()
{
  Linkage$ linked = (Linkage$)Linkage$.cells.get(1);
  if (linked == null) {
    try
    {
      linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(gN.class, "", type$0()), null);
    }
    catch (ReflectiveOperationException localReflectiveOperationException) {
      linked = Linkage$.keep(1, null, Linkage$.failure(localReflectiveOperationException));
    }
    catch (LinkageError localLinkageError) {
      linked = Linkage$.keep(1, null, localLinkageError);
    }
  }
  return (MethodHandle)linked.get();
}

/**
 * (Lookup, String, MethodType, String)Object, the signature the bootstrap handle must have.
 */
private static MethodType type$0() {
	return MethodType.methodType(Object.class, new Class[] { 
			MethodHandles.Lookup.class, 
			String.class,
			MethodType.class, String.class });
}
	


/**
 * (Object)char, used by cells 0, 8 and 16.
 */
private static MethodType type$1() {
	return MethodType.methodType(Character.TYPE, new Class[] { Object.class });
}

/**
 * Same pattern in cell 2 with type (Object)int; backs size().
 */
private static int site$1(Object paramObject)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(2);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(2, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$2(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(2, null, localLinkageError);
		}
	}
	try
	{
		return (int)((CallSite)linked.get()).getTarget().invokeExact(paramObject);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}

private static MethodType type$2() {
	return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
}

/**
 * Same type as site$1 but its own cell 3, so size() and isEmpty() are linked separately.
 */
private static int site$2(Object paramObject)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(3);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(3, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$2(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(3, null, localLinkageError);
		}
	}
	try
	{
		return (int)((CallSite)linked.get()).getTarget().invokeExact(paramObject);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}




/**
 * Cell 4, type (Object,char)boolean; cells 9, 10 and 11 use the same type with separate call
 * sites.
 */
private static boolean site$3(Object paramObject, char paramChar)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(4);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(4, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$3(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(4, null, localLinkageError);
		}
	}
	try
	{
		return (boolean)((CallSite)linked.get()).getTarget().invokeExact(paramObject, paramChar);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}

private static MethodType type$3() {
	return MethodType.methodType(Boolean.TYPE, new Class[] { Object.class,Character.TYPE });
}

/**
 * Cell 5, type (Object)char[].
 */
private static char[] site$4(Object paramObject)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(5);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(5, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$4(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(5, null, localLinkageError);
		}
	}
	try
	{
		return (char[])((CallSite)linked.get()).getTarget().invokeExact(paramObject);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}

private static MethodType type$4() {
	return MethodType.methodType(char[].class, new Class[] { Object.class });
}

/**
 * Cell 6, type (Object,char[])char[].
 */
private static char[] site$5(Object paramObject, char[] paramArrayOfChar)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(6);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(6, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$5(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(6, null, localLinkageError);
		}
	}
	try
	{
		return (char[])((CallSite)linked.get()).getTarget().invokeExact(paramObject, paramArrayOfChar);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}

private static MethodType type$5() {
	return MethodType.methodType(char[].class, new Class[] { Object.class,char[].class });
}


/**
 * Cell 7, type (Object,int)void, called by c(char) with the index of the slot to remove; cell 15
 * shares this type.
 */
private static void site$6(Object paramObject, int paramInt)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(7);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(7, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$6(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(7, null, localLinkageError);
		}
	}
	try
	{
		((CallSite)linked.get()).getTarget().invokeExact(paramObject, paramInt);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}

private static MethodType type$6() {
	return MethodType.methodType(Void.TYPE, new Class[] { Object.class, Integer.TYPE });
}


/**
 * Cell 8, type (Object)char; receives a Character from a(Collection).
 */
private static char site$7(Object paramObject)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(8);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(8, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$1(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(8, null, localLinkageError);
		}
	}
	try
	{
		return (char)((CallSite)linked.get()).getTarget().invokeExact(paramObject);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}


private static boolean site$8(Object paramObject, char paramChar)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(9);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(9, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$3(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(9, null, localLinkageError);
		}
	}
	try
	{
		return (boolean)((CallSite)linked.get()).getTarget().invokeExact(paramObject, paramChar);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}

private static boolean site$9(Object paramObject, char paramChar)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(10);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(10, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$3(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(10, null, localLinkageError);
		}
	}
	try
	{
		return (boolean)((CallSite)linked.get()).getTarget().invokeExact(paramObject, paramChar);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}


private static boolean site$10(Object paramObject, char paramChar)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(11);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(11, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$3(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(11, null, localLinkageError);
		}
	}
	try
	{
		return (boolean)((CallSite)linked.get()).getTarget().invokeExact(paramObject, paramChar);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}

/**
 * Cell 12, type (char)Character, used to box elements in c(Collection).
 */
private static Character site$11(char paramChar)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(12);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(12, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$7(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(12, null, localLinkageError);
		}
	}
	try
	{
		return (Character)((CallSite)linked.get()).getTarget().invokeExact(paramChar);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}

private static MethodType type$7() {
	return MethodType.methodType(Character.class, new Class[] { Character.TYPE });
}

/**
 * Cell 13, type (char[])void; applied to the argument of d(char[]) before its lookups.
 */
private static void site$12(char[] paramArrayOfChar)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(13);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(13, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$8(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(13, null, localLinkageError);
		}
	}
	try
	{
		((CallSite)linked.get()).getTarget().invokeExact(paramArrayOfChar);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}

private static MethodType type$8() {
	return MethodType.methodType(Void.TYPE, new Class[] { char[].class });
}

/**
 * Cell 14, type (char[],char)int; d(char[]) treats a negative result as not found.
 */
private static int site$13(char[] paramArrayOfChar, char paramChar)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(14);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(14, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$9(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(14, null, localLinkageError);
		}
	}
	try
	{
		return (int)((CallSite)linked.get()).getTarget().invokeExact(paramArrayOfChar, paramChar);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}

private static MethodType type$9() {
	return MethodType.methodType(Integer.TYPE, new Class[] { char[].class,Character.TYPE });
}

private static void site$14(Object paramObject, int paramInt)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(15);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(15, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$6(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(15, null, localLinkageError);
		}
	}
	try
	{
		((CallSite)linked.get()).getTarget().invokeExact(paramObject, paramInt);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}

private static char site$15(Object paramObject)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(16);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(16, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$1(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(16, null, localLinkageError);
		}
	}
	try
	{
		return (char)((CallSite)linked.get()).getTarget().invokeExact(paramObject);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}


/**
 * Cell 17, type (Object)void, backing clear().
 */
private static void site$16(Object paramObject)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(17);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(17, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$10(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(17, null, localLinkageError);
		}
	}
	try
	{
		((CallSite)linked.get()).getTarget().invokeExact(paramObject);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}

private static MethodType type$10() {
	return MethodType.methodType(Void.TYPE, new Class[] { Object.class });
}


/**
 * Cell 18, type (Object,Object)boolean; the second argument is the procedure.
 */
private static boolean site$17(Object paramObject1, Object paramObject2)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(18);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(18, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$11(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(18, null, localLinkageError);
		}
	}
	try
	{
		return (boolean)((CallSite)linked.get()).getTarget().invokeExact(paramObject1, paramObject2);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}

private static MethodType type$11() {
	return MethodType.methodType(Boolean.TYPE, new Class[] { Object.class,Object.class });
}

/**
 * Cell 19 shares type$11 with cell 18; toString calls it with the gO instance.
 */
private static boolean site$18(Object paramObject1, Object paramObject2)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(19);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(19, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$11(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(19, null, localLinkageError);
		}
	}
	try
	{
		return (boolean)((CallSite)linked.get()).getTarget().invokeExact(paramObject1, paramObject2);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}


/**
 * Cell 20, type (Object,Object)StringBuilder, called with the builder and a second string.
 */
private static StringBuilder site$19(Object paramObject1, Object paramObject2)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(20);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(20, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$12(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(20, null, localLinkageError);
		}
	}
	try
	{
		return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(paramObject1, paramObject2);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}


private static MethodType type$12() {
	return MethodType.methodType(StringBuilder.class, new Class[] { Object.class,Object.class });
}

/**
 * Cell 21, type (Object)String; produces the final text in toString.
 */
private static String site$20(Object paramObject)
{
	Linkage$ linked = (Linkage$)Linkage$.cells.get(21);
	if (linked == null) {
		try
		{
			linked = Linkage$.keep(21, Linkage$.site(handle$0(), new Object[] { MethodHandles.lookup(), "", type$13(),"" }), null);
		}
		catch (LinkageError localLinkageError) {
			linked = Linkage$.keep(21, null, localLinkageError);
		}
	}
	try
	{
		return (String)((CallSite)linked.get()).getTarget().invokeExact(paramObject);
	}
	catch (Throwable localThrowable) {
		throw Linkage$.pass(localThrowable);
	}
	
}

private static MethodType type$13() {
	return MethodType.methodType(String.class, new Class[] { Object.class });
}
/**
 * Cache entry for one linked call: either a value or the LinkageError that linking produced.
 */
private static final class Linkage$
{
  final Object value;
  final LinkageError error;
  /**
   * 22 slots, indexed 0 to 21: slot 1 holds the bootstrap handle, and each other slot holds one
   * call site. Slots start null and are set once.
   */
  static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(22);
  
  Linkage$(Object paramObject, LinkageError paramLinkageError) {
    this.value = paramObject;
    this.error = paramLinkageError;
  }
  
  /**
   * compareAndSet from null means the first finished link wins; later writers discard theirs and
   * receive the stored entry, so all threads share one call site per slot.
   */
  static Linkage$ keep(int paramInt, Object paramObject, LinkageError paramLinkageError) {
    cells.compareAndSet(paramInt, null, new Linkage$(paramObject, paramLinkageError));
    return (Linkage$)cells.get(paramInt);
  }
  
  /**
   * Rethrows the cached error on every call, so a link that failed once is never retried.
   */
  Object get() {
    if (this.error != null) throw this.error;
    return this.value;
  }
  
  /**
   * Runs the bootstrap with the given arguments and requires a CallSite whose target type equals
   * the requested type at index 2. Otherwise a ClassCastException or WrongMethodTypeException is
   * wrapped in BootstrapMethodError. Errors thrown by the bootstrap pass through unwrapped.
   */
  static Object site(MethodHandle paramMethodHandle, Object... paramVarArgs) {
    try {
      Object made = paramMethodHandle.invokeWithArguments(paramVarArgs);
      if (!(made instanceof CallSite)) throw new ClassCastException();
      if (!((CallSite)made).getTarget().type().equals(paramVarArgs[2])) throw new WrongMethodTypeException();
      return made;
    }
    catch (Error localError)
    {
      throw localError;
    } catch (Throwable localThrowable) {
      throw new BootstrapMethodError(localThrowable);
    }
  }
  
  /**
   * Checks that the handle takes at least two parameters with a Lookup first, invokes it, and
   * passes the result through an identity handle for the class at index 2, which converts it to
   * that type. Non-Error failures become BootstrapMethodError.
   */
  static Object constant(MethodHandle paramMethodHandle, Object... paramVarArgs) {
    try {
      if ((paramMethodHandle.type().parameterCount() < 2) || (paramMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
      return MethodHandles.identity((Class<?>)paramVarArgs[2]).invoke(paramMethodHandle.invokeWithArguments(paramVarArgs));
    }
    catch (Error localError)
    {
      throw localError;
    } catch (Throwable localThrowable) {
      throw new BootstrapMethodError(localThrowable);
    }
  }
  
  /**
   * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
   * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException get their
   * matching errors and anything else gets IncompatibleClassChangeError, with the cause attached,
   * or the exception itself when it has no cause.
   */
  static LinkageError failure(ReflectiveOperationException paramReflectiveOperationException) {
    if ((paramReflectiveOperationException.getCause() instanceof LinkageError)) {
      return (LinkageError)paramReflectiveOperationException.getCause();
    }
    LinkageError localLinkageError = new IncompatibleClassChangeError(paramReflectiveOperationException.getMessage());
    if ((paramReflectiveOperationException instanceof IllegalAccessException)) localLinkageError = new IllegalAccessError(paramReflectiveOperationException.getMessage());
    if ((paramReflectiveOperationException instanceof NoSuchMethodException)) localLinkageError = new NoSuchMethodError(paramReflectiveOperationException.getMessage());
    if ((paramReflectiveOperationException instanceof NoSuchFieldException)) localLinkageError = new NoSuchFieldError(paramReflectiveOperationException.getMessage());
    localLinkageError.initCause(paramReflectiveOperationException.getCause() == null ? paramReflectiveOperationException : paramReflectiveOperationException.getCause());
    return localLinkageError;
  }
  
  /**
   * Rethrows any Throwable without declaring it: the cast to T is erased, so checked exceptions
   * escape unwrapped. It never returns; the RuntimeException return type only lets callers write
   * throw pass(t).
   */
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable paramThrowable)
    throws T
  {
    throw (T) paramThrowable;
  }
}
}

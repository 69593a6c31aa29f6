/*
 * Adapts a primitive char-to-int map, held in the public field map, to the java.util.Map interface
 * with Character keys and Integer values. A null key becomes map.a() and a null value becomes
 * map.b(), and any int result equal to map.b() is reported as null, so b() acts as the absent
 * marker. Boxing and unboxing go through four static helpers, each linking a call site through
 * bootstrap on first use and caching it in a CallSiteLinkage cell. Serialization writes one byte
 * and then the wrapped map.
 */
package gnu.trove.charshort;


import gnu.trove.a.aa;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CharToIntMap  extends AbstractMap implements Externalizable, Cloneable, Map {

	static final long serialVersionUID = 1L;
	/**
	 * The no-arg constructor leaves this null, so it must be set by the other constructor or by
	 * readExternal before any Map method is called.
	 */
	public gnu.trove.f.m map;
	public CharToIntMap() {
		;

	}
	public CharToIntMap(gnu.trove.f.m theMap) {
		map = theMap;
	}
	public gnu.trove.f.m getMap() {
		return map;
	}
	/**
	 * Returns null when map.a(kv,vv) yields map.b(), otherwise that int boxed; a stored value
	 * equal to b() therefore cannot be told apart from absence.
	 */
	public Integer storeValue(Character key, Integer value) {
		Character orig = key;
		char kv = (orig == null) ? map.a() : unboxKey(orig);
		Integer ovalue = value;
		int vv = (ovalue == null) ? map.b() : unboxValue(ovalue);
		int result = map.a(kv,vv);
		if (result == map.b()) return null;
		ovalue = boxValue(result);
		return ovalue;
	}	
	/**
	 * A key of another type returns null without touching the map; a null key is looked up as
	 * map.a(), matching storeValue.
	 */
	public Integer fetchValue(Object o) {

		char oo;
		
		if (o != null) {
			if (!(o instanceof Character)) return null;
			oo = unboxKey(o);
		} else {
			oo =  map.a();
		}

		int result = map.b(oo);
		if (result == map.b()) return null;
		return boxValue(result);
		
	}

	public void clear() {
		map.clear();
	}
	/**
	 * Follows the same key rules as fetchValue, but calls map.q_ and maps a b() result to null.
	 */
	public Integer removeValue(Object o) {
		char oo;

		if (o != null) {
			if (!(o instanceof Character)) return null;
			oo = unboxKey(o);
		} else 
			oo = map.a();

		int result = map.q_(oo);
		if (result == map.b()) return null;
		return boxValue(result);
	}
	/**
	 * The returned view is built on this decorator, not directly on the wrapped map.
	 */
	public Set<Map.Entry<Character,Integer>> entrySet() {
		return new aa(this);
	}
	public boolean containsValue(Object o) {
		// Null also gives false here, because instanceof fails on null.
		if (!(o instanceof Integer)) return false;
		int mkv = unboxValue(o);
		return map.a(mkv);
	}
	public boolean containsKey(Object o) {
		// Maps a null key to map.a() so that containsKey(null) agrees with put(null, v).
		if (o == null) 
			return map.r_(map.a());
		if (!(o instanceof Character)) return false;
		char mkk = unboxKey(o);
		return map.r_(mkk);
	}
	public int size() {
		return map.size();
	}
	public boolean isEmpty() {
		return size() == 0;
	}
	/**
	 * The loop runs m.size() times instead of checking hasNext; an entry that is not
	 * Character/Integer throws ClassCastException.
	 */
	public void putAll(Map m) {
		Iterator i = m.entrySet().iterator();
		int c = m.size();
		while (c-- > 0) {
			Map.Entry entry = (Map.Entry)i.next();
			storeValue((Character)entry.getKey(),(Integer)entry.getValue());
		}
	}
	/**
	 * The four protected converters only delegate to the static linked helpers, so a subclass can
	 * override conversion without touching the call sites.
	 */
	protected Character boxKey(char key) {
		return boxKeySite(key);
	}
	protected char unboxKey(Object key) {
		return unboxKeySite((Character)key);
	}
	protected Integer boxValue(int key) {
		return boxValueSite(key);
	}
	protected int unboxValue(Object key) {
		return unboxValueSite((Integer)key);
	}
	public void readExternal(ObjectInput in)throws IOException, ClassNotFoundException {
		// version byte
		in.readByte();
		this.map = (gnu.trove.f.m)in.readObject();
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		// Writes 0 as the leading byte, which readExternal reads and discards.
		out.writeByte(0);
		out.writeObject(map);
	}
	public Object remove(final Object key) {return removeValue(key);}
	/**
	 * The casts throw ClassCastException for keys or values of other types, unlike get and remove,
	 * which return null.
	 */
	public Object put(final Object key, final Object value) {return storeValue((Character)key,(Integer)value);}
	public Object get(final Object key) {return fetchValue(key);	}
	// Decodes the target's owner, name and descriptor from v with the key in n, then links a static or virtual call.
	private static Object bootstrap(final MethodHandles.Lookup l, final String n, final MethodType t, final String v) 
 {
try {
final char[] k = n.toCharArray();
// Packs chars 0..7 of n into four ints, two per int, with the odd-index char in the high half; n
// needs at least eight chars.
final int[] b = new int[]{k[1] << 16 | k[0], k[3] << 16 | k[2], k[5] << 16 | k[4], k[7] << 16 | k[6]};
int b0 = 0, b1 = 0, b2 = 0, b3 = 0;
final char[] r = v.toCharArray();
for (int d = 0; d < r.length; d++) {
// At the start of every block of eight chars, the four accumulators are mixed for 48 rounds with
// b; their state carries over from block to block.
if (d % 8 == 0) for (int i = 0; i <= 47; ++i) {b1 += b0 + (b0 << 6 ^ b0 >> 8) + (b[i % 4] + i); b0 += b1 + (b1 << 6 ^ b1 >> 8) + (b[i % 4] + i); b3 += b2 + (b2 << 6 ^ b2 >> 8) + (b[i % 4] + i); b2 += b3 + (b3 << 6 ^ b3 >> 8) + (b[i % 4] + i);}
// Each char is XORed with part of one accumulator, chosen by its position mod 8.
switch (d % 8) {case 0: r[d] = (char)(b0 >> 16 ^ r[d]); break; case 1: r[d] = (char)(b1 ^ r[d]); break; case 2: r[d] = (char)(b2 >> 16 ^ r[d]); break; case 3: r[d] = (char)(b3 ^ r[d]); break; case 4: r[d] = (char)(b0 >> 16 ^ r[d]); break; case 5: r[d] = (char)(b1 ^ r[d]); break; case 6: r[d] = (char)(b2 >> 16 ^ r[d]); break; case 7: r[d] = (char)(b3 ^ r[d]); break;}
}
// The decoded array holds a selector in r[0], the owner name length in r[1] and the owner name
// from index 2; the method name length follows it, then the name, then the descriptor up to the
// end.
final Class<?> c=Class.forName(new String(r,2,r[1]));
final MethodHandle m;
// A selector of 184 resolves a static method; any other value resolves a virtual one.
switch(r[0]){
case 184: m = l.findStatic(c, new String(r, r[1] + 3, r[r[1] + 2]),MethodType.fromMethodDescriptorString(new String(r, r[1] + r[r[1] + 2] + 3, r.length - (r[1] + r[r[1] + 2] + 3)),CharToIntMap.class.getClassLoader())); break;
default: m = l.findVirtual(c, new String(r, r[1] + 3, r[r[1] + 2]),MethodType.fromMethodDescriptorString(new String(r, r[1] + r[r[1] + 2] + 3, r.length - (r[1] + r[r[1] + 2] + 3)),CharToIntMap.class.getClassLoader())); break;
}
// asType adapts the handle to the type the site asked for, and the constant site keeps that target
// fixed.
return new ConstantCallSite(m.asType(t));
} catch (Exception e) {throw new BootstrapMethodError();}}

	private static Character boxKeySite( char  param1) {
		// Cell 0 holds the key-boxing site; if threads race to link it, keep makes every one of
		// them use the first stored result.
		CallSiteLinkage s1 = CallSiteLinkage.cells.get(0);
		if(s1==null) try {s1 = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boxKeyType(), ""),null);} catch (LinkageError e) {s1 = CallSiteLinkage.keep(0, null, e);}
		// invokeExact needs the call's exact types, which site() checked against boxKeyType when
		// linking.
		try {return  (Character) ((CallSite) s1.get()).getTarget().invokeExact(param1);} catch (Throwable t) {throw CallSiteLinkage.pass(t);}
	}
	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the handle to bootstrap, which all four helpers share; reflective failures
		// become LinkageErrors through failure.
		CallSiteLinkage s1 = CallSiteLinkage.cells.get(1);
		if(s1==null) try {s1 = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CharToIntMap.class, "", bootstrapType()), null);} catch (ReflectiveOperationException e) {s1 = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));} catch (LinkageError e) {s1 = CallSiteLinkage.keep(1, null, e);}
		return (MethodHandle) s1.get();
	}
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
	}
	private static MethodType boxKeyType() {
		return MethodType.methodType(Character.class, char.class);
	}
	private static char unboxKeySite(Object  param1) {
		// Cell 2 caches the key-unboxing site.
		CallSiteLinkage s1 = CallSiteLinkage.cells.get(2);
		if(s1==null) try {s1 = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxKeyType(), ""),null);} catch (LinkageError e) {s1 = CallSiteLinkage.keep(2, null, e);}
		try {return (char) ((CallSite) s1.get()).getTarget().invokeExact(param1);} catch (Throwable t) {throw CallSiteLinkage.pass(t);}
	}
	private static MethodType unboxKeyType() {
		return MethodType.methodType(char.class, Object.class);
	}
	private static Integer boxValueSite( int  param1) {
		// Cell 3 caches the value-boxing site.
		CallSiteLinkage s1 = CallSiteLinkage.cells.get(3);
		if(s1==null) try {s1 = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boxValueType(), ""),null);} catch (LinkageError e) {s1 = CallSiteLinkage.keep(3, null, e);}
		try {return  (Integer) ((CallSite) s1.get()).getTarget().invokeExact(param1);} catch (Throwable t) {throw CallSiteLinkage.pass(t);}
	}
	private static MethodType boxValueType() {
		return MethodType.methodType(Integer.class, int.class);
	}
	private static int unboxValueSite(Object  param1) {
		// Cell 4 caches the value-unboxing site.
		CallSiteLinkage s1 = CallSiteLinkage.cells.get(4);
		if(s1==null) try {s1 = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxValueType(), ""),null);} catch (LinkageError e) {s1 = CallSiteLinkage.keep(4, null, e);}
		try {return (int) ((CallSite) s1.get()).getTarget().invokeExact(param1);} catch (Throwable t) {throw CallSiteLinkage.pass(t);}
	}
	private static MethodType unboxValueType() {
		return MethodType.methodType(int.class, Object.class);
	}
// Lazily linked call sites, one cell per site; a failed link is kept and rethrown on every use.
private static final class CallSiteLinkage {
final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
final Object value;
final LinkageError error;
CallSiteLinkage(final Object v, final LinkageError t) {value=v; error=t;}
/**
 * compareAndSet stores only into an empty cell, so after a race the cell's current content is
 * returned, not necessarily the argument.
 */
static CallSiteLinkage keep(final int i, final Object v, final LinkageError t) {cells.compareAndSet(i,null,new CallSiteLinkage(v,t));return cells.get(i);}
Object get() {if(error!=null)throw error;return value;}
/**
 * Calls the bootstrap handle with lookup, name, type and extra string, then rejects a result that
 * is not a CallSite or whose target type differs from p[2]; Errors propagate unchanged and
 * anything else is wrapped in BootstrapMethodError.
 */
static Object site(final MethodHandle b, final Object... p) {try {Object s = b.invokeWithArguments(p); if(!(s instanceof CallSite)) throw new ClassCastException(); if(!((CallSite)s).getTarget().type().equals(p[2])) throw new WrongMethodTypeException(); return s;} catch(Error t) {throw t;} catch (Throwable t) {throw new BootstrapMethodError(t);}}
static Object constant(final MethodHandle b, final Object... p) {try {if(b.type().parameterCount()<2 || b.type().parameterType(0)!=MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>)p[2]).invoke(b.invokeWithArguments(p));} catch(Error t) {throw t;} catch (Throwable t) {throw new BootstrapMethodError(t);}}
/**
 * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the matching
 * Error, and any other exception to IncompatibleClassChangeError; an existing LinkageError cause
 * is returned as is.
 */
static LinkageError failure(final ReflectiveOperationException e) {if(e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();LinkageError t = new IncompatibleClassChangeError(e.getMessage()); if(e instanceof IllegalAccessException) t = new IllegalAccessError(e.getMessage());if(e instanceof NoSuchMethodException) t = new NoSuchMethodError(e.getMessage());if(e instanceof NoSuchFieldException) t = new NoSuchFieldError(e.getMessage()); t.initCause((e.getCause()==null?e:e.getCause())); return t;}
/**
 * Rethrows any Throwable without a checked declaration; callers write throw pass(t) so the
 * compiler sees a throw, though this method never returns.
 */
static<T extends Throwable> RuntimeException pass(Throwable t) throws T {throw (T)t;}
}
}

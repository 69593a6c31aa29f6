/*
 * Adapts a primitive int-to-float map held in b to the boxed java.util.Map interface: null keys
 * and values become b.a() and b.b() going in, and a result equal to b.b() comes back as null.
 * Boxing and unboxing go through four call sites, site$0 to site$3, each linked on first use
 * through the bootstrap handle from handle$0. Each link result, or the LinkageError it raised, is
 * cached in Linkage$.cells. RS builds each call site by decoding its info string, keyed by the
 * call name, into a class, a member name and a descriptor. Serialization writes one marker byte
 * and then b, and reading must consume them in that order.
 */
package gnu.trove.a;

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

public class bW extends AbstractMap 
         implements Externalizable, Cloneable, Map {

	static final long a = 1L;

	/**
	 * The wrapped primitive map; every Map method here reads or writes it directly, so state lives
	 * only there.
	 */
	protected gnu.trove.f.J b;

	/**
	 * Leaves b null, so each map method throws NullPointerException until readExternal assigns b.
	 */
	public bW() {
    
	}

	public bW(gnu.trove.f.J map) {
		super();
		this.b = map;
	}

	public gnu.trove.f.J a() {
		return b;
	}

	/**
	 * Put path: both conversions happen before b is touched. A previous value equal to b.b() is
	 * reported as null, so a stored b.b() can't be told apart from an absent key.
	 */
	public Float a(Integer key, Float value) {
		int k = (key==null) ? b.a() : c(key);
		float v;
		if(value==null) {
			v = b.b();
		}
		else {
			v = d(value);
		}

		v = b.a(k, v);

		// Float == is false for NaN, so if b.b() is NaN this branch never fires and NaN is boxed
		// instead.
		if(v==b.b()) {
			return null;
		}
		else {
			return a(v);
		}
	}

	/**
	 * Get path: a non-Integer key returns null without consulting b, and a null key is looked up
	 * as b.a().
	 */
	public Float a(Object k) {
		int key;
		if(k!=null) {
			if(!(k instanceof Integer)) {
				return null;
			}
			key = c(k);
		}
		else {
			key = b.a();
		}

		float v = b.b(key);

		if(v==b.b()) {
			return null;
		}
		else {
			return a(v);
		}
	}

	public void clear() {
		b.clear();
	}

	/**
	 * remove delegates here; key handling and the null result for b.b() match a(Object), with b.k_
	 * doing the lookup.
	 */
	public Float b(Object k) {
		int key;
		if(k!=null) {
			if(!(k instanceof Integer)) {
				return null;
			}
			key = c(k);
		}
		else {
			key = b.a();
		}

		float v = b.k_(key);

		if(v==b.b()) {
			return null;
		}
		else {
			return a(v);
		}
	}

	/**
	 * Returns a new bX bound to this wrapper on every call.
	 */
	public Set<Entry<Integer, Float>> entrySet() {
		return new bX(this);
	}

	/**
	 * A null or non-Float value gives false; otherwise the value is unboxed and checked with b's
	 * float overload of a.
	 */
	public boolean containsValue(Object value) {
		if(value instanceof Float) {
			return b.a(d(value));
		}
		else {
			return false;
		}
	}

	/**
	 * The int overload of b.a is used here, with b.a() standing in for a null key.
	 */
	public boolean containsKey(Object key) {
		if(key==null) {
			return b.a(b.a());
		}
		else if(key instanceof Integer) {
			return b.a(c(key));
		}
		else {
			return false;
		}
	}

	public int size() {
		return b.size();
	}

	public boolean isEmpty() {
		return size()==0;
	}

	/**
	 * Keys or values of the wrong type throw ClassCastException partway through, leaving the
	 * entries already copied in place.
	 */
	@SuppressWarnings("rawtypes")
	public void putAll(Map map) {
		Iterator itr = map.entrySet().iterator();
		int size = map.size();

		// The loop runs map.size() times instead of testing hasNext, so the source's size must
		// match what its iterator yields.
		while(size-->0) {
			Map.Entry entry = (Map.Entry)itr.next();

			a(
					((Integer)entry.getKey()), 
					((Float)entry.getValue())
					);
		}
	}

	/**
	 * Converts through call site 0, linked with type int to Integer.
	 */
	protected Integer a(int k) {
		return site$0(k);
	}

	/**
	 * The Integer cast runs before linking, so a wrong key type fails with ClassCastException
	 * without linking site 1.
	 */
	protected int c(Object k) {
		return site$1((Integer)k);
	}

	protected Float a(float v) {
		return site$2(v);
	}

	protected float d(Object v) {
		return site$3((Float)v);
	}
    
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Discards the marker byte written by writeExternal before reading b.
		in.readByte();
		b = (gnu.trove.f.J)in.readObject();
	}
    
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(0x00);
		out.writeObject(b);

	}

	public Object remove(Object key) {
		return b(key);
	}

	public Object put(Object key, Object value) {
		return a(
			(Integer)key, 
			(Float)value
			);
	}

	public Object get(Object key) {
		return a(key);
	}

	/**
	 * Bootstrap that decodes info and links a static or virtual method handle, adapting it to the
	 * requested call type. Any failure, including a name shorter than eight chars, ends in a
	 * BootstrapMethodError.
	 */
	private final static Object RS(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
		char[] buffer = null;
		Exception ret = null;

		int sum2 = 0,
		    sum1 = 0,

		    aval = 0,
		    bval = 0,

		    saltSize = 4;

		int[] saltTable = new int[saltSize];

		try {
			// the name's first eight chars key the decoding of info into class, member and descriptor
			buffer = name.toCharArray();

			// Each salt packs two chars, the higher index in the upper 16 bits; for a name
			// starting "ab", 'b' is 0x62 and 'a' is 0x61, giving 0x00620061.
			saltTable[0] = ((buffer[1] << 16) | buffer[0]);
			saltTable[1] = ((buffer[3] << 16) | buffer[2]);
			saltTable[2] = ((buffer[5] << 16) | buffer[4]);
			saltTable[3] = ((buffer[7] << 16) | buffer[6]);

			buffer = info.toCharArray();

			int size = buffer.length;

			for (int j=0; j < size; j++) {
				if ((j % 8) == 0) {
					// Every eight chars, 48 mixing rounds advance the keystream state; the state
					// carries across blocks, so each char depends on all rounds before it.
					for (int i=0; i <= 47; i++) {
						sum1 += aval + (((aval << 6) ^ (aval >> 8)) + (i + (saltTable[i % saltSize])));
						aval += sum1 + (((sum1 << 6) ^ (sum1 >> 8)) + (i + (saltTable[i % saltSize])));
						sum2 += bval + (((bval << 6) ^ (bval >> 8)) + (i + (saltTable[i % saltSize])));
						bval += sum2 + (((sum2 << 6) ^ (sum2 >> 8)) + (i + (saltTable[i % saltSize])));
					}
				}

				// Positions 0 and 4 of a block use the high half of aval, 1 and 5 the low half of
				// sum1, 2 and 6 the high half of bval, and 3 and 7 the low half of sum2.
				switch (j % 8) {
					case 0:  buffer[j] ^= ((aval >> 16) & 0xffff); break;
					case 1:  buffer[j] ^= (sum1 & 0xffff); break;
					case 2:  buffer[j] ^= ((bval >> 16) & 0xffff); break;
					case 3:  buffer[j] ^= (sum2 & 0xffff); break;
					case 4:  buffer[j] ^= ((aval >> 16) & 0xffff); break;
					case 5:  buffer[j] ^= (sum1 & 0xffff); break;
					case 6:  buffer[j] ^= ((bval >> 16) & 0xffff); break;
					case 7:  buffer[j] ^= (sum2 & 0xffff); break;
				}
			}

			// Decoded layout: a kind char, a class-name length, the class name, a member-name
			// length, the member name, then the descriptor to the end. For example {kind, 3, F, o,
			// o, 1, x, (, ), V} gives class Foo, member x and descriptor ()V.
			Class c = Class.forName(new String(buffer, 2, buffer[1]));
			MethodHandle mh;

			// A kind of 0xb8 selects findStatic; any other kind selects findVirtual.
			switch(buffer[0]) {
				case 0xb8:
					mh = lookup.findStatic(c, new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]), MethodType.fromMethodDescriptorString(
							new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)), bW.class.getClassLoader()));
					break;

				default:
					mh = lookup.findVirtual(c, new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]), MethodType.fromMethodDescriptorString(
							new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)), bW.class.getClassLoader()));
					break;
			}

			// asType adapts the handle to the call's type, which Linkage$.site then checks for an
			// exact match.
			return new ConstantCallSite(mh.asType(type));

		} catch(Exception e) {
			ret = e;
		}

		throw new BootstrapMethodError();
	}

	/**
	 * Each call after the first reuses the cached cell; a cached LinkageError is rethrown by get
	 * on every call.
	 */
	private static Integer site$0(int p0) {
		Linkage$ linked = Linkage$.cells.get(0);

		if(linked == null) {
			try {
				linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch(LinkageError e) {
				linked = Linkage$.keep(0, null, e);
			}
		}

		try {
			// invokeExact needs the call's static type to equal type$1 exactly, which the Integer
			// cast and int argument provide.
			return (Integer) ((CallSite)linked.get()).getTarget().invokeExact(p0);
		} catch(Throwable t) {
			// pass always throws, so the cast never runs; it only lets the line compile as a throw
			// of any Throwable.
			throw (RuntimeException)Linkage$.<LinkageError>pass(t);
		}
	}

	/**
	 * Looks up a static method of this class with the bootstrap signature of type$0, mapping
	 * reflective failures to LinkageErrors that stay cached in cell 1.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);

		if(linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(bW.class, "", type$0()), null);
			} catch(ReflectiveOperationException e) {
				linked = Linkage$.keep(1, null, Linkage$.failure(e));
			} catch(LinkageError e) {
				linked = Linkage$.keep(1, null, e);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType type$0() {
		return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
	}

	private static MethodType type$1() {
		return MethodType.methodType(Integer.class, new Class<?>[] {int.class});
	}

	private static int site$1(Object p0) {
		Linkage$ linked = Linkage$.cells.get(2);

		if(linked == null) {
			try {
				linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch(LinkageError e) {
				linked = Linkage$.keep(2, null, e);
			}
		}

		try {
			return (int) ((CallSite)linked.get()).getTarget().invokeExact(p0);
		} catch(Throwable t) {
			throw (RuntimeException)Linkage$.<LinkageError>pass(t);
		}
	}

	private static MethodType type$2() {
		return MethodType.methodType(int.class, new Class<?>[] {Object.class});
	}

	private static Float site$2(float p0) {
		Linkage$ linked = Linkage$.cells.get(3);

		if(linked == null) {
			try {
				linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			} catch(LinkageError e) {
				linked = Linkage$.keep(3, null, e);
			}
		}

		try {
			return (Float) ((CallSite)linked.get()).getTarget().invokeExact(p0);
		} catch(Throwable t) {
			throw (RuntimeException)Linkage$.<LinkageError>pass(t);
		}
	}

	private static MethodType type$3() {
		return MethodType.methodType(Float.class, new Class<?>[] {float.class});
	}

	private static float site$3(Object p0) {
		Linkage$ linked = Linkage$.cells.get(4);

		if(linked == null) {
			try {
				linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch(LinkageError e) {
				linked = Linkage$.keep(4, null, e);
			}
		}

		try {
			return (float) ((CallSite)linked.get()).getTarget().invokeExact(p0);
		} catch(Throwable t) {
			throw (RuntimeException)Linkage$.<LinkageError>pass(t);
		}
	}

	private static MethodType type$4() {
		return MethodType.methodType(float.class, new Class<?>[] {Object.class});
	}

	private static final class Linkage$ {

		/**
		 * Slots 0 and 2 to 4 hold call sites and slot 1 holds the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(4+1);

		final Object value;

		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first compareAndSet wins; racing threads then all read back the same stored
		 * cell, so each slot links to a single result.
		 */
		static Linkage$ keep(int idx, Object value, LinkageError error) {
			cells.compareAndSet(idx, null, new Linkage$(value, error));
			return cells.get(idx);
		}

		/**
		 * A cell that holds an error rethrows it instead of returning its value.
		 */
		Object get() {
			if(error != null) {
				throw error;
			}

			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object callsite = bootstrap.invokeWithArguments(args);

				if (!(callsite instanceof CallSite)) {
					throw new ClassCastException();
				}

				// args[2] is the MethodType passed by the site methods; a target of any other type
				// is rejected.
				if (!((CallSite) callsite).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}

				return callsite;

			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Invokes the bootstrap, then passes the result through an identity handle for the class
		 * in args[2], which casts it to that class.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args) );
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException exception) {

			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError)exception.getCause();
			}

			// The defaults are replaced in order, so the most specific matching error type is
			// returned.
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());

			if (exception instanceof IllegalAccessException) {
				error = new IllegalAccessError(exception.getMessage());
			}

			if (exception instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(exception.getMessage());
			}

			if (exception instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(exception.getMessage());
			}

			error.initCause((exception.getCause() == null) ? exception : exception.getCause());

			return error;
		}

		/**
		 * Rethrows t without wrapping, even when it is a checked exception.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
	}
}

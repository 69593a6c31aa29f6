/*
 * Adapts a primitive double collection held in field b to the java.util.List API. Values are boxed
 * to Double on the way out and Double arguments unboxed on the way in. The List overrides delegate
 * to the a/b helpers, which call the collection and turn any result equal to b.a() into null.
 * Boxing and unboxing run through method handles linked lazily on first use: each helper gets a
 * ConstantCallSite from the bootstrap method, caches it or its linkage error in a shared atomic
 * slot, then invokes its target exactly. Externalizable writes a single byte followed by the
 * collection.
 */
package gnu.trove.charshort;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.AbstractList;
import java.util.List;

// <p>This class implements the List interface over a primitive double collection.</p>
public class aM extends 
AbstractList implements Externalizable, Cloneable, 
List 
{
	static final long a = 1L;
	
	/**
	 * Backing collection that every list operation delegates to; after the no-argument constructor
	 * it stays null until readExternal assigns it, so earlier calls throw NullPointerException.
	 */
	protected gnu.trove.e.c_2 b;
	
	/**
	 * Externalizable builds the instance through this public no-argument constructor before
	 * calling readExternal.
	 */
	public aM(){}	
	
	// <p>This instantiates an aM object associated with the argumented collection.</p>
	public aM(gnu.trove.e.c_2 b){
		this.b = b;
	}
	
	// <p>Get the collection associated with this list object.</p>
	public gnu.trove.e.c_2 a(){
		return b;
	}
	
	// <p>Returns the number of elements in this list.</p>
	@Override
	public int size(){
		return b.size();
	}

	/**
	 * Reads the value at index and boxes it; a value equal to what the collection's a() returns is
	 * reported as null instead.
	 */
	public Double a(int index){
		
		double value = b.a(index);
		
		if(value == b.a()){
			return null;
		}
		else{
			return boxValue(value);
		}
	}
	
	/**
	 * Unboxes element, stores it through b.a(index, value) and returns what that call yields,
	 * boxed, or null when it equals b.a().
	 */
	public Double a(int index, Double element){
		double kp = b.a(index, unboxValue(element));
		
		if(kp == b.a()){
			return null;
		}
		else{
			return boxValue2(kp);
		}
	}
	
	/**
	 * Inserts at index through the collection's c method after unboxing, matching the void
	 * List.add(int, Object).
	 */
	public void b(int index, Double value){
		b.c(index, unboxValue2(value));
	}
	
	/**
	 * Removes through the collection's b(int) and boxes the result, with the b.a() value mapped to
	 * null as in the getters.
	 */
	public Double b(int index){
		double value = this.b.b(index);
		
		if(value == this.b.a()){
			return null;
		}
		else{
			return boxValue3(value);
		}
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The leading byte is read and discarded, but it must be consumed so the stream lines up
		// with the byte writeExternal emits before the collection.
		in.readByte();
		b = (gnu.trove.e.c_2)in.readObject();
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The order must match readExternal: one byte, then the collection object.
		out.writeByte(0);
		out.writeObject(b);
	}

	@Override
	public Object remove(int index){
		return b(index);
	}
	
	@Override
	public void add(int index, Object value){
		// The cast throws ClassCastException for a non-Double value; AbstractList routes
		// add(Object) here with index size().
		this.b(index, (Double)value);
	}

	@Override
	public Object set(int index, Object value){
		return a(index,(Double)value);
	}

	@Override
	public Object get(int index){
		return a(index);
	}

	// Decodes the packed owner, member name and descriptor and binds them to a constant call site.
	private static Object 
	 bootstrap
	(
		java.lang.invoke.MethodHandles.Lookup lookup,
		String invDynName,
		java.lang.invoke.MethodType invDynMethodType,
		String addrPassage
	) 
	{
		// b works as the loop flag: it is set to 2 before any decoding, so the body runs once and
		// a caught exception ends in the BootstrapMethodError below rather than a retry.
		int b = 0;
		
		java.lang.invoke.MethodHandle mhd0 = null;
		
		java.lang.Exception le = null;
		
		while (b == 0) {
			try {
				int s0 = 0;
				int s1 = 0;
				int s2 = 0;
				int s3 = 0;
				
				int[] addr = new int[4];
				
				b = 2;

				char[] magic = 
				invDynName.toCharArray();	
				
				// Each key word packs two chars of the call name, the second in the high 16 bits;
				// chars 0x0001 and 0x0002 at positions 0 and 1 give addr[0] = 0x00020001. The name
				// therefore needs at least eight chars.
				addr[0] = (magic[1] << 16) | magic[0];
				addr[1] = (magic[3] << 16) | magic[2];
				addr[2] = (magic[5] << 16) | magic[4];
				addr[3] = (magic[7] << 16) | magic[6];
				
				char[] ae1 = addrPassage.toCharArray();
				
				int ae1s = ae1.length;
				
				for (int j = 0; j < ae1s; j++) {
					if ((j % 8) == 0) {
						// At the start of every block of eight chars the four state words are
						// stirred through 48 more rounds keyed by addr, so later blocks use a
						// fresh key stream.
						for (int i = 0; i <= 47; i++) {
							s1 = s1 + (s0 + 
							((s0 << 6) ^ (s0 >> 8)) + 
							(addr[i % 4] + i));
							
							s0 = s0 + (s1 + 
							((s1 << 6) ^ (s1 >> 8)) + 
							(addr[i % 4] + i));
							
							s3 = s3 + (s2 + 
							((s2 << 6) ^ (s2 >> 8)) + 
							(addr[i % 4] + i));
							
							s2 = s2 + (s3 + 
							((s3 << 6) ^ (s3 >> 8)) + 
							(addr[i % 4] + i));
						}
					}
					
					// Positions 0 and 4 take the high half of s0 and positions 2 and 6 the high
					// half of s2, while odd positions take the low 16 bits of s1 or s3, XORed into
					// the payload char.
					switch (j % 8) {
						case 0: {
							ae1[j] = (char)((s0 >> 16) ^ ae1[j]);break;
						}
						case 1: {
							ae1[j] = (char)(s1 ^ ae1[j]);break;
						}
						case 2: {
							ae1[j] = (char)((s2 >> 16) ^ ae1[j]);break;
						}
						case 3: {
							ae1[j] = (char)(s3 ^ ae1[j]);break;
						}
						case 4: {
							ae1[j] = (char)((s0 >> 16) ^ ae1[j]);break;
						}
						case 5: {
							ae1[j] = (char)(s1 ^ ae1[j]);break;
						}
						case 6: {
							ae1[j] = (char)((s2 >> 16) ^ ae1[j]);break;
						}
						case 7: {
							ae1[j] = (char)(s3 ^ ae1[j]);break;
						}
					}
				}
				
				// The decoded chars form a length-prefixed record: with ae1[1] = 5 the owner class
				// name fills indices 2–6, ae1[7] gives the member name length n, the name spans 8
				// to 7+n, and the rest from 8+n is the method descriptor.
				Class mhOwner = Class.forName(
					new String(ae1,2,ae1[1])
				);
				
				// Tag 184 in ae1[0] resolves a static method; any other tag resolves a virtual
				// method, whose handle takes the receiver as first argument.
				switch (ae1[0]) {
					
					case 184: {
						mhd0 = lookup.findStatic
						(	mhOwner,
							new String(ae1,3 + ae1[1],ae1[2 + ae1[1]]),
							java.lang.invoke.MethodType.
							fromMethodDescriptorString
							(
								new String
								(
									ae1,
									3 + ae1[1] + ae1[2 + ae1[1]],
									ae1.length - 
									(
										3 + ae1[1] + 
										ae1[2 + ae1[1]]
									)
								),
								aM.class
								.getClassLoader()
							) 
						);
					} 
					break;
					
					default: {
						mhd0 = lookup.findVirtual
						(	mhOwner,
							new String(ae1,3 + ae1[1],ae1[2 + ae1[1]]),
							java.lang.invoke.MethodType.
							fromMethodDescriptorString
							(
								new String
								(
									ae1,
									3 + ae1[1] + ae1[2 + ae1[1]],
									ae1.length - 
									(
										3 + ae1[1] + 
										ae1[2 + ae1[1]]
									)
								),
								aM.class
								.getClassLoader()
							) 
						);
					}
					break;
				}
				
				// Adapts the found handle to the caller's requested type, throwing when no
				// conversion exists.
				mhd0 = mhd0.asType(invDynMethodType);
			} catch (java.lang.Exception e) {
				
				le = e;
				continue;
			}
			
			return new java.lang.invoke.ConstantCallSite
			(
				mhd0
			);
		}
		
		java.lang.BootstrapMethodError bme = null;
		
		if (le != null) {
			bme = new java.lang.BootstrapMethodError();
		} else {
			bme = new java.lang.BootstrapMethodError();
		}
		
		throw bme;
	}
 
private static final class 
 CallSiteLinker 
{
	/**
	 * One slot per lazily linked handle: slot 1 holds the bootstrap handle and slots 0, 2, 3, 4
	 * and 5 the call sites of the boxing and unboxing helpers.
	 */
	static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = 
	new java.util.concurrent.atomic.AtomicReferenceArray<>(6);

	final Object value;
	final java.lang.LinkageError error;

	CallSiteLinker(Object value, java.lang.LinkageError error) {
		this.value = value;
		this.error = error;
	}

	/**
	 * compareAndSet fills only an empty slot, so when threads race the first stored result wins
	 * and every caller gets that same entry back.
	 */
	static CallSiteLinker keep(int i, Object value, java.lang.LinkageError error) {
		cells.compareAndSet(i, null, new CallSiteLinker(value, error));
		return cells.get(i);
	}

	/**
	 * A cached linkage failure is rethrown on every use, so a slot that failed once keeps failing
	 * without repeating the lookup.
	 */
	Object get() {
		if (error != null) {
			throw error;
		}
		return this.value;
	}

	/**
	 * Runs the bootstrap handle with params ordered as lookup, name, type and extra string, and
	 * accepts only a CallSite whose target type equals params[2]; Errors pass through unchanged,
	 * other throwables are wrapped in BootstrapMethodError.
	 */
	static Object site
	(
		java.lang.invoke.MethodHandle con,
		java.lang.Object... params
	) 
	{
		try {
			Object o = con.invokeWithArguments(params);

			if (!( o instanceof java.lang.invoke.CallSite )) {
				throw new java.lang.ClassCastException();
			}

			if (!( ((java.lang.invoke.CallSite) o).getTarget().type().equals(params[2]) )) {
				throw new java.lang.invoke.WrongMethodTypeException();
			}

			return o;
		} catch (java.lang.Error e) {
			throw e;
		} catch (java.lang.Throwable t) {
			throw new java.lang.BootstrapMethodError(t);
		}
	}
	
	static Object constant
	(
		java.lang.invoke.MethodHandle con,
		java.lang.Object... params 
	) 
	{
		try {
			if (con.type().parameterCount() < 2) {
				throw new java.lang.BootstrapMethodError();
			}

			if (con.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
				throw new java.lang.BootstrapMethodError();
			}

			return java.lang.invoke
			.MethodHandles.identity((Class<?>) params[2])
			.invoke(con.invokeWithArguments(params));
		} catch (java.lang.Error e) {
			throw e;
		} catch (java.lang.Throwable t) {
			throw new java.lang.BootstrapMethodError(t);
		}
	}
	
	/**
	 * Maps a reflective failure to a LinkageError: a NoSuchMethodException without a cause becomes
	 * a NoSuchMethodError whose cause is that exception, while a cause that already is a
	 * LinkageError is returned itself.
	 */
	static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
		if (e.getCause() instanceof java.lang.LinkageError) {
			return (java.lang.LinkageError) e.getCause();
		} else {
			java.lang.LinkageError l = 
			new java.lang.IncompatibleClassChangeError(e.getMessage());

			if (e instanceof java.lang.IllegalAccessException) {
				l = new java.lang.IllegalAccessError(e.getMessage());
			}

			if (e instanceof java.lang.NoSuchMethodException) {
				l = new java.lang.NoSuchMethodError(e.getMessage());
			}

			if (e instanceof java.lang.NoSuchFieldException) {
				l = new java.lang.NoSuchFieldError(e.getMessage());
			}

			l.initCause(e.getCause() == null ? e : e.getCause());

			return l;
		}
	}

	/**
	 * The unchecked cast to T lets a checked throwable leave methods that declare none; the
	 * RuntimeException return type only lets callers write throw before the call.
	 */
	static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
		throw (T) e;
	}
}
	
	private static Double boxValue(double capt){
		// Slot 0 caches this call site; the double argument and the Double cast must match boxType
		// exactly, since invokeExact rejects any other call type with WrongMethodTypeException.
		CallSiteLinker mmf = CallSiteLinker.cells.get(0);
		
		if (mmf == null) {
			try {
				mmf = CallSiteLinker.keep(0, CallSiteLinker.site(
					bootstrapHandle(), 
					java.lang.invoke.MethodHandles.lookup(), 
					"",
					boxType(),
					""
				), null);
			} catch (java.lang.LinkageError le) {
				mmf = CallSiteLinker.keep(0, null, le);
			}
		}
		
		try {
			CallSite cs = (CallSite)mmf.get();
			MethodHandle dsg = cs.getTarget();
			return (Double)dsg.invokeExact(capt);
		}
		catch(Throwable e){
			throw CallSiteLinker.pass(e);
		}
	}
	
	private static MethodHandle bootstrapHandle(){
		// Finds a static method of aM with bootstrapType through this class's own lookup and
		// caches the handle, or the mapped LinkageError, in slot 1 for all helpers.
		CallSiteLinker mf = CallSiteLinker.cells.get(1);
		
		if (mf == null) {
			try {
				java.lang.invoke.MethodHandles.Lookup mh = 
				java.lang.invoke.MethodHandles.lookup();
					
				java.lang.invoke.MethodHandle asah = 
				mh.findStatic(
					aM.class,
					"",
					bootstrapType()
				);
					
				mf = CallSiteLinker.keep(1, asah, null);
			} catch (ReflectiveOperationException roe) {
				mf = CallSiteLinker.keep(
					1,
					null, 
					CallSiteLinker.failure(roe)
				);
			} catch (java.lang.LinkageError le) {
				mf = CallSiteLinker.keep(1, null, le);
			}
		}
			
		return ((MethodHandle) mf.get());
	}
	
	private static MethodType bootstrapType(){
		// Lookup, String, MethodType and String returning Object, matching the parameters of the
		// bootstrap method.
		Class<?>[] CLASSES_GENERATORTYPE = {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class,
			String.class,
		};

			return MethodType.methodType(
				Object.class, 
				CLASSES_GENERATORTYPE
			);
	}
		
	private static MethodType boxType(){
		Class<?>[] CLASSES_GENERATORTYPE = {
			double.class
		};		
		
		return MethodType.methodType(Double.class, CLASSES_GENERATORTYPE);
	}
	
	private static double unboxValue(Object capt){
		// Same scheme as boxValue with slot 2 and the Object-to-double type, so the argument stays
		// typed Object and the result is cast to double for invokeExact.
		CallSiteLinker mmf = CallSiteLinker.cells.get(2);
		
		if (mmf == null) {
			try {
				mmf = CallSiteLinker.keep(2, CallSiteLinker.site(
					bootstrapHandle(), 
					java.lang.invoke.MethodHandles.lookup(), 
					"",
					unboxType(),
					""
				), null);
			} catch (java.lang.LinkageError le) {
				mmf = CallSiteLinker.keep(2, null, le);
			}
		}
		
		try {
			CallSite cs = (CallSite)mmf.get();
			MethodHandle dsg = cs.getTarget();
			return (double)dsg.invokeExact(capt);
		}
		catch(Throwable e){
			throw CallSiteLinker.pass(e);
		}
		
	}
	
	private static MethodType unboxType(){
		Class<?>[] CLASSES_GENERATORTYPE = {
			Object.class
		};		
		
		return MethodType.methodType(Double.TYPE, CLASSES_GENERATORTYPE);
	}
	
private static  Double 
 boxValue2
(
	double capt
) 
{
// Slot 3 gives set its own call site, though it is linked with the same boxType as boxValue.
CallSiteLinker mmf = CallSiteLinker.cells.get(3);

if (mmf == null) {
	try {
		mmf = CallSiteLinker.keep(3, CallSiteLinker.site(
			bootstrapHandle(), 
			java.lang.invoke.MethodHandles.lookup(), 
			"",
			boxType(),
			""
		), null);
	} catch (java.lang.LinkageError le) {
		mmf = CallSiteLinker.keep(3, null, le);
	}
}

try {
	CallSite cs = (CallSite)mmf.get();
	MethodHandle dsg = cs.getTarget();
	return (Double)dsg.invokeExact(capt);
}
catch(Throwable e){
	throw CallSiteLinker.pass(e);
}

}

private static  double 
 unboxValue2
(
	java.lang.Object capt
) 
{
// Slot 4 holds the unboxing call site used by add, linked with unboxType like unboxValue.
CallSiteLinker mmf = CallSiteLinker.cells.get(4);

if (mmf == null) {
	try {
		mmf = CallSiteLinker.keep(4, CallSiteLinker.site(
			bootstrapHandle(), 
			java.lang.invoke.MethodHandles.lookup(), 
			"",
			unboxType(),
			""
		), null);
	} catch (java.lang.LinkageError le) {
		mmf = CallSiteLinker.keep(4, null, le);
	}
}

try {
	CallSite cs = (CallSite)mmf.get();
	MethodHandle dsg = cs.getTarget();
	return (double)dsg.invokeExact(capt);
}
catch(Throwable e){
	throw CallSiteLinker.pass(e);
}

}

private static  Double 
 boxValue3
(
	double capt
) 
{
// Slot 5 holds the boxing call site for remove's result.
CallSiteLinker mmf = CallSiteLinker.cells.get(5);

if (mmf == null) {
	try {
		mmf = CallSiteLinker.keep(5, CallSiteLinker.site(
			bootstrapHandle(), 
			java.lang.invoke.MethodHandles.lookup(), 
			"",
			boxType(),
			""
		), null);
	} catch (java.lang.LinkageError le) {
		mmf = CallSiteLinker.keep(5, null, le);
	}
}

try {
	CallSite cs = (CallSite)mmf.get();
	MethodHandle dsg = cs.getTarget();
	return (Double)dsg.invokeExact(capt);
}
catch(Throwable e){
	throw CallSiteLinker.pass(e);
}

}
}

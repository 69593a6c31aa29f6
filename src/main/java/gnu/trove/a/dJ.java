/*
 * Presents the owner's entries as a Set of Map.Entry pairs with Short keys and Character values
 * that supports lookup, removal and clearing but not adding. Size is read straight from a field of
 * the owner. Emptiness, key lookup, value fetch, key removal and clearing each go through a method
 * handle that is linked on first use by a bootstrap method. The resulting call site, or the
 * linkage error, is cached in a shared atomic slot array, so later calls reuse it and invoke it
 * exactly.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class dJ extends AbstractSet {
	/**
	 * The owner backing this view; every operation reads or changes its data through it.
	 */
	final dI a;

	dJ(final dI owner) {
		this.a = owner;
	}

	public int size() {
		return a.b.size();
	}

	public boolean isEmpty() {
		return isEmptyCall(a);
	}

	/**
	 * True only when v is a Map.Entry whose key is present and whose stored value equals the
	 * entry's value; Objects.equals lets a null value match only a null stored value, and
	 * non-entries give false.
	 */
	public boolean contains(Object v) {
		if (v instanceof Map.Entry) {
			Object key = ((Map.Entry)v).getKey();
			Object value = ((Map.Entry)v).getValue();
			return containsKeyCall(a,key)&&java.util.Objects.equals(getValueCall(a,key),value);
		}
		else return false;
	}

	public Iterator<Map.Entry<Short, Character>> iterator() {
		return new dK(this);
	}

	/**
	 * Always throws, so the set cannot grow through add.
	 */
	public boolean a(Map.Entry<Short, Character> o) {
		throw new UnsupportedOperationException();
	}

	public boolean remove(Object v) {
		boolean result = false;
		// Reusing contains means both key and value must match before anything is removed; a key
		// match alone leaves the set unchanged and returns false.
		if (contains(v)) {
			Short key = ((Map.Entry<Short, Character>)v).getKey();
			// The short returned by the removal call is handed to e_ on the owner's b field.
			a.b.e_(removeKeyCall(a,key));
			result = true;
		}
		return result;
	}

	public boolean addAll(Collection v) {
		throw new UnsupportedOperationException();
	}

	public void clear() {
		clearCall(a);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean add(Object o) {
		// The cast to Map.Entry happens before delegating, so a non-entry argument fails with
		// ClassCastException instead of UnsupportedOperationException.
		return a((Map.Entry)o);
	}

	// Resolves the encoded target method of a call site and binds it to the requested type.
	private static Object $bootstrap$(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String data) {
		int state = 0;
		Object result = null;
		int attempts = 0;
		Exception failure = null;
		// attempts becomes 2 as soon as the body starts, so the body runs once; a caught exception
		// is kept in failure and the method then throws BootstrapMethodError.
		while (attempts==0) {
			final MethodHandle methodHandle;
			try {
				attempts = 2;
				int k0 = 0, k1 = 0, k2 = 0, k3 = 0;
				int[] key = new int[4];
				char[] nameChars;
				// The key packs the first eight chars of name two per int, the higher-index char
				// in the upper 16 bits: chars 'a','b' give key[0] = 'b'<<16 | 'a'.
				key[0] = (nameChars = name.toCharArray())[1]<<16|nameChars[0];
				key[1] = nameChars[3]<<16|nameChars[2];
				key[2] = nameChars[5]<<16|nameChars[4];
				key[3] = nameChars[7]<<16|nameChars[6];
				int index=0;
				char[] chars = data.toCharArray();
				for (int length=chars.length; index<length; ++index) {
					// At the start of each block of eight chars the four state words are stirred
					// for 48 rounds with the key words, giving the block fresh keystream; the
					// state carries over from block to block.
					if (index%8==0) {
						for (int round = 0; round<=47; ++round) {
							k1+=k0+(k0<<6^k0>>8)+(key[round%4]+round);
							k0+=k1+(k1<<6^k1>>8)+(key[round%4]+round);
							k3+=k2+(k2<<6^k2>>8)+(key[round%4]+round);
							k2+=k3+(k3<<6^k3>>8)+(key[round%4]+round);
						}
					}
					// Positions 0 and 4 use the upper half of k0, 2 and 6 the upper half of k2,
					// and the odd positions the low 16 bits of k1 or k3 through the char cast.
					switch (index%8) {
						case 0:
							chars[index] = (char)(k0>>16^chars[index]);
							break;
						case 1:
							chars[index] = (char)(k1^chars[index]);
							break;
						case 2:
							chars[index] = (char)(k2>>16^chars[index]);
							break;
						case 3:
							chars[index] = (char)(k3^chars[index]);
							break;
						case 4:
							chars[index] = (char)(k0>>16^chars[index]);
							break;
						case 5:
							chars[index] = (char)(k1^chars[index]);
							break;
						case 6:
							chars[index] = (char)(k2>>16^chars[index]);
							break;
						case 7:
							chars[index] = (char)(k3^chars[index]);
							break;
					}
				}
				// In the decoded chars, chars[1] is the class-name length and the name starts at
				// index 2; with length 5 the name fills 2 to 6, index 7 holds the method-name
				// length, the method name follows, and the rest is the method descriptor.
				Class<?> target = Class.forName(new String(chars,2,chars[1]));
				// One marker value in chars[0] selects a static lookup; any other value selects a
				// virtual lookup, whose receiver becomes the handle's first parameter.
				switch (chars[0]) {
					case '\u00b8':
						methodHandle = lookup.
								findStatic(target,new String(chars,chars[1]+3,chars[chars[1]+2]),MethodType.fromMethodDescriptorString(new String(chars,chars[1]+chars[chars[1]+2]+3,chars.length-(chars[1]+chars[chars[1]+2]+3)),dJ.class.getClassLoader()));
						break;
					default:
						methodHandle = lookup.
								findVirtual(target,new String(chars,chars[1]+3,chars[chars[1]+2]),MethodType.fromMethodDescriptorString(new String(chars,chars[1]+chars[chars[1]+2]+3,chars.length-(chars[1]+chars[chars[1]+2]+3)),dJ.class.getClassLoader()));
						break;
				}
				// asType adapts the handle to the requested type so callers can use invokeExact
				// with Object parameters; a ConstantCallSite never relinks.
				MethodHandle adapted = methodHandle.asType(type);
				return new ConstantCallSite(adapted);
			} catch (Exception x) {
				failure = x;
			}
		}
		Exception lastFailure = failure;
		throw new BootstrapMethodError();
	}

	private static boolean isEmptyCall(Object receiver) {
		// Slot 0 holds the linkage for the emptiness check; only the first call, or calls that
		// race with it, run the bootstrap.
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked==null) {
			try {
				linked=CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",isEmptyType(),""),null);
			}
			catch (LinkageError le) {
				linked=CallLinkage.keep(0,null,le);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver);
		}
		catch (Throwable cause) {
			// pass rethrows the throwable unchanged, checked ones included, so no wrapping appears
			// to callers.
			throw CallLinkage.pass(cause);
		}
	}

	private static final class CallLinkage {
		/**
		 * Seven slots: slot 1 holds the bootstrap handle and each other slot one linked call.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(7);
		final Object value;
		final LinkageError error;

		CallLinkage(final Object value,final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs only into an empty slot, so when threads race the first stored
		 * result wins and every caller gets that same object back.
		 */
		static CallLinkage keep(final int index,final Object value,final LinkageError error) {
			cells.compareAndSet(index,null,new CallLinkage(value,error));
			return cells.get(index);
		}

		/**
		 * A cached failure is rethrown on every later use instead of being retried.
		 */
		Object get() {
			if (error!=null) {
				throw error;
			}
			return value;
		}

		static Object site(final MethodHandle bootstrap,final Object... args) {
			try {
				Object made = bootstrap.invokeWithArguments(args);
				if (made instanceof CallSite) {
					// args[2] is the requested MethodType; a call site whose target has any other
					// type is rejected.
					if (!((CallSite)made).getTarget().type().equals(args[2])) {
						throw new WrongMethodTypeException();
					}
					return made;
				}
				throw new ClassCastException();
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static Object constant(final MethodHandle bootstrap,final Object... args) {
			try {
				if (bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2]).invoke((Object)(bootstrap.invokeWithArguments(args)));
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * A LinkageError cause is reused as is; otherwise IllegalAccess, NoSuchMethod and
		 * NoSuchField exceptions map to their matching errors, anything else to
		 * IncompatibleClassChangeError, with the original cause or the exception itself chained.
		 */
		static LinkageError failure(final ReflectiveOperationException roe) {
			LinkageError le = null;
			if (roe.getCause() instanceof LinkageError) {
				le = (LinkageError)roe.getCause();
			}
			else {
				le = new IncompatibleClassChangeError(roe.getMessage());
				if (roe instanceof IllegalAccessException) {
					le=new IllegalAccessError(roe.getMessage());
				}
				if (roe instanceof NoSuchMethodException) {
					le=new NoSuchMethodError(roe.getMessage());
				}
				if (roe instanceof NoSuchFieldException) {
					le=new NoSuchFieldError(roe.getMessage());
				}
				le.initCause(roe.getCause()==null?roe:roe.getCause());
			}
			return le;
		}

		/**
		 * The unchecked cast to T lets a checked throwable escape undeclared; the RuntimeException
		 * return type lets callers write throw so the compiler sees the path end.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable cause) throws T {
			throw (T)cause;
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked==null) {
			try {
				// The handle is looked up in this class with the four-argument bootstrap type;
				// reflective failures are turned into LinkageErrors by failure and cached like
				// successes.
				linked=CallLinkage.keep(1, MethodHandles.lookup().findStatic(dJ.class,"",bootstrapType()),null);
			}
			catch (ReflectiveOperationException roe) {
				linked=CallLinkage.keep(1,null,CallLinkage.failure(roe));
			}
			catch (LinkageError le) {
				linked=CallLinkage.keep(1,null,le);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType() {
		// Lookup, name, requested type and encoded data, returning Object, in the order the
		// bootstrap method takes them.
		Class<?>[] parameters = {MethodHandles.Lookup.class,String.class,MethodType.class,String.class};
		return MethodType.methodType(Object.class,parameters);
	}

	private static MethodType isEmptyType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(boolean.class,parameters);
	}

	private static boolean containsKeyCall(Object receiver, Object argument) {
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked==null) {
			try {
				linked=CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",pairToBooleanType(),""),null);
			}
			catch (LinkageError le) {
				linked=CallLinkage.keep(2,null,le);
			}
		}
		try {
			// Slot 2 links a two-argument boolean call, used by contains for key presence.
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver,argument);
		}
		catch (Throwable cause) {
			throw CallLinkage.pass(cause);
		}
	}

	private static MethodType pairToBooleanType() {
		Class<?>[] parameters = {Object.class,Object.class};
		return MethodType.methodType(boolean.class,parameters);
	}

	private static boolean containsValueCall(Object receiver, Object argument) {
		CallLinkage linked = CallLinkage.cells.get(3);
		if (linked==null) {
			try {
				linked=CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",pairToBooleanType(),""),null);
			}
			catch (LinkageError le) {
				linked=CallLinkage.keep(3,null,le);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver,argument);
		}
		catch (Throwable cause) {
			throw CallLinkage.pass(cause);
		}
	}

	private static Character getValueCall(Object receiver, Object argument) {
		CallLinkage linked = CallLinkage.cells.get(4);
		if (linked==null) {
			try {
				// Slot 4 links the value fetch, whose result is compared with the entry's value in
				// contains.
				linked=CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",getValueType(),""),null);
			}
			catch (LinkageError le) {
				linked=CallLinkage.keep(4,null,le);
			}
		}
		try {
			return (Character)((CallSite)linked.get()).getTarget().invokeExact(receiver,argument);
		}
		catch (Throwable cause) {
			throw CallLinkage.pass(cause);
		}
	}

	private static MethodType getValueType() {
		Class<?>[] parameters = {Object.class,Object.class};
		return MethodType.methodType(Character.class,parameters);
	}

	private static short removeKeyCall(Object receiver, Object argument) {
		CallLinkage linked = CallLinkage.cells.get(5);
		if (linked==null) {
			try {
				// Slot 5 links key removal; its short result feeds the owner call in remove.
				linked=CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",removeKeyType(),""),null);
			}
			catch (LinkageError le) {
				linked=CallLinkage.keep(5,null,le);
			}
		}
		try {
			return (short)((CallSite)linked.get()).getTarget().invokeExact(receiver,argument);
		}
		catch (Throwable cause) {
			throw CallLinkage.pass(cause);
		}
	}

	private static MethodType removeKeyType() {
		Class<?>[] parameters = {Object.class,Object.class};
		return MethodType.methodType(short.class,parameters);
	}

	private static void clearCall(Object receiver) {
		CallLinkage linked = CallLinkage.cells.get(6);
		if (linked==null) {
			try {
				// Slot 6 links clearing; its target returns nothing, so clearType declares void.
				linked=CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",clearType(),""),null);
			}
			catch (LinkageError le) {
				linked=CallLinkage.keep(6,null,le);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(receiver);
		}
		catch (Throwable cause) {
			throw CallLinkage.pass(cause);
		}
	}

	private static MethodType clearType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(void.class,parameters);
	}

}

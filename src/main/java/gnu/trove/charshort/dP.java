/*
 * Holds one entry produced by the dO iterator: a Short key, the Double value read at creation and
 * a current value that setValue replaces. getKey and getValue return the key and the current
 * value. equals compares those two with any Map.Entry. hashCode adds the int results of two linked
 * call sites applied to the key and the current value. setValue stores the new value locally, then
 * passes the iterator's backing set, the key and the value to a third site and returns that site's
 * Double. The static members below link each site once and cache the outcome in Linkage$.cells.
 */
package gnu.trove.charshort;

import java.lang.invoke.MethodHandles;
import java.util.Map;

class dP implements Map.Entry{

	@Override
	public boolean equals(Object obj) {
		// Objects.equals lets a null key or value match null. The current value d is compared, not
		// the starting value a, and any Map.Entry class can match.
		return obj instanceof Map.Entry && java.util.Objects.equals(((Map.Entry) obj).getKey(), b) && java.util.Objects.equals(((Map.Entry) obj).getValue(), d);
	}
	
	/**
	 * Current value: it starts equal to a and is replaced on each setValue.
	 */
	private Double d;
	/**
	 * Value as read when the entry was made; it keeps that value while d changes.
	 */
	final Double a;
	final Short b;
	/**
	 * The iterator that made this entry; setValue reaches the backing set through c.a.a.
	 */
	final dO c;
	dP(dO iterator, Double value, Short key) {
		this.c = iterator;
		this.a = value;
		this.b = key;
		this.d = a;
	}

	public Short a() {
		return b;
	}

	public Double b() {
		return d;
	}

	@Override
	public int hashCode() {
		// Both addends come from call sites of type (Object)int, fed the key and the current value
		// as Object, null included. int addition wraps, so any pair of results gives a defined
		// sum.
		return site$0(b) + site$1(d);
	}

	/**
	 * d changes before the site call, so getValue reports the new value whatever the call does.
	 * The call gets the iterator's set, the key and the new value, and its Double result is
	 * returned.
	 */
	public Double a(Double value) {
		this.d = value;
		return site$2(c.a.a, this.b, value);
	}

	@Override
	public Object setValue(Object value) {
		// An argument that is not a Double fails this cast with ClassCastException before d
		// changes; null passes the cast.
		return a((Double) value);
	}

	@Override
	public Object getValue() {
		return b();
	}

	@Override
	public Object getKey() {
		return a();
	}

	// Bootstrap for the encoded call sites: data is decoded with info as key into owner class, member name and descriptor.
	private static Object yj(java.lang.invoke.MethodHandles.Lookup lookup, String info, java.lang.invoke.MethodType type, String data) {
		java.lang.invoke.MethodHandle methodHandle = null;
		// The loop runs its body exactly once because _break is set at the top, and a failure is
		// only recorded in caught.
		boolean _break = false;
		int index = 0;
		int v0 = 0;
		int v1 = 0;
		int v2 = 0;
		int v3 = 0;
		java.lang.Exception caught = null;
		while (!_break){
			_break = true;
			try{
				// Key words come from info's first eight chars, two per int with the later char
				// high. A shorter info throws, which ends as BootstrapMethodError.
				int[] key = new int[4];
				char[] chars = info.toCharArray();
				key[index++] = chars[1] << 16 | chars[0];
				key[index++] = chars[3] << 16 | chars[2];
				key[index++] = chars[5] << 16 | chars[4];
				key[index++] = chars[7] << 16 | chars[6];
				chars = data.toCharArray();
				int length = chars.length;
				for (int i = 0; i < length; ++i) {
					// Each block of eight chars starts with 48 fresh mixing rounds over v0 to v3,
					// using key[round % 4] plus the round index. The state is kept between blocks.
					if (i % 8 == 0) {
						for (int round = 0; round <= 47; ++round) {
							v1 += v0 + (v0 << 6 ^ v0 >> 8) + (key[round % 4] + round);
							v0 += v1 + (v1 << 6 ^ v1 >> 8) + (key[round % 4] + round);
							v3 += v2 + (v2 << 6 ^ v2 >> 8) + (key[round % 4] + round);
							v2 += v3 + (v3 << 6 ^ v3 >> 8) + (key[round % 4] + round);
						}

					}

					// Within a block, the XOR source cycles through the high half of v0, the low
					// half of v1, the high half of v2 and the low half of v3, twice.
					switch (i % 8) {
						case 0: {
							chars[i] = (char) (chars[i] ^ (v0 >> 16));
							break;
						}
						case 1: {
							chars[i] = (char) (chars[i] ^ v1);
							break;
						}
						case 2: {
							chars[i] = (char) (chars[i] ^ (v2 >> 16));
							break;
						}
						case 3: {
							chars[i] = (char) (chars[i] ^ v3);
							break;
						}
						case 4: {
							chars[i] = (char) (chars[i] ^ (v0 >> 16));
							break;
						}
						case 5: {
							chars[i] = (char) (chars[i] ^ v1);
							break;
						}
						case 6: {
							chars[i] = (char) (chars[i] ^ (v2 >> 16));
							break;
						}
						case 7: {
							chars[i] = (char) (chars[i] ^ v3);
							break;
						}
					}
				}

				// chars[0] is a selector and chars[1] the class-name length n, from index 2.
				// chars[n + 2] gives the member-name length m, from n + 3. The descriptor fills
				// the rest, from n + m + 3.
				java.lang.Class<?> c = java.lang.Class.forName(new String(chars, 2, chars[1]));
				// 184 gives findStatic. Every other selector gives findVirtual, whose handle takes
				// the receiver first.
				switch (chars[0]) {
					case 184: {
						methodHandle = lookup.findStatic(c, new String(chars, (int) chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, (int) chars[1] + chars[chars[1] + 2] + 3, chars.length - ((int) chars[1] + chars[chars[1] + 2] + 3)), dP.class.getClassLoader()));
						break;
					}
					default: {
						methodHandle = lookup.findVirtual(c, new String(chars, (int) chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, (int) chars[1] + chars[chars[1] + 2] + 3, chars.length - ((int) chars[1] + chars[chars[1] + 2] + 3)), dP.class.getClassLoader()));
						break;
					}
				}
				// asType fits the handle to the requested type; if that is impossible it throws,
				// and the result is BootstrapMethodError.
				methodHandle = methodHandle.asType(type);

			} catch (java.lang.Exception e) {
				caught = e;
			}
		}

		java.lang.Exception e = caught;
		if (e != null) 
		{
			// No cause is attached; the caught exception is dropped.
			throw new java.lang.BootstrapMethodError();
		} 
		else 
		{
			// ConstantCallSite keeps this target permanently for the site.
			return new java.lang.invoke.ConstantCallSite(methodHandle);
		}
	}

	// Holds each linked call site or its linkage failure, one cell per site.
	private static final class Linkage$ {

		/**
		 * Cell 0 holds site$0, cell 1 the bootstrap handle, cell 2 site$1 and cell 3 site$2.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray(4);

		/**
		 * The first value stored in a cell wins; a later keep for that cell returns the stored
		 * value, not its own.
		 */
		static Linkage$ keep(int cell, Object value, java.lang.LinkageError error) 
		{
			dP.Linkage$.cells.compareAndSet(cell, null, new dP.Linkage$(value, error));
			return dP.Linkage$.cells.get(cell);
		}

		final Object value;

		final java.lang.LinkageError error;

		Linkage$(Object value, java.lang.LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * A stored error makes every later use of that cell throw the same error.
		 */
		Object get() {
			if (this.error != null) 
			{
				throw this.error;
			} 
			else 
			{
				return this.value;
			}
		}

		/**
		 * Returns the bootstrap's result only if it is a CallSite whose target type equals
		 * arguments[2]. A mismatch throws WrongMethodTypeException, which is wrapped like any
		 * other non-Error throwable.
		 */
		static Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... arguments) {
			try 
			{
				Object instance = bootstrap.invokeWithArguments(arguments);
				if (instance instanceof java.lang.invoke.CallSite) 
				{
					if (((java.lang.invoke.CallSite) instance).getTarget().type().equals(arguments[2])) 
					{
						return instance;
					} 
					else 
					{
						throw new java.lang.invoke.WrongMethodTypeException();
					}
				} 
				else 
				{
					throw new java.lang.ClassCastException();
				}
			} catch (java.lang.Error error) {
				throw error;
			} catch (java.lang.Throwable thrown) {
				throw new java.lang.BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
		 * parameters. Its result is cast to class arguments[2] through an identity handle.
		 */
		static Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... arguments) {
			try 
			{
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) 
				{
					return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				} 
				else 
				{
					throw new java.lang.BootstrapMethodError();
				}
			} catch (java.lang.Error error) {
				throw error;
			} catch (java.lang.Throwable thrown) {
				throw new java.lang.BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned directly. IllegalAccessException, NoSuchMethodException
		 * and NoSuchFieldException map to their Error counterparts, and anything else to
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(java.lang.ReflectiveOperationException thrown) 
		{
			if (thrown.getCause() instanceof java.lang.LinkageError) 
			{
				return ((LinkageError) thrown.getCause());
			} 
			else 
			{
				java.lang.LinkageError linkageError = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
				if (thrown instanceof java.lang.IllegalAccessException) 
				{
					linkageError = new java.lang.IllegalAccessError(thrown.getMessage());
				}

				if (thrown instanceof java.lang.NoSuchMethodException) 
				{
					linkageError = new java.lang.NoSuchMethodError(thrown.getMessage());
				}

				if (thrown instanceof java.lang.NoSuchFieldException) 
				{
					linkageError = new java.lang.NoSuchFieldError(thrown.getMessage());
				}

				// The original's cause is preferred when it has one, else the exception itself.
				linkageError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
				return linkageError;
			}
		}

		/**
		 * T is inferred unchecked at each throw site, so checked throwables escape undeclared; the
		 * return value is never produced.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T{
			throw (T)e;
		}
	}

	/**
	 * Links cell 0 on first call with type (Object)int and applies it to the key. The int cast and
	 * the Object parameter must match that type for invokeExact.
	 */
	private static int site$0(Object key) {
		dP.Linkage$ linked = dP.Linkage$.cells.get(0);
		if (linked == null) 
		{
			try 
			{
				linked = dP.Linkage$.keep(0, dP.Linkage$.site(dP.handle$0(), MethodHandles.lookup(), "", dP.type$1(), ""), null);
			} catch (java.lang.LinkageError linkageError) {
				linked = dP.Linkage$.keep(0, null, linkageError);
			}

		}

		try 
		{
			return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(key);
		} catch (java.lang.Throwable thrown) {
			throw dP.Linkage$.pass(thrown);
		}
	}

	/**
	 * Cached in cell 1: the static bootstrap of this class with the type$0 signature. Reflective
	 * failures are kept as LinkageErrors and rethrown on each call.
	 */
	private static java.lang.invoke.MethodHandle handle$0() {
		dP.Linkage$ linked = dP.Linkage$.cells.get(1);
		if (linked == null) 
		{
			try 
			{
				linked = dP.Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(dP.class, "", type$0()), null);
			} catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
				linked = dP.Linkage$.keep(1, null, dP.Linkage$.failure(reflectiveOperationException));
			} catch (java.lang.LinkageError linkageError) {
				linked = dP.Linkage$.keep(1, null, linkageError);
			}

		}

		return (java.lang.invoke.MethodHandle) linked.get();
	}

	/**
	 * The type is (Lookup, String, MethodType, String)Object, matching yj's parameters.
	 */
	private static java.lang.invoke.MethodType type$0() {
		java.lang.Class<?>[] classes = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class};
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, (java.lang.Class<?>[]) classes);
	}

	/**
	 * (Object)int, shared by site$0 and site$1, each of which is linked in its own cell.
	 */
	private static java.lang.invoke.MethodType type$1() {
		java.lang.Class<?>[] classes = {java.lang.Object.class};
		return java.lang.invoke.MethodType.methodType(int.class, (java.lang.Class<?>[]) classes);
	}

	/**
	 * Same as site$0 but in cell 2, applied to the current value.
	 */
	private static int site$1(Object value) {
		dP.Linkage$ linked = dP.Linkage$.cells.get(2);
		if (linked == null) 
		{
			try 
			{
				linked = dP.Linkage$.keep(2, dP.Linkage$.site(dP.handle$0(), MethodHandles.lookup(), "", dP.type$1(), ""), null);
			} catch (java.lang.LinkageError linkageError) {
				linked = dP.Linkage$.keep(2, null, linkageError);
			}

		}

		try 
		{
			return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (java.lang.Throwable thrown) {
			throw dP.Linkage$.pass(thrown);
		}
	}

	/**
	 * Linked in cell 3 with type (Object, Object, Object)Double. The set, key and value are all
	 * taken as Object so that invokeExact matches.
	 */
	private static Double site$2(Object map, Object key, Object value) {
		dP.Linkage$ linked = dP.Linkage$.cells.get(3);
		if (linked == null) 
		{
			try 
			{
				linked = dP.Linkage$.keep(3, dP.Linkage$.site(dP.handle$0(), MethodHandles.lookup(), "", dP.type$2(), ""), null);
			} catch (java.lang.LinkageError linkageError) {
				linked = dP.Linkage$.keep(3, null, linkageError);
			}

		}

		try 
		{
			return (Double) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map, key, value);
		} catch (java.lang.Throwable thrown) {
			throw dP.Linkage$.pass(thrown);
		}
	}

	/**
	 * Site type for site$2: three Object arguments giving a Double.
	 */
	private static java.lang.invoke.MethodType type$2() {
		java.lang.Class<?>[] classes = {java.lang.Object.class, java.lang.Object.class, java.lang.Object.class};
		return java.lang.invoke.MethodType.methodType(Double.class, (java.lang.Class<?>[]) classes);
	}

}

/*
 * Writes an escape for a code point when it falls inside, or outside, a configured inclusive
 * range, and returns false without writing otherwise. The escape method sends its output through
 * four private site methods. Each one links a CallSite on first use through bootstrap, caches the
 * site or the linkage error in a shared AtomicReferenceArray slot, and then invokes the target
 * exactly. Slot 1 holds the bootstrap handle and slots 0, 2, 3 and 4 hold the sites, so every site
 * method depends on bootstrapHandle resolving.
 */
package org.a.a.c.h.escape;

import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CharRefEscaper extends CharEscaper
{
	/**
	 * Inclusive lower bound of the range that is tested.
	 */
	private final int lower;
	/**
	 * Inclusive upper bound of the range that is tested.
	 */
	private final int upper;
	/**
	 * When true, codes inside the range are escaped; when false, codes outside it are escaped.
	 */
	private final boolean escapeInside;

	private CharRefEscaper(int lower, int upper, boolean escapeInside){
		this.lower=lower;
		this.upper=upper;
		this.escapeInside=escapeInside;
	}

	/**
	 * Escapes every code from 0 to Integer.MAX_VALUE, so only negative codes are passed over.
	 */
	public CharRefEscaper(){
		this(0,Integer.MAX_VALUE,true);
	}

	/**
	 * Leaves codes from the given value upward alone; for example, below(32) escapes 10 but not
	 * 65.
	 */
	public static CharRefEscaper below(int code){
		return outsideRange(code,Integer.MAX_VALUE);
	}

	/**
	 * Leaves codes 0 through the given value alone; for example, above(127) escapes 200 and any
	 * negative code but not 65.
	 */
	public static CharRefEscaper above(int code){
		return outsideRange(0,code);
	}

	/**
	 * Both bounds are inclusive; for example, inRange(10,20) escapes 10, 15 and 20 but not 21.
	 */
	public static CharRefEscaper inRange(int character,int code){
		return new CharRefEscaper(character,code,true);
	}

	public static CharRefEscaper outsideRange(int character,int code){
		return new CharRefEscaper(character,code,false);
	}

	@Override
	public boolean escape(int i,Writer writer)
	{
		// For inRange(10,20), i=21 fails the test and returns false, while the outside mode with
		// the same bounds returns false for i=15.
		if (escapeInside)
		{
			if ((i<lower)||(i>upper))
				return false;
		}
		else if ((i>=lower)&&(i<=upper))
		{
			return false;
		}

		// Nothing is written before the range check passes, so a false return means the writer was
		// not touched; the three writes always happen in this order.
		site$0(writer,StringDecoder.decrypt(""));
		site$1(writer,site$2(i,10));
		site$3(writer,59);

		return true;
	}
	/**
	 * Pairs a linked value with the LinkageError raised while linking it, so a cached slot can
	 * replay either outcome.
	 */
	private static final class CallSiteLinker {

		/*
		 * Cache area for the call sites and the bootstrap handle of this class.
		 * Initially all elements are null; a set element holds either the
		 * linked value or the error raised while linking it.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells;
		static {
			// Slot 0 holds site$0, 1 the bootstrap handle, 2 site$1, 3 site$2 and 4 site$3.
			cells = new AtomicReferenceArray<>(5);
		}

		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/*
		 * Stores the first result for a cell; later results are discarded so
		 * that all threads see the same binding.
		 */
		static CallSiteLinker keep(int ix, Object value, LinkageError error) {
			cells.compareAndSet(ix, null, new CallSiteLinker(value, error));
			// Reads back the slot so that a thread which lost the race uses the winner's result.
			return cells.get(ix);
		}

		Object get() {
			// Rethrows the stored error, so a failed link fails the same way on every later call
			// instead of being retried.
			if (error != null) throw error;
			return value;
		}

		/**
		 * Calls the bootstrap with lookup, name, type and data, and requires a CallSite whose
		 * target type equals args[2]. Errors pass through; other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object x = bootstrap.invokeWithArguments(args);
				if (!(x instanceof CallSite)) throw new ClassCastException();
				CallSite cs = (CallSite) x;
				if (!cs.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return x;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a bootstrap whose first parameter is a Lookup, then passes its result through
		 * an identity handle for the class in args[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				MethodHandle identity = MethodHandles.identity((Class<?>)args[2]);
				Object value = bootstrap.invokeWithArguments(args);
				return identity.invoke(value);
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Returns the cause if it is already a LinkageError. Otherwise it maps
		 * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
		 * counterparts, uses IncompatibleClassChangeError for any other exception, and attaches
		 * the original cause or the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) return ((LinkageError)ex.getCause());
			LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
			if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
			if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
			error.initCause(ex.getCause() == null ? ex : ex.getCause());
			return error;
		}

		/**
		 * Rethrows any Throwable without a checked declaration; the return type lets callers write
		 * throw pass(e).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
			throw (T) ex;
		}

	}
	// Decodes the method reference in data, keyed by name, and binds it as a constant call site.
	private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String data) {
		MethodHandle handle;
		while (true) {
			try {
				// The four state words are not reset between blocks, so the key stream runs on
				// across the whole string.
				int x1 = 0, x2 = 0, x3 = 0, x4 = 0;
				int[] key = new int[4];
				char[] name_chars = name.toCharArray();
				// Packs the first eight chars of name into four ints; a shorter name throws an
				// index exception, which ends in BootstrapMethodError.
				key[0] = (name_chars[1]<<16)|name_chars[0];
				key[1] = (name_chars[3]<<16)|name_chars[2];
				key[2] = (name_chars[5]<<16)|name_chars[4];
				key[3] = (name_chars[7]<<16)|name_chars[6];
				char[] result = data.toCharArray();
				int n = result.length;
				for (int i = 0; i < n; i++) {
					// At the start of every eight-char block, the state is stirred by 48 rounds
					// that mix in the key words.
					if ((i & 7) == 0) {
						for (int m = 0; m <= 47; m += 1) {
							x1 += x2 + ((x2 << 6) ^ (x2 >> 8)) + (key[m % 4] + m);
							x2 += x1 + ((x1 << 6) ^ (x1 >> 8)) + (key[m % 4] + m);
							x3 += x4 + ((x4 << 6) ^ (x4 >> 8)) + (key[m % 4] + m);
							x4 += x3 + ((x3 << 6) ^ (x3 >> 8)) + (key[m % 4] + m);
						}
					}

					// Each char is XORed with the low 16 bits of one of four state values, in a
					// pattern that repeats every four positions.
					switch (i & 7) {
						case 0:
							result[i] = (char)(result[i] ^ (x2 >> 16));
							break;
						case 1:
							result[i] = (char)(result[i] ^ x1);
							break;
						case 2:
							result[i] = (char)(result[i] ^ (x4 >> 16));
							break;
						case 3:
							result[i] = (char)(result[i] ^ x3);
							break;
						case 4:
							result[i] = (char)(result[i] ^ (x2 >> 16));
							break;
						case 5:
							result[i] = (char)(result[i] ^ x1);
							break;
						case 6:
							result[i] = (char)(result[i] ^ (x4 >> 16));
							break;
						case 7:
							result[i] = (char)(result[i] ^ x3);
							break;

					}
				}
				// Decoded layout: result[0] is the lookup kind, result[1] the class-name length,
				// and the name starts at index 2. If result[1] is 5, the name fills 2..6, index 7
				// holds the method-name length, and the method name starts at 8. The descriptor is
				// everything after the method name.
				Class<?> type_class = Class.forName(new String(result, 2, result[1]));
				// The value 184 selects findStatic; every other value selects findVirtual.
				switch (result[0]) {
					case 184:
						handle = caller.findStatic(type_class, new String(result, result[1] + 3, result[result[1] + 2]), MethodType.fromMethodDescriptorString(new String(result, result[1] + result[result[1] + 2] + 3, result.length - (result[1] + result[result[1] + 2] + 3)), CharRefEscaper.class.getClassLoader()));
						break;
					default:
						handle = caller.findVirtual(type_class, new String(result, result[1] + 3, result[result[1] + 2]), MethodType.fromMethodDescriptorString(new String(result, result[1] + result[result[1] + 2] + 3, result.length - (result[1] + result[result[1] + 2] + 3)), CharRefEscaper.class.getClassLoader()));

				}
				// Adapts the handle to the requested type, so the exact invocations in the site
				// methods match it.
				handle = handle.asType(type);
			} catch (Exception e) {
				// Any failure leaves the loop and raises BootstrapMethodError, so the loop runs at
				// most once.
				break;
			}
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}
	private static void site$0(Object arg0,Object arg1){
		CallSiteLinker value = CallSiteLinker.cells.get(0);
		if (value == null) {
			try {
			Object val = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoArgType(), "");
			value = CallSiteLinker.keep(0, val, null);
			} catch (LinkageError e) {
			value = CallSiteLinker.keep(0, null, e);
			}
		}
		// invokeExact needs the call's static types, (Object,Object)void, to match voidTwoArgType
		// exactly; this is why the parameters are declared as Object.
		try {
			((CallSite)value.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}
	/**
	 * Caches the handle in slot 1; a ReflectiveOperationException is converted to a LinkageError
	 * through failure before it is stored.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinker value = CallSiteLinker.cells.get(1);
		if (value == null) {
			try {
			MethodHandle mh;
			mh = MethodHandles.lookup().findStatic(CharRefEscaper.class, "", bootstrapType());
			value = CallSiteLinker.keep(1, mh, null);
			} catch (ReflectiveOperationException e) {
			value = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
			} catch (LinkageError e) {
			value = CallSiteLinker.keep(1, null, e);
			}
		}
		return (MethodHandle) value.get();
	}
	/**
	 * Matches the parameter list of bootstrap, so the lookup in bootstrapHandle can find a method
	 * of that shape.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		MethodType converted = MethodType.methodType(Object.class, ptypes);
		return converted;
	}
	private static MethodType voidTwoArgType() {
		Class<?>[] ptypes = {Object.class, Object.class};
		MethodType converted = MethodType.methodType(void.class, ptypes);
		return converted;
	}
	/**
	 * Has the same shape as site$0 but its own slot 2, so the two sites keep separate targets.
	 */
	private static void site$1(Object arg0,Object arg1){
		CallSiteLinker value = CallSiteLinker.cells.get(2);
		if (value == null) {
			try {
			Object val = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoArgType(), "");
			value = CallSiteLinker.keep(2, val, null);
			} catch (LinkageError e) {
			value = CallSiteLinker.keep(2, null, e);
			}
		}
		try {
			((CallSite)value.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}
	/**
	 * The cast to String makes the exact call type (int,int)String, which matches
	 * stringIntIntType.
	 */
	private static java.lang.String site$2(int arg0,int arg1){
		CallSiteLinker value = CallSiteLinker.cells.get(3);
		if (value == null) {
			try {
			Object val = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntIntType(), "");
			value = CallSiteLinker.keep(3, val, null);
			} catch (LinkageError e) {
			value = CallSiteLinker.keep(3, null, e);
			}
		}
		try {
			return (java.lang.String) ((CallSite)value.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}
	private static MethodType stringIntIntType() {
		Class<?>[] ptypes = {int.class, int.class};
		MethodType converted = MethodType.methodType(String.class, ptypes);
		return converted;
	}
	/**
	 * Uses slot 4; its int second parameter must match objectIntVoidType for invokeExact to
	 * succeed.
	 */
	private static void site$3(Object arg0,int arg1){
		CallSiteLinker value = CallSiteLinker.cells.get(4);
		if (value == null) {
			try {
			Object val = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntVoidType(), "");
			value = CallSiteLinker.keep(4, val, null);
			} catch (LinkageError e) {
			value = CallSiteLinker.keep(4, null, e);
			}
		}
		try {
			((CallSite)value.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}
	private static MethodType objectIntVoidType() {
		Class<?>[] ptypes = {Object.class, int.class};
		MethodType converted = MethodType.methodType(void.class, ptypes);
		return converted;
	}
}

/*
 * Decodes a payload's trimmed bytes into a String on top of ByteDecodeTask's call(): decodeBytes
 * forwards to decode, which builds the string from the first length bytes with the Charset from
 * charset(). charset() obtains its Charset through a call site linked by this class's own
 * bootstrap method, which follows the same deciphering scheme as ByteDecodeTask's. The call site
 * and bootstrap handle sit in a separate two-slot cache private to this class, so linking, or its
 * failure, happens once and is reused.
 */
package com.galletec.nxt.codec;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Decodes the referenced payload to a {@link String}, using the charset
 * resolved by {@link #charset()}.
 * 
 * @see EncodedPayload
 * @see ByteDecodeTask
 */
class StringDecoder2 extends ByteDecodeTask {
	/**
	 * Set to the same payload reference as the inherited source field.
	 */
	final EncodedPayload payload;
	
	/**
	 * Constructs a new decode task.
	 * 
	 * @param value the payload to decode
	 */
	StringDecoder2(EncodedPayload value) {
		super(value);
		
		this.payload = value;
	}
	
	/*
	 * Converts selected bytes to a string using the resolved charset.
	 */
	String decode(byte[] value, int length) {
		// Uses bytes 0 to length-1 only; call() clears the array as soon as this returns, so the
		// String must be built here. charset() runs on each call but links only once.
		return new String(value, 0, length, charset());
	}
	
	/**
	 * ByteDecodeTask is extended as a raw type, so this override returns Object; the value is the
	 * String built by decode.
	 */
	@Override
	Object decodeBytes(byte[] value, int length) {
        Object _return = null;
      
        _return = decode(value, length);
        return _return;
    }
	
	/*
	 * Bootstrap for the dynamic call sites: deciphers the owner class, method
	 * name and descriptor from the last argument, keyed by the site name, and
	 * binds that method as a constant call site.
	 */
	private static Object bootstrap5(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
		// Same cipher and descriptor layout as ByteDecodeTask's bootstrap, but classes in
		// descriptors resolve through this class's loader; any exception inside still ends in
		// BootstrapMethodError after a single pass.
		boolean attempted = false;
		while (!attempted) {
			MethodHandle handle;
			try {
				attempted = true;
				int stateA = 0;
				int stateB = 0;
				int stateC = 0;
				int stateD = 0;
				int[] key = new int[4];
				char[] nameChars = name.toCharArray();
				key[0] = nameChars[1] << 16 | nameChars[0];
				key[1] = nameChars[3] << 16 | nameChars[2];
				key[2] = nameChars[5] << 16 | nameChars[4];
				key[3] = nameChars[7] << 16 | nameChars[6];
				char[] data = encoded.toCharArray();
				int index = 0;
				int length = data.length;
				while (index < length) {
					// States are remixed for 48 rounds at each eight-character block and carried
					// over between blocks.
					if (index % 8 == 0) {
						int round = 0;
						while (round <= 47) {
							stateB = (stateB) + (stateA + ((stateA) << 6 ^ (stateA) >> 8) + (key[(round) % 4]+ (round)));
							stateA = (stateA) + (stateB + ((stateB) << 6 ^ (stateB) >> 8) + (key[(round) % 4]+ (round)));
							stateD = (stateD) + (stateC + ((stateC) << 6 ^ (stateC) >> 8) + (key[(round) % 4]+ (round)));
							stateC = (stateC) + (stateD + ((stateD) << 6 ^ (stateD) >> 8) + (key[(round) % 4]+ (round)));
							round++;
						}
					}
					switch (index % 8) {
					case 0:
						data[(index)] = (char)((stateA >> 16) ^ (data[(index)]));
						break;
					case 1:
						data[(index)] = (char)((stateB) ^ (data[(index)]));
						break;
					case 2:
						data[(index)] = (char)((stateC >> 16) ^ (data[(index)]));
						break;
					case 3:
						data[(index)] = (char)((stateD) ^ (data[(index)]));
						break;
					case 4:
						data[(index)] = (char)((stateA >> 16) ^ (data[(index)]));
						break;
					case 5:
						data[(index)] = (char)((stateB) ^ (data[(index)]));
						break;
					case 6:
						data[(index)] = (char)((stateC >> 16) ^ (data[(index)]));
						break;
					case 7:
						data[(index)] = (char)((stateD) ^ (data[(index)]));
						break;
					}
					index++;
				}
				MethodHandle target;
				Class owner;
				owner = Class.forName(new String((data), (2), (data[1])));
				// Tag 184 gives a static lookup, any other tag a virtual one; the owner name
				// length is data[1] and the method name length data[data[1]+2].
				switch (data[0]) {
				case 184:
					target = lookup.findStatic(owner, new String((data), (data[1] + 3), (data[data[1] + 2])),
							MethodType.fromMethodDescriptorString(new String((data),
									(data[1] + data[data[1] + 2] + 3),
									((data).length - (data[1] + data[data[1] + 2] + 3))),
									StringDecoder2.class.getClassLoader()));
					break;
				default:
					target = lookup.findVirtual(owner, new String((data), (data[1] + 3), (data[data[1] + 2])),
							MethodType.fromMethodDescriptorString(new String((data),
									(data[1] + data[data[1] + 2] + 3),
									((data).length - (data[1] + data[data[1] + 2] + 3))),
									StringDecoder2.class.getClassLoader()));
					break;
				}
				// The adapted handle has exactly the site type, which site() then checks.
				handle = target.asType(type);
			} catch (Exception e) {
				continue;
			}
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}
	
	/*
	 * Resolves the charset through its dynamic call site, which is linked once.
	 */
	private static Charset charset() {
		// Slot 0 caches the Charset call site or its linking error; this array is independent of
		// ByteDecodeTask's.
		CallSiteLinker linked = CallSiteLinker.cells.get(0);
		if (linked == null)
			try {
				// Links on first use with charsetType, a no-argument site returning Charset.
				linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
						charsetType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(0, null, error);
			}
		try {
			// No arguments and a Charset cast match charsetType exactly as invokeExact requires.
			return (Charset) ((CallSite) (linked).get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	
	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches the handle to this class's static bootstrap method, or the LinkageError
		// from looking it up.
		CallSiteLinker linked = CallSiteLinker.cells.get(1);
		if (linked == null)
			try {
				linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(StringDecoder2.class, "",
						bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(1, null, error);
			}
		return (MethodHandle) linked.get();
	}
	
	private static MethodType bootstrapType() {
		Class[] parameters = new Class[4];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		parameters[3] = String.class;
		return MethodType.methodType(Object.class, parameters);
	}
	
	private static MethodType charsetType() {
		Class[] parameters = new Class[0];
		return MethodType.methodType(Charset.class, parameters);
	}
	
	private static final class CallSiteLinker {
		/**
		 * Two slots: 0 for the Charset site and 1 for the bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(2);
		final Object value;
		final LinkageError error;
		
		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		static CallSiteLinker keep(int cell, Object value, LinkageError error) {
			// Only the first published cell survives; racing callers all return that one.
			cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
			return cells.get(cell);
		}
		
		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}
		
		/**
		 * A non-CallSite result or a target type unequal to arguments[2] ends in
		 * BootstrapMethodError, as does any other non-Error failure; Errors pass unchanged.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				else if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				else
					return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		
		/**
		 * arguments[2] must be a Class; the bootstrap result is converted to it through an
		 * identity handle.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				else
					return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		
		/**
		 * Returns a LinkageError cause as is; otherwise picks the error matching the exception
		 * type, defaulting to IncompatibleClassChangeError, with the original cause attached.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			LinkageError error;
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError) thrown.getCause();
			else
				error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}
		
		/**
		 * Rethrows any Throwable without declaring it; the return type only lets callers write
		 * throw before the call.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}

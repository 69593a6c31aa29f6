/*
 * Wraps a named short constant and reports it as a boxed Short and as text. Each private helper,
 * such as boxShort, isEqual and the append methods, runs through a call site that the bootstrap
 * method builds by decoding a member reference and looking it up. The resulting site, or the
 * LinkageError raised while linking it, is cached in a fixed slot of CallSiteLink.cells, and later
 * calls reuse the stored entry. bootstrapHandle, cached in slot 1, must resolve before any other
 * slot can link. toString chains these helpers, whose declared types pass StringBuilder values
 * along, and getValue returns the same boxed result as getCode.
 */
package org.cynevio;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Wrapper class for <code>short</code> constant value
 */
public final class ShortValue extends NamedValue {
	/**
	 * The constant held by this value; getCode boxes it and toString passes it on widened to int.
	 */
	private final short code;

	public ShortValue(final String name, final short code) {
		super(name);
		this.code = code;
	}

	/**
	 * Boxes code through the call site cached in slot 0, so later calls reuse the target linked by
	 * the first one.
	 */
	public Short getCode() {
		return boxShort(code);
	}
	
	@Override
	public String toString() {
		final String name = getName();
		// The name part is built only when name is non-null and isEqual reports that it differs
		// from the compared string; otherwise it stays empty. The nested calls run innermost
		// first: appendPrefix on a fresh builder, then append with getName(), then appendFirst,
		// then toText.
		final String _name = name == null || isEqual(name, "") ? "" : toText(appendFirst(append(appendPrefix(new StringBuilder(), StringCipher.decryptString("")), getName()), StringCipher.decryptString(""))); 
		// Runs innermost first: appendHead on a fresh builder, appendTail with the name part,
		// appendSuffix, appendCode with the short code widened to int, and finally buildText
		// produces the String.
		return buildText(appendCode(appendSuffix(appendTail(appendHead(new StringBuilder(), StringCipher.decryptString("")), _name), StringCipher.decryptString("")), code));
	}

	@Override
	public Object getValue() {
		// Returns the boxed Short from getCode, so callers holding a NamedValue receive a Short.
		return getCode();
	}

	// Decodes the member reference packed in data with the given key and binds it to a constant call site.
	private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String data) {
		// Any failure in decoding, class loading or lookup, including a key shorter than eight
		// chars, becomes a BootstrapMethodError with no cause attached.
		try {
			int first = 0;
			int second = 0;
			int third = 0;
			int fourth = 0;
			int[] keys = new int[4];
			char[] keyChars = key.toCharArray();
			// Each key int packs two chars, the lower index in the low 16 bits: chars 0x0041 and
			// 0x0042 give 0x00420041.
			keys[0] = keyChars[0] | (keyChars[1] << 16);
			keys[1] = keyChars[2] | (keyChars[3] << 16);
			keys[2] = keyChars[4] | (keyChars[5] << 16);
			keys[3] = keyChars[6] | (keyChars[7] << 16);
			char[] chars = data.toCharArray();

			// The four accumulators are never reset between blocks, so each char's mask depends on
			// every block before it, and decoding must run from index 0 in order.
			for(int index = 0; index < chars.length; ++index) {
				if (index % 8 == 0) {
					int round = 0;

					// Rounds 0 through 47 stir all four accumulators, with round % 4 choosing the
					// key int, so keys[0] is used in rounds 0, 4, 8 and so on.
					while(round <= 47) {
						second += first + (first << 6 ^ first >> 8) + (keys[round % 4] + round);
						first += second + (second << 6 ^ second >> 8) + (keys[round % 4] + round);
						fourth += third + (third << 6 ^ third >> 8) + (keys[round % 4] + round);
						third += fourth + (fourth << 6 ^ fourth >> 8) + (keys[round % 4] + round);
						++round;
					}
				}

				// Since >> binds tighter than ^, slots 0 and 4 use bits 16 to 31 of first, and
				// slots 2 and 6 those of third. Slots 1 and 5 use the low 16 bits of second, and
				// slots 3 and 7 those of fourth; the char cast drops the rest.
				switch(index % 8) {
					case 0:
					case 4:
						chars[index] = (char)(chars[index] ^ first >> 16);
						break;
					case 1:
					case 5:
						chars[index] = (char)(chars[index] ^ second);
						break;
					case 2:
					case 6:
						chars[index] = (char)(chars[index] ^ third >> 16);
						break;
					case 3:
					case 7:
						chars[index] = (char)(chars[index] ^ fourth);
				}
			}

			// The decoded layout is a kind tag at 0, the class name length n at 1, the class name,
			// then at n + 2 the member name length m, the member name, and the method descriptor
			// filling the rest. With n = 5 and m = 3, the class name spans 2 to 6, m sits at 7,
			// the name spans 8 to 10 and the descriptor starts at 11.
			String className = new String(chars, 2, chars[1]);
			Class<?> owner = Class.forName(className);
			MethodHandle resolved;
			// One specific tag char selects a static lookup; any other tag looks up a virtual
			// method on the owner class.
			switch(chars[0]) {
				case '¸':
					resolved = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ShortValue.class.getClassLoader()));
					break;
				default:
					resolved = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ShortValue.class.getClassLoader()));
			}

			// asType adapts the found handle to the call site's type, so a descriptor that cannot
			// be converted fails here and is reported as BootstrapMethodError.
			MethodHandle target = resolved.asType(type);
			return new ConstantCallSite(target);
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}
	}

	private static Short boxShort(final short code) {
		// The slot is read without locking; keep returns whichever link was stored first, so
		// racing threads end up using the same site.
		CallSiteLink link = CallSiteLink.cells.get(0);
		if(link == null) {
			try {
				link = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", boxType(), ""), null);
			} catch (LinkageError e) {
				// A linkage failure is cached too, so every later call rethrows the same
				// LinkageError through link.get() instead of retrying.
				link = CallSiteLink.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the static types, short in and Short out, to match boxType
			// exactly; CallSiteLink.site has already checked that the target type equals it.
			return (Short) ((CallSite) link.get()).getTarget().invokeExact(code);
		} catch (Throwable t) {
			// pass rethrows any Throwable unchanged, checked ones included, so the target's own
			// exceptions reach the caller unwrapped.
			throw CallSiteLink.<RuntimeException>pass(t);
		}
	}

	/**
	 * Slot 1 holds the handle to this class's static bootstrap method; each call-site helper calls
	 * this first, so a cached failure here blocks all of them.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLink link = CallSiteLink.cells.get(1);
		if(link == null) {
			try {
				link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(ShortValue.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException err) {
				// Reflective lookup failures are converted to a matching LinkageError so they can
				// be cached like the others.
				link = CallSiteLink.keep(1, null, CallSiteLink.failure(err));
			} catch (LinkageError err) {
				link = CallSiteLink.keep(1, null, err);
			}
		}
		return (MethodHandle) link.get();
	}

	/**
	 * Matches the bootstrap signature: lookup, name, type and data in, with the call site returned
	 * as Object.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] _args = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
		return MethodType.methodType(Object.class, _args);
	}

	private static MethodType boxType() {
		Class<?>[] _args = new Class<?>[] { short.class };
		return MethodType.methodType(Short.class, _args);
	}

	private static boolean isEqual(final Object a, final Object b) {
		CallSiteLink link = CallSiteLink.cells.get(2);
		if(link == null) {
			try {
				link = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", equalType(), ""), null);
			} catch (LinkageError e) {
				link = CallSiteLink.keep(2, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) link.get()).getTarget().invokeExact(a, b);
		} catch (Throwable t) {
			throw CallSiteLink.<RuntimeException>pass(t);
		}
	}

	private static MethodType equalType() {
		Class<?>[] _args = new Class<?>[] { Object.class, Object.class };
		return MethodType.methodType(boolean.class, _args);
	}

	private static String toText(final Object name) {
		CallSiteLink link = CallSiteLink.cells.get(3);
		if(link == null) {
			try {
				link = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""), null);
			} catch (LinkageError e) {
				link = CallSiteLink.keep(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) link.get()).getTarget().invokeExact(name);
		} catch (Throwable t) {
			throw CallSiteLink.<RuntimeException>pass(t);
		}
	}

	private static MethodType textType() {
		Class<?>[] _args = new Class<?>[] { Object.class };
		return MethodType.methodType(String.class, _args);
	}

	private static StringBuilder appendFirst(final Object text, final Object name) {
		CallSiteLink link = CallSiteLink.cells.get(4);
		if(link == null) {
			try {
				link = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError e) {
				link = CallSiteLink.keep(4, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(text, name);
		} catch (Throwable t) {
			throw CallSiteLink.<RuntimeException>pass(t);
		}
	}

	private static StringBuilder append(final Object segments, final Object name) {
		CallSiteLink link = CallSiteLink.cells.get(5);
		if(link == null) {
			try {
				link = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError e) {
				link = CallSiteLink.keep(5, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(segments, name);
		} catch (Throwable t) {
			throw CallSiteLink.<RuntimeException>pass(t);
		}
	}

	private static StringBuilder appendPrefix(final Object data, final Object str) {
		CallSiteLink link = CallSiteLink.cells.get(6);
		if(link == null) {
			try {
				link = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError e) {
				link = CallSiteLink.keep(6, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(data, str);
		} catch (Throwable t) {
			throw CallSiteLink.<RuntimeException>pass(t);
		}
	}

	private static String buildText(final Object data) {
		CallSiteLink link = CallSiteLink.cells.get(7);
		if(link == null) {
			try {
				link = CallSiteLink.keep(7, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""), null);
			} catch (LinkageError e) {
				link = CallSiteLink.keep(7, null, e);
			}
		}
		try {
			return (String) ((CallSite) link.get()).getTarget().invokeExact(data);
		} catch (Throwable t) {
			throw CallSiteLink.<RuntimeException>pass(t);
		}
	}

	/**
	 * The code parameter is int, matching codeType, so the short field is widened before it
	 * reaches the site.
	 */
	private static StringBuilder appendCode(final Object header, final int code) {
		CallSiteLink link = CallSiteLink.cells.get(8);
		if(link == null) {
			try {
				link = CallSiteLink.keep(8, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", codeType(), ""), null);
			} catch (LinkageError e) {
				link = CallSiteLink.keep(8, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(header, code);
		} catch (Throwable t) {
			throw CallSiteLink.<RuntimeException>pass(t);
		}
	}

	private static MethodType codeType() {
		Class<?>[] _args = new Class<?>[] { Object.class, int.class };
		return MethodType.methodType(StringBuilder.class, _args);
	}

	private static StringBuilder appendSuffix(final Object name, final Object str) {
		CallSiteLink link = CallSiteLink.cells.get(9);
		if(link == null) {
			try {
				link = CallSiteLink.keep(9, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError e) {
				link = CallSiteLink.keep(9, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(name, str);
		} catch (Throwable t) {
			throw CallSiteLink.<RuntimeException>pass(t);
		}
	}

	private static StringBuilder appendTail(final Object sb, final Object str) {
		CallSiteLink link = CallSiteLink.cells.get(10);
		if(link == null) {
			try {
				link = CallSiteLink.keep(10, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError e) {
				link = CallSiteLink.keep(10, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(sb, str);
		} catch (Throwable t) {
			throw CallSiteLink.<RuntimeException>pass(t);
		}
	}

	private static StringBuilder appendHead(final Object sb, final Object text) {
		CallSiteLink link = CallSiteLink.cells.get(11);
		if(link == null) {
			try {
				link = CallSiteLink.keep(11, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError e) {
				link = CallSiteLink.keep(11, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(sb, text);
		} catch (Throwable t) {
			throw CallSiteLink.<RuntimeException>pass(t);
		}
	}

	/**
	 * Shared by the six two-argument append helpers, each of which still links its own site in its
	 * own slot.
	 */
	private static MethodType appendType() {
		Class<?>[] _args = new Class<?>[] { Object.class, Object.class };
		return MethodType.methodType(StringBuilder.class, _args);
	}

	/**
	 * Holds a lazily linked value or the LinkageError from linking it, one per slot in cells;
	 * slots 0 and 2 to 11 hold call sites, and slot 1 holds the bootstrap handle.
	 */
	private static final class CallSiteLink {
		static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<CallSiteLink>(12);
		final Object value;
		final LinkageError error;
		CallSiteLink(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * compareAndSet stores the new link only while the slot is empty; the result is read back
		 * from the slot, so a losing thread gets the winner's link and its own is dropped.
		 */
		static CallSiteLink keep(int slot, Object value, LinkageError error) {
			CallSiteLink link = new CallSiteLink(value, error);
			cells.compareAndSet(slot, null, link);
			return cells.get(slot);
		}
		/**
		 * Throws the cached error, if one is set, on every call; otherwise returns the value.
		 */
		Object get() {
			if(error != null) {
				throw error;
			}
			return value;
		}
		/**
		 * args reach the bootstrap handle as lookup, name, type and data, so args[2] is the
		 * expected MethodType. A result that is not a CallSite, or whose target type differs, is
		 * rejected. Errors pass through unchanged, and other throwables become a
		 * BootstrapMethodError with that cause.
		 */
		static Object site(MethodHandle handle, Object... args) {
			try {
				Object result = handle.invokeWithArguments(args);
				if(!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite call = (CallSite) result;
				if(!call.getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return call;
			} catch(Error e) {
				throw e;
			} catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(MethodHandle handle, Object... args) {
			try {
				// Requires a handle with at least two parameters, the first a Lookup; args[2] is
				// then taken as the Class the result must convert to.
				if(handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Class<?> target = (Class<?>) args[2];
				Object result = handle.invokeWithArguments(args);
				// Passing the result through an identity handle of the target class casts it, or
				// unboxes it for a primitive class, so a mismatch throws and is wrapped below.
				return MethodHandles.identity(target).invoke(result);
			} catch(Error e) {
				throw e;
			} catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * A cause that is already a LinkageError is returned as is. Otherwise the exception type
		 * picks the error, defaulting to IncompatibleClassChangeError; for example, a
		 * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
		 * exception.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if(e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError r = new IncompatibleClassChangeError(e.getMessage());
			if(e instanceof IllegalAccessException) {
				r = new IllegalAccessError(e.getMessage());
			}
			if(e instanceof NoSuchMethodException) {
				r = new NoSuchMethodError(e.getMessage());
			}
			if(e instanceof NoSuchFieldException) {
				r = new NoSuchFieldError(e.getMessage());
			}
			r.initCause(e.getCause() == null ? e : e.getCause());
			return r;
		}
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}

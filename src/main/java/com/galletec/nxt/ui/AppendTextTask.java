/*
 * Runs on demand to build a string from the stored text plus StringDecoder output, hand it with
 * the panel's text area to a linked two-argument call, run two one-argument calls on further text
 * areas, adjust the caret, and then pass a position taken from the document length. Each private
 * helper links one method handle on first use through bootstrap, which decodes its encoded
 * argument into an owner class, a method name and a descriptor. The linked call site, or the
 * linkage error, is stored in a shared 17-slot atomic array in CallSiteCache. Later calls reuse
 * that slot and never link again.
 */
package com.galletec.nxt.ui;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JTextArea;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;

/**
 * Each instance carries one piece of text for one panel, and run performs the whole sequence in a
 * single call.
 */
class AppendTextTask implements Runnable {
	final String text;
	final AboutPanel panel;

	/**
	 * Both values are stored as given, with no null check and no copy; any failure from a null
	 * shows up only when run reaches the linked calls.
	 */
	AppendTextTask(AboutPanel aboutPanel, String str) {
		this.panel = aboutPanel;
		this.text = str;
	}

	@Override
	public void run() {
		// The builder is filled innermost-first: the stored text goes in first, the decoded suffix
		// second, and the result is converted to a String before the two-argument call receives
		// it.
		appendText(textAreaOf(panel), stringOf(appendToBuilder(appendTextToBuilder(new StringBuilder(), text), StringDecoder.decode(""))));
		refreshTextArea(textAreaToRefresh(panel));
		updateTextArea(textAreaToUpdate(panel));
		// The cast requires the caret to be a DefaultCaret; any other Caret implementation makes
		// run fail here with ClassCastException, before the last call.
		applyCaretUpdate((DefaultCaret) caretOf(textAreaForCaret(panel)), 2);
		// The document length is read last, after all the earlier calls have finished, so it
		// reflects the state they leave behind.
		applyCaretPosition(textAreaForPosition(panel), documentOf(textAreaForDocument(panel)).getLength());
	}

	/**
	 * Used as a bootstrap with the shape given by bootstrapType; it returns a ConstantCallSite, so
	 * each linked target stays fixed for the life of the class.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType type, String encoded) {
		int state = 0;
		Exception failure = null;
		// Entering the try sets state to 2, so a caught exception only leaves the loop, and the
		// method ends with BootstrapMethodError; the loop body never runs a second time.
		while(state == 0) {
			MethodHandle handle;
			try {
				state = 2;
				int h0 = 0;
				int h1 = 0;
				int h2 = 0;
				int h3 = 0;
				// the first eight characters of the site name form the key
				int[] key = new int[4];
				char[] nameChars = siteName.toCharArray();
				// Each key word packs two consecutive name characters, with the higher-indexed one
				// in the top 16 bits; a name shorter than eight characters throws here, and that
				// lands in the catch.
				key[0] = nameChars[1] << 16 | nameChars[0];
				key[1] = nameChars[3] << 16 | nameChars[2];
				key[2] = nameChars[5] << 16 | nameChars[4];
				key[3] = nameChars[7] << 16 | nameChars[6];
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				// The four accumulators are not reset between blocks, so each block of eight
				// characters depends on every block before it as well as on the key.
				for(int i = 0; i < length; i++) {
					// 48 mixing rounds run before characters 0, 8, 16 and so on; for a
					// 20-character input that is three mixing passes, before indices 0, 8 and 16.
					if(i % 8 == 0) {
						for(int round = 0; round <= 47; round++) {
							h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
							h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
							h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
							h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
						}
					}
					// Positions 0 and 4 take the high half of h0, and positions 2 and 6 take the
					// high half of h2; positions 1, 5, 3 and 7 take the low 16 bits of h1 or h3,
					// because the char cast keeps only those bits.
					switch(i % 8) {
					case 0:
						chars[i] = (char) (h0 >> 16 ^ chars[i]);
						break;
					case 1:
						chars[i] = (char) (h1 ^ chars[i]);
						break;
					case 2:
						chars[i] = (char) (h2 >> 16 ^ chars[i]);
						break;
					case 3:
						chars[i] = (char) (h3 ^ chars[i]);
						break;
					case 4:
						chars[i] = (char) (h0 >> 16 ^ chars[i]);
						break;
					case 5:
						chars[i] = (char) (h1 ^ chars[i]);
						break;
					case 6:
						chars[i] = (char) (h2 >> 16 ^ chars[i]);
						break;
					case 7:
						chars[i] = (char) (h3 ^ chars[i]);
						break;
					default:
						break;
					}
				}
				// decoded layout: [kind][owner length][owner][name length][name][descriptor]
				Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle found;
				switch(chars[0]) {
				case '\u00b8': // invokestatic
					found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
							chars.length - (chars[1] + chars[chars[1] + 2] + 3)), AppendTextTask.class.getClassLoader()));
					break;
				default:
					// Any kind character other than the one above resolves an instance method, so
					// the receiver becomes the first parameter of the handle.
					found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
							chars.length - (chars[1] + chars[chars[1] + 2] + 3)), AppendTextTask.class.getClassLoader()));
					break;
				}
				// asType adapts the resolved handle to the call site's erased type, for example
				// (Object)JTextArea. It throws if the resolved handle cannot be converted to that
				// type.
				handle = found.asType(type);
			} catch (Exception exception) {
				failure = exception;
				continue;
			}
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Like every helper below, this reads its own fixed slot, links on first use, and then calls
	 * the target with invokeExact; the slot index must stay unique to this helper.
	 */
	private static void appendText(Object target, Object value) {
		CallSiteCache linked = CallSiteCache.cells.get(0);
		if(linked == null) {
			try {
				// If two threads link at once, each may run bootstrap, but keep stores only the
				// first result and both use it.
				linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(0, null, error);
			}
		}

		// invokeExact requires the call's static type to match appendType exactly; here that is
		// two Object arguments and no result. Changing an argument or adding a cast would make the
		// call throw WrongMethodTypeException.
		try {
			((CallSite)linked.get()).getTarget().invokeExact(target, value);
		} catch (Throwable thrown) {
			// Any throwable from the target, checked ones included, is rethrown unchanged instead
			// of being wrapped.
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Shared by all other slots; a failure to find the bootstrap method is cached in slot 1, so
	 * every later link attempt rethrows the same error.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache linked = CallSiteCache.cells.get(1);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AppendTextTask.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective exceptions are turned into the matching LinkageError so that the
				// cache and its get method only ever deal in errors.
				linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(1, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	/**
	 * This must match the parameters of bootstrap in order: lookup, site name, requested type,
	 * encoded string, with an Object result.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType appendType() {
		Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static JTextArea textAreaOf(Object owner) {
		CallSiteCache linked = CallSiteCache.cells.get(2);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textAreaType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(2, null, error);
			}
		}

		try {
			// The JTextArea cast is part of the exact call type and must agree with the return
			// type declared in textAreaType.
			return (JTextArea)((CallSite)linked.get()).getTarget().invokeExact(owner);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static MethodType textAreaType() {
		Class<?>[] parameters = new Class<?>[]{Object.class};
		return MethodType.methodType(JTextArea.class, parameters);
	}

	private static String stringOf(Object value) {
		CallSiteCache linked = CallSiteCache.cells.get(3);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(3, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static MethodType stringType() {
		Class<?>[] parameters = new Class<?>[]{Object.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Slots 4 and 5 use the same call type but link separately, so each keeps its own target.
	 */
	private static StringBuilder appendToBuilder(Object builder, Object value) {
		CallSiteCache linked = CallSiteCache.cells.get(4);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", builderAppendType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(4, null, error);
			}
		}

		try {
			return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder, value);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static MethodType builderAppendType() {
		Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static StringBuilder appendTextToBuilder(Object builder, Object value) {
		CallSiteCache linked = CallSiteCache.cells.get(5);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", builderAppendType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(5, null, error);
			}
		}

		try {
			return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder, value);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slots 6 and 8 share refreshType, a single Object argument with no result, but each resolves
	 * its own target.
	 */
	private static void refreshTextArea(Object textArea) {
		CallSiteCache linked = CallSiteCache.cells.get(6);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", refreshType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(6, null, error);
			}
		}

		try {
			((CallSite)linked.get()).getTarget().invokeExact(textArea);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static MethodType refreshType() {
		Class<?>[] parameters = new Class<?>[]{Object.class};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static JTextArea textAreaToRefresh(Object owner) {
		CallSiteCache linked = CallSiteCache.cells.get(7);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textAreaType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(7, null, error);
			}
		}

		try {
			return (JTextArea)((CallSite)linked.get()).getTarget().invokeExact(owner);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static void updateTextArea(Object textArea) {
		CallSiteCache linked = CallSiteCache.cells.get(8);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", refreshType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(8, null, error);
			}
		}

		try {
			((CallSite)linked.get()).getTarget().invokeExact(textArea);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static JTextArea textAreaToUpdate(Object owner) {
		CallSiteCache linked = CallSiteCache.cells.get(9);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textAreaType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(9, null, error);
			}
		}

		try {
			return (JTextArea)((CallSite)linked.get()).getTarget().invokeExact(owner);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slots 10 and 13 share intType; the int stays primitive in the exact call type, so passing a
	 * boxed Integer would not match.
	 */
	private static void applyCaretUpdate(Object caret, int policy) {
		CallSiteCache linked = CallSiteCache.cells.get(10);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(10, null, error);
			}
		}

		try {
			((CallSite)linked.get()).getTarget().invokeExact(caret, policy);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static MethodType intType() {
		Class<?>[] parameters = new Class<?>[]{Object.class, Integer.TYPE};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static Caret caretOf(Object textArea) {
		CallSiteCache linked = CallSiteCache.cells.get(11);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", caretType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(11, null, error);
			}
		}

		try {
			return (Caret)((CallSite)linked.get()).getTarget().invokeExact(textArea);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static MethodType caretType() {
		Class<?>[] parameters = new Class<?>[]{Object.class};
		return MethodType.methodType(Caret.class, parameters);
	}

	private static JTextArea textAreaForCaret(Object owner) {
		CallSiteCache linked = CallSiteCache.cells.get(12);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textAreaType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(12, null, error);
			}
		}

		try {
			return (JTextArea)((CallSite)linked.get()).getTarget().invokeExact(owner);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static void applyCaretPosition(Object textArea, int position) {
		CallSiteCache linked = CallSiteCache.cells.get(13);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(13, null, error);
			}
		}

		try {
			((CallSite)linked.get()).getTarget().invokeExact(textArea, position);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static JTextArea textAreaForPosition(Object owner) {
		CallSiteCache linked = CallSiteCache.cells.get(14);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textAreaType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(14, null, error);
			}
		}

		try {
			return (JTextArea)((CallSite)linked.get()).getTarget().invokeExact(owner);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * The Document cast must agree with documentType for invokeExact to succeed.
	 */
	private static Document documentOf(Object textArea) {
		CallSiteCache linked = CallSiteCache.cells.get(15);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", documentType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(15, null, error);
			}
		}

		try {
			return (Document)((CallSite)linked.get()).getTarget().invokeExact(textArea);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static MethodType documentType() {
		Class<?>[] parameters = new Class<?>[]{Object.class};
		return MethodType.methodType(Document.class, parameters);
	}

	private static JTextArea textAreaForDocument(Object owner) {
		CallSiteCache linked = CallSiteCache.cells.get(16);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textAreaType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(16, null, error);
			}
		}

		try {
			return (JTextArea)((CallSite)linked.get()).getTarget().invokeExact(owner);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Each slot stores either a linked value or the LinkageError raised while linking, so a failed
	 * slot fails the same way on every use.
	 */
	private static final class CallSiteCache {
		/**
		 * Seventeen slots, indices 0 to 16, with each index owned by exactly one helper in the
		 * outer class.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(17);
		final Object value;
		final LinkageError error;

		CallSiteCache(Object obj, LinkageError linkageError) {
			this.value = obj;
			this.error = linkageError;
		}

		static CallSiteCache keep(int cell, Object value, LinkageError error) {
			// The compare-and-set succeeds only while the slot is empty, and the re-read returns
			// the winning entry, so all threads see one value per slot.
			cells.compareAndSet(cell, null, new CallSiteCache(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored error is thrown again as the same object on each access rather than being
		 * rebuilt.
		 */
		Object get() {
			if(this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * The arguments follow bootstrapType order, so arguments[2] is the requested MethodType
		 * that the returned site's target type must equal.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			Object made;
			try {
				made = bootstrap.invokeWithArguments(arguments);
				if(!(made instanceof CallSite)) {
					throw new ClassCastException();
				}

				// A site whose target type differs from the requested type is rejected before it
				// can be cached, because later invokeExact calls would fail on it.
				if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}

			return made;
		}

		/**
		 * Accepts only bootstraps that take at least two parameters, with a Lookup first; the
		 * result is passed through an identity handle for the class in arguments[2], which
		 * converts it to that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					Object made = bootstrap.invokeWithArguments(arguments);
					return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. Otherwise the error defaults to
		 * IncompatibleClassChangeError, and a later matching type check overrides that with the
		 * more specific error.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if(thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
				if(thrown instanceof IllegalAccessException) {
					error = new IllegalAccessError(thrown.getMessage());
				}
				if(thrown instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(thrown.getMessage());
				}
				if(thrown instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(thrown.getMessage());
				}
				// The cause is the original exception's own cause when present, otherwise the
				// exception itself, so the stack trace still reaches the reflective failure.
				error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
				return error;
			}
		}

		/**
		 * The generic cast is erased, so any throwable, checked or not, escapes unchanged; the
		 * method never returns, and its return type only lets callers write throw pass(x).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T)thrown;
		}
	}
}

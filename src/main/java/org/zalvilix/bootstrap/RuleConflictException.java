/*
 * An exception that carries a rule set and a rule, with its message built by a chain of private
 * static helpers. Each helper links lazily to its own slot in a shared ten-slot cell array. It
 * calls the bootstrap method, which decodes a context string with a key taken from the call name,
 * finds a static or virtual method handle, and fixes it in a constant call site. Once a slot is
 * filled, later calls reuse it. A stored linkage error is rethrown on every later call through
 * that slot.
 */
package org.zalvilix.bootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class RuleConflictException extends BaseLinker {

	private RuleSet methodRef;

	private Rule descriptor;

	/**
	 * Creates a new instance with a given message.
	 */
	public RuleConflictException(String message) {
		super(message);
	}

	/**
	 * Creates a new instance for the given rule set and rule; the message is built from both.
	 */
	public RuleConflictException(RuleSet methodRef, Rule descriptor) {
		// Read innermost first: appendE starts the buffer, then appendD adds the rule's text,
		// appendC and appendB add more text, appendA adds the rule set's text, openBuffer adds
		// more, and stringOf turns the buffer into the message. The message comes from the
		// arguments alone, because the fields can only be set after this() returns.
		this(stringOf(openBuffer(appendA(appendB(appendC(appendD(appendE(new StringBuffer(), Text.decryptString("")), textOf(descriptor)), Text.decryptString("")), Text.decryptString("")), textOfOther(methodRef)), Text.decryptString(""))));
		this.methodRef = methodRef;
		this.descriptor = descriptor;
	}

	/**
	 * Returns the rule set.
	 */
	public RuleSet getMethodRef() {
		return methodRef;
	}

	/**
	 * Returns the rule.
	 */
	public Rule getDescriptor() {
		return descriptor;
	}

	/**
	 * Obfuscation bootstrap method target.
	 */
	private static Object bootstrap(MethodHandles.Lookup $scope, String $name, MethodType $type, String $ctx) {
		int counter = 0;
		Object pending = null;
		int state = 0;
		Exception failure = null;
		// The try sets state to 2 at once, so a caught exception's continue leaves the loop, and
		// any failure ends in a BootstrapMethodError.
		while (state == 0) {
			MethodHandle target;
			try {
				state = 2;
				int hashA = 0;
				int hashB = 0;
				int hashC = 0;
				int hashD = 0;
				int[] key = new int[4];
				char[] nameChars = $name.toCharArray();
				// The key packs the first eight name characters two per int, with the higher index
				// in the upper 16 bits; for example, 'a' (0x61) and 'b' (0x62) give key[0] =
				// 0x00620061.
				key[0] = nameChars[1] << 16 | nameChars[0];
				key[1] = nameChars[3] << 16 | nameChars[2];
				key[2] = nameChars[5] << 16 | nameChars[4];
				key[3] = nameChars[7] << 16 | nameChars[6];
				char[] data = $ctx.toCharArray();
				int length = data.length;
				// Each character of the context is decoded in place by XOR, so data holds plain
				// text once the loop ends.
				for (int index = 0; index < length;++ index) {
					// the key stream is refreshed every eight characters
					if (index % 8 == 0) {
						// Forty-eight rounds mix four accumulators with wrapping int arithmetic.
						// The accumulators are never reset, so each eight-character block's stream
						// depends on all earlier rounds.
						for (int round = 0; round <= 8 * 6-1;++ round) {
							hashB += hashA + (hashA << 6 ^ hashA >> 8) + (key[round % 4] + round);
							hashA += hashB + (hashB << 6 ^ hashB >> 8) + (key[round % 4] + round);
							hashD += hashC + (hashC << 6 ^ hashC >> 8) + (key[round % 4] + round);
							hashC += hashD + (hashD << 6 ^ hashD >> 8) + (key[round % 4] + round);
						}
					}
					// Slots 0 and 4 use the top half of hashA and slots 2 and 6 the top half of
					// hashC; slots 1, 5 and 3, 7 use the low 16 bits of hashB and hashD, which the
					// char cast keeps.
					switch (index % 8) {
						case 0:
							data[index] = (char) (hashA >> 16 ^ data[index]);
							break;
						case 1:
							data[index] = (char) (hashB ^ data[index]);
							break;
						case 2:
							data[index] = (char) (hashC >> 16 ^ data[index]);
							break;
						case 3:
							data[index] = (char) (hashD ^ data[index]);
							break;
						case 4:
							data[index] = (char) (hashA >> 16 ^ data[index]);
							break;
						case 5:
							data[index] = (char) (hashB ^ data[index]);
							break;
						case 6:
							data[index] = (char) (hashC >> 16 ^ data[index]);
							break;
						case 7:
							data[index] = (char) (hashD ^ data[index]);
							break;
						default:
							break;
					}
				}
				// The decoded text is laid out as a selector at 0 and a class-name length at 1,
				// with the name from index 2. Next comes the method-name length, then the name,
				// then the descriptor to the end. For example, if data[1] is 5, the class name is
				// chars 2 to 6, its length sits at 7 and the method name starts at 8.
				Class<?> owner = Class.forName(new String(data, 2, data[1]));
				// The value 184 selects findStatic, and any other value selects findVirtual.
				MethodHandle found = switch (data[0]) {
					case 184 -> $scope.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), RuleConflictException.class.getClassLoader()));
					default -> $scope.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), RuleConflictException.class.getClassLoader()));
				};
				// asType adapts the handle to the call site's type; a mismatch throws here and
				// takes the failure path.
				target = found.asType($type);
			} catch (Exception thrown) {
				failure = thrown;
				continue;
			}
			// A ConstantCallSite fixes the target, so each slot keeps one linked method for the
			// life of the class.
			return new ConstantCallSite(target);
		}
		Exception cause = failure;
		throw new BootstrapMethodError();
	}

	private static String stringOf(Object value) {
		// Slot 0 caches the call site; with no cell yet, this call links it.
		LinkageCell linked = LinkageCell.cells.get(0);
		if (linked == null) {
			try {
				// site checks that the target's type equals stringFromObjectType, which the
				// invokeExact below needs exactly.
				linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""), null);
			} catch (LinkageError error) {
				// The error is stored so that every later call rethrows it instead of linking
				// again.
				linked = LinkageCell.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			// pass rethrows the throwable as it is, checked or not, without wrapping.
			throw LinkageCell.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches the handle to this class's bootstrap method, which every linking helper
		// shares.
		LinkageCell linked = LinkageCell.cells.get(1);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(RuleConflictException.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// A reflective failure is stored as the matching LinkageError, so get() can throw
				// it unchecked.
				linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				linked = LinkageCell.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		// The parameters and return type must match the bootstrap method's signature, or
		// findStatic fails.
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
	}

	private static MethodType stringFromObjectType() {
		return MethodType.methodType(String.class, new Class<?>[] { Object.class });
	}

	private static StringBuffer openBuffer(Object buffer, Object part) {
		// Slot 2; openBuffer, appendA to appendE, and the two text helpers each own one slot from
		// 2 to 9, so ten slots fill the array.
		LinkageCell linked = LinkageCell.cells.get(2);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", bufferType(), ""), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(2, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, part);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static MethodType bufferType() {
		// This must equal the type behind the (StringBuffer) invokeExact casts, or site rejects
		// the call site.
		return MethodType.methodType(StringBuffer.class, new Class<?>[] { Object.class, Object.class });
	}

	private static StringBuffer appendA(Object buffer, Object part) {
		// Slot 3, linked the same way as slot 2 but to its own call site.
		LinkageCell linked = LinkageCell.cells.get(3);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", bufferType(), ""), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(3, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, part);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static StringBuffer appendB(Object buffer, Object part) {
		// Slot 4, linked with bufferType like the other buffer helpers.
		LinkageCell linked = LinkageCell.cells.get(4);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", bufferType(), ""), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(4, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, part);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static StringBuffer appendC(Object buffer, Object part) {
		// Slot 5, with its own cached cell.
		LinkageCell linked = LinkageCell.cells.get(5);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", bufferType(), ""), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(5, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, part);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static StringBuffer appendD(Object buffer, Object part) {
		// Slot 6, with its own cached cell.
		LinkageCell linked = LinkageCell.cells.get(6);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", bufferType(), ""), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(6, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, part);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static StringBuffer appendE(Object buffer, Object part) {
		// Slot 7, which the constructor calls first on the new buffer.
		LinkageCell linked = LinkageCell.cells.get(7);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", bufferType(), ""), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(7, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(buffer, part);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String textOf(Object value) {
		// Slot 8 turns the rule into text for the message.
		LinkageCell linked = LinkageCell.cells.get(8);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String textOfOther(Object value) {
		// Slot 9 turns the rule set into text for the message.
		LinkageCell linked = LinkageCell.cells.get(9);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Linkage cell.
	 */
	private static final class LinkageCell {

		/**
		 * Created cells.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(10);

		/**
		 * Call site result.
		 */
		final Object value;

		/**
		 * Linkage error.
		 */
		final LinkageError error;

		/**
		 * Creates a new instance.
		 */
		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Stores a record.
		 */
		static LinkageCell keep(int cell, Object value, LinkageError error) {
			// compareAndSet only fills an empty slot, and the read-back returns the first stored
			// cell. So threads racing to link share one result, and a losing thread's value is
			// dropped.
			cells.compareAndSet(cell, null, new LinkageCell(value, error));
			return cells.get(cell);
		}

		/**
		 * Returns the record.
		 */
		Object get() {
			// A cell holds either a value or an error; the error is thrown again on each call.
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap method and checks the produced call site's type.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				var r = bootstrap.invokeWithArguments(arguments);
				if ((r instanceof CallSite)) {
					// arguments[2] is the MethodType given by the caller, and the call site's
					// target must match it exactly.
					if (!((CallSite) r).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
					return r;
				}
				// Both this ClassCastException and the type-mismatch exception are wrapped in
				// BootstrapMethodError by the Throwable handler, while Errors pass through
				// unchanged.
				throw new ClassCastException();
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Invokes the bootstrap method and returns its result as a constant of the requested type.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Converts a reflective failure into the matching linkage error.
		 */
		static LinkageError failure(ReflectiveOperationException c) {
			// A LinkageError already present as the cause is returned as it is.
			if (c.getCause() instanceof LinkageError e) {
				return e;
			}
			// IncompatibleClassChangeError is the default; the checks below replace it for access,
			// missing-method and missing-field failures.
			LinkageError t = new IncompatibleClassChangeError(c.getMessage());
			if (c instanceof IllegalAccessException) {
				t = new IllegalAccessError(c.getMessage());
			}
			if (c instanceof NoSuchMethodException) {
				t = new NoSuchMethodError(c.getMessage());
			}
			if (c instanceof NoSuchFieldException) {
				t = new NoSuchFieldError(c.getMessage());
			}
			// The new error's cause is the underlying cause when there is one, and otherwise the
			// reflective exception itself.
			t.initCause(c.getCause() == null ? c : c.getCause());
			return t;
		}

		/**
		 * Rethrows.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// The unchecked cast lets any throwable leave without being declared, and the
			// RuntimeException return type lets callers write throw pass(...).
			throw (T) t;
		}
	}
}

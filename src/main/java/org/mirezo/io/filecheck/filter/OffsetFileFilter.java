/*
 * Accepts a file only when the bytes stored at a fixed offset equal a pattern given at
 * construction: accept seeks a RandomAccessFile to that offset, reads as many bytes as the pattern
 * holds and compares them. Constructors check the pattern and offset before storing them, and
 * toString builds a description from the superclass text plus both values. Most library operations
 * are reached through small static helpers. Each helper links a call site on first use through the
 * bootstrap method and caches the outcome, call site or linkage error, in its own slot of
 * CallSiteLinker.cells, so later calls reuse it.
 */
package org.mirezo.io.filecheck.filter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Checks that a file contains a given sequence of
 * bytes at a given offset.
 */
public class OffsetFileFilter extends FileFilterBase implements Serializable{

	/**
	 * Fixed value, so serialized filters stay readable as long as the serialized fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = -547733176983104172L;

	/**
	 * The bytes that must appear at offset; only the constructors assign it, and its length sets
	 * how many bytes accept reads.
	 */
	private final byte[] pattern;
	/**
	 * Position from the start of the file where the pattern must begin; both checking constructors
	 * reject negatives, so it is zero or more.
	 */
	private final long offset;
	
	/**
	 * Creates a new <code>OffsetFileFilter</code> that searched for the given pattern.
	 * @param pattern The pattern to find.
	 */
	public OffsetFileFilter(byte[] pattern) {
		// Delegates with offset 0, so the pattern must be at the very start of the file.
		this(pattern, 0L);
	}
	
	/**
	 * Creates a new <code>OffsetFileFilter</code> that searched for the given pattern.
	 * @param pattern The pattern (string) to find.
	 */
	public OffsetFileFilter(String pattern) {
		// Delegates with offset 0, so the pattern must be at the very start of the file.
		this(pattern, 0L);
	}
	
	/**
	 * Creates a new <code>OffsetFileFilter</code> that searched for the given pattern
	 * at the given offset.
	 * @param pattern The pattern (string) to find
	 * @param offset The offset where the pattern is to occur.
	 */
	public OffsetFileFilter(String pattern, long offset) {
		// The checks run in this order (null, zero length, negative offset), and each throws
		// IllegalArgumentException before any field is set.
		if (pattern == null) {
			throw new IllegalArgumentException(Messages2.getString(""));
		}
		// lengthOf returns an int through a linked call site; a result of zero is rejected.
		if (lengthOf(pattern) == 0) {
			throw new IllegalArgumentException(Messages2.getString(""));
		}
		if (offset < 0) {
			throw new IllegalArgumentException(Messages2.getString(""));
		}
		// The stored array comes from toBytes, so accept compares the length of that array, which
		// need not equal the string's char count.
		this.pattern = toBytes(pattern);
		this.offset = offset;
	}
	
	/**
	 * Creates a new <code>OffsetFileFilter</code> that searched for the given pattern
	 * at the given offset.
	 * @param pattern The pattern to find
	 * @param offset The offset where the pattern is to occur.
	 */
	public OffsetFileFilter(byte[] pattern, long offset) {
		// Same three checks as the String constructor, but the messages come from
		// Messages2.decode.
		if (pattern == null) {
			throw new IllegalArgumentException(Messages2.decode(""));
		}
		if (pattern.length == 0) {
			throw new IllegalArgumentException(Messages2.decode(""));
		}
		if (offset < 0) {
			throw new IllegalArgumentException(Messages2.decode(""));
		}
		// A new array of equal length is allocated and filled by copyBytes from index 0 for
		// pattern.length elements, so the filter keeps its own array, not the caller's.
		this.pattern = new byte[pattern.length];
		copyBytes(pattern, 0, this.pattern, 0, pattern.length);
		this.offset = offset;
	}
	
	@Override
	public boolean accept(File file) {
		// Short-circuit order means isFile and canRead never see null; any failed check returns
		// false before a file is opened.
		if (file == null || !isFile(file) || !canRead(file)) {
			return false;
		}
		// Starts as null so the error paths can pass it to the close helpers even when opening the
		// file threw.
		RandomAccessFile raf = null;
		// A break out of this labelled block skips the success close and lands on the short-read
		// path below.
		check: {
			boolean matched;
			try {
				// Buffer sized to the pattern; for a 4-byte pattern at offset 8, bytes 8 to 11 are
				// read into it.
				final byte[] demo = new byte[pattern.length];
				raf = new RandomAccessFile(file, Messages2.getString(""));
				seekTo(raf, offset);
				// Any read count other than the full pattern length counts as no match and leaves
				// the block.
				if (read(raf, demo) != pattern.length) {
					break check;
				}
				// Compares the whole buffer against the pattern; the result is returned only after
				// raf has been closed below.
				matched = matches(pattern, demo);
			} catch (final IOException e) {
				closeQuietly(raf);
				return false;
			} catch (final Throwable e) {
				closeQuietlyOnError(raf);
				throw e;
			}
			// Reached only when the try block finished normally, so matched is always assigned
			// here.
			closeAfterSuccess(raf);
			return matched;
		}
		// fewer bytes than the pattern could be read
		closeAfterFallthrough(raf);
		return false;
	}
	
	@Override
	public String toString() {
		// Appends, in order, a label, the pattern, an offset label, the offset and a closing text;
		// the builders returned by the helpers are ignored and this reference is reused.
		StringBuilder builder = new StringBuilder(super.toString());
		appendString(builder,Messages2.getString(""));
		// new String(byte[]) decodes with the platform default charset, so non-text patterns may
		// print differently from their raw bytes.
		appendPattern(builder,new String(pattern));
		appendOffsetLabel(builder,Messages2.getString(""));
		appendOffset(builder,offset);
		appendEnd(builder,Messages2.getString(""));
		return builderToString(builder);
	}

	// --- InvokeDynamic support ---

	// Decodes the target description of a call site and links it.
	private static Object bootstrap(MethodHandles.Lookup lookup, String keyText, MethodType type, String encoded) {
		MethodHandle handle;
		try {
			int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
			int[] key = new int[4];
			char[] keyChars = keyText.toCharArray();
			key[0] = (keyChars[1] << 16 | keyChars[0]);
			key[1] = (keyChars[3] << 16 | keyChars[2]);
			key[2] = (keyChars[5] << 16 | keyChars[4]);
			key[3] = (keyChars[7] << 16 | keyChars[6]);
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			for (int j = 0; j < length; j++) {
				if ((j % 8) == 0) {
					for (int k = 0; k <= 47; k++) {
						h1 += h0 + ((h0 << 6) ^ (h0 >> 8)) + (key[k % 4] + k);
						h0 += h1 + ((h1 << 6) ^ (h1 >> 8)) + (key[k % 4] + k);
						h3 += h2 + ((h2 << 6) ^ (h2 >> 8)) + (key[k % 4] + k);
						h2 += h3 + ((h3 << 6) ^ (h3 >> 8)) + (key[k % 4] + k);
					}
				}
				switch (j % 8) {
					case 0: chars[j] = (char) ((h0 >> 16) ^ chars[j]); break;
					case 1: chars[j] = (char) (h1 ^ chars[j]); break;
					case 2: chars[j] = (char) ((h2 >> 16) ^ chars[j]); break;
					case 3: chars[j] = (char) (h3 ^ chars[j]); break;
					case 4: chars[j] = (char) ((h0 >> 16) ^ chars[j]); break;
					case 5: chars[j] = (char) (h1 ^ chars[j]); break;
					case 6: chars[j] = (char) ((h2 >> 16) ^ chars[j]); break;
					case 7: chars[j] = (char) (h3 ^ chars[j]); break;
					default: break;
				}
			}
			// Decoded layout: chars[0] is a kind, chars[1] is the owner name length n, the owner
			// name starts at 2, chars[n+2] is the method name length m, and the descriptor fills
			// the rest. With n=5 and m=3, the name length is at 7, the name at 8 to 10, the
			// descriptor from 11.
			Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
			MethodHandle target;
			// A kind of 184 resolves a static method; any other kind resolves a virtual one on
			// owner. The descriptor's types load through this class's loader.
			switch (chars[0]) {
				default: target = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), OffsetFileFilter.class.getClassLoader())); break;
				case 184: target = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), OffsetFileFilter.class.getClassLoader())); break;
			}
			// Adapts the target to the requested call site type; this or any earlier exception
			// becomes a BootstrapMethodError with no cause.
			handle = target.asType(type);
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}
		// A ConstantCallSite keeps this target for good, so each slot links at most once.
		return new ConstantCallSite(handle);
	}

	/**
	 * Slot 0 helper, the pattern the other helpers repeat with their own slot. The first caller
	 * links a site and stores it with keep; if threads race, all use whichever value was stored
	 * first. A LinkageError is stored too, so every later call rethrows it instead of retrying.
	 */
	private static int lengthOf(Object arg0) {
		CallSiteLinker linked = CallSiteLinker.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intReturnType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the target type to be (Object)int exactly; site has already
			// checked that against intReturnType.
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable t) {
			// pass rethrows the throwable unchanged, even a checked one; the throw keyword here
			// only satisfies the compiler.
			throw CallSiteLinker.pass(t);
		}
	}
	/**
	 * Caches the handle for bootstrap in slot 1; reflective failures are turned into a
	 * LinkageError by failure so they can be cached like the others.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinker linked = CallSiteLinker.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(OffsetFileFilter.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	/**
	 * Must match bootstrap's parameters (Lookup, String, MethodType, String) and Object return, or
	 * findStatic cannot resolve it.
	 */
	private static MethodType bootstrapType() { return MethodType.methodType (Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class); }
	private static MethodType intReturnType() { return MethodType.methodType(int.class, Object.class); }
	/**
	 * Slot 2 helper; its site must have type (Object)byte[].
	 */
	private static byte[] toBytes(Object arg0) {
		CallSiteLinker linked = CallSiteLinker.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesReturnType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(2, null, error);
			}
		}
		try {
			return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	private static MethodType bytesReturnType() { return MethodType.methodType(byte[].class, Object.class); }
	/**
	 * Slot 3 helper with no result; arguments are passed through in the order the target expects.
	 */
	private static void copyBytes(Object arg0, int arg1, Object arg2, int arg3, int arg4) {
		CallSiteLinker linked = CallSiteLinker.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", copyType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(3, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	private static MethodType copyType() { return MethodType.methodType (void.class, Object.class, int.class, Object.class, int.class, int.class); }
	/**
	 * Slots 4 and 5 share the (Object)boolean type but keep separate slots, so each links its own
	 * site.
	 */
	private static boolean isFile(Object arg0) {
		CallSiteLinker linked = CallSiteLinker.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFileType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(4, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	private static MethodType booleanFileType() { return MethodType.methodType(boolean.class, Object.class); }
	private static boolean canRead(Object arg0) {
		CallSiteLinker linked = CallSiteLinker.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFileType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(5, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	/**
	 * Slot 6 helper; the long argument stays primitive so invokeExact matches (Object,long)void.
	 */
	private static void seekTo(Object arg0, long arg1) {
		CallSiteLinker linked = CallSiteLinker.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", longParamType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(6, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	private static MethodType longParamType() { return MethodType.methodType(void.class, Object.class, long.class); }
	/**
	 * Slot 7 helper; returns the int count that accept compares with the pattern length.
	 */
	private static int read(Object arg0, byte[] arg1) {
		CallSiteLinker linked = CallSiteLinker.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intBytesType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(7, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	private static MethodType intBytesType() { return MethodType.methodType(int.class, Object.class, byte[].class); }
	/**
	 * Slot 8 helper typed on byte arrays rather than Object, matching boolBytesType exactly.
	 */
	private static boolean matches(byte[] arg0, byte[] arg1) {
		CallSiteLinker linked = CallSiteLinker.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boolBytesType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(8, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	private static MethodType boolBytesType() { return MethodType.methodType(boolean.class, byte[].class, byte[].class); }
	/**
	 * Slots 9 to 12 share the (Object)void type; each close path in accept has its own slot and
	 * site.
	 */
	private static void closeQuietly(Object arg0) {
		CallSiteLinker linked = CallSiteLinker.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(9, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	private static MethodType voidObjectType() { return MethodType.methodType(void.class, Object.class); }
	private static void closeQuietlyOnError(Object arg0) {
		CallSiteLinker linked = CallSiteLinker.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(10, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	private static void closeAfterSuccess(Object arg0) {
		CallSiteLinker linked = CallSiteLinker.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(11, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	private static void closeAfterFallthrough(Object arg0) {
		CallSiteLinker linked = CallSiteLinker.cells.get(12);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(12, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	/**
	 * Slots 13 to 17 serve toString; all but slot 16 use (Object,Object)StringBuilder, while slot
	 * 16 takes the offset as a primitive long.
	 */
	private static StringBuilder appendString(Object arg0, Object arg1) {
		CallSiteLinker linked = CallSiteLinker.cells.get(13);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderObjectsType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(13, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	private static MethodType stringBuilderObjectsType() { return MethodType.methodType(StringBuilder.class, Object.class, Object.class); }
	private static StringBuilder appendPattern(Object arg0, Object arg1) {
		CallSiteLinker linked = CallSiteLinker.cells.get(14);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderObjectsType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(14, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	private static StringBuilder appendOffsetLabel(Object arg0, Object arg1) {
		CallSiteLinker linked = CallSiteLinker.cells.get(15);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderObjectsType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(15, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	private static StringBuilder appendOffset(Object arg0, long arg1) {
		CallSiteLinker linked = CallSiteLinker.cells.get(16);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderLongType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(16, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	private static MethodType stringBuilderLongType() { return MethodType.methodType(StringBuilder.class, Object.class, long.class); }
	private static StringBuilder appendEnd(Object arg0, Object arg1) {
		CallSiteLinker linked = CallSiteLinker.cells.get(17);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderObjectsType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(17, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	/**
	 * Slot 18, the last index in the 19-slot array.
	 */
	private static String builderToString(Object arg0) {
		CallSiteLinker linked = CallSiteLinker.cells.get(18);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(18, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}
	private static MethodType stringType() { return MethodType.methodType(String.class, Object.class); }
	/**
	 * Immutable cell holding either a linked value or the LinkageError raised while linking it.
	 */
	private static final class CallSiteLinker {

    /**
     * One slot per helper, indices 0 to 18; an empty slot means linking has not happened yet.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(19);
    final Object v;
    final LinkageError e;

    CallSiteLinker(Object v, LinkageError e) {
      this.v = v; this.e = e;
    }

    /**
     * Stores only into an empty slot and then returns what the slot holds, so a losing thread's
     * cell is discarded.
     */
    static CallSiteLinker keep(int x, Object v, LinkageError e) {
      cells.compareAndSet(x, null, new CallSiteLinker(v, e));
      return cells.get(x);
    }

    /**
     * A stored error wins over the value and is thrown on each call.
     */
    Object get() {
      if (e != null) {
        throw e;
      }
      return v;
    }

    /**
     * Calls the bootstrap handle with (lookup, name, type, extra), rejects results that are not
     * CallSites or whose target type differs from args[2], passes Errors through and wraps
     * anything else in BootstrapMethodError.
     */
    static Object site(MethodHandle b, Object... args) {
      try {
        Object c = b.invokeWithArguments(args);
        if (!(c instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) c).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return c;
      } catch (Error e) {
        throw e;
      } catch (Throwable th) {
        throw new BootstrapMethodError(th);
      }
    }

    /**
     * Requires a handle taking a Lookup first and at least two parameters, invokes it, and
     * converts the result through identity on the class in args[2].
     */
    static Object constant(MethodHandle b, Object... args) {
      try {
        if (b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(b.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable th) {
        throw new BootstrapMethodError(th);
      }
    }

    /**
     * Maps reflective failures to the matching linkage error: access to IllegalAccessError,
     * missing method or field to NoSuchMethodError or NoSuchFieldError, others to
     * IncompatibleClassChangeError; an existing LinkageError cause is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException x) {
      if (x.getCause() instanceof LinkageError) {
        return (LinkageError) x.getCause();
      }
      LinkageError e = new IncompatibleClassChangeError(x.getMessage());
      if (x instanceof IllegalAccessException) {
        e = new IllegalAccessError(x.getMessage());
      }
      if (x instanceof NoSuchMethodException) {
        e = new NoSuchMethodError(x.getMessage());
      }
      if (x instanceof NoSuchFieldException) {
        e = new NoSuchFieldError(x.getMessage());
      }
      e.initCause(x.getCause() == null ? x : x.getCause());
      return e;
    }

    /**
     * The unchecked cast to X erases to Throwable, so x is thrown as is without a checked
     * declaration; it never returns, and the return type lets callers write throw pass(t).
     */
    static <X extends Throwable> RuntimeException pass(Throwable x) throws X { throw (X) x; }

  }
}

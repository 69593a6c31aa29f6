/*
 * Examines one position of a character sequence: when a backslash is followed by one to three
 * octal digits, the digits go into a buffer, its text is passed with radix 8 to parseOctal, the
 * result goes to write, and the count of characters consumed is returned. Each buffer, text, parse
 * and write step runs through a helper that links a call site on first use through the bootstrap
 * method and keeps it in its own slot of the shared LinkageCache.cells array. A linkage failure is
 * stored in that slot as well, so later calls rethrow it instead of linking again.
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

public class OctalUnescaper extends CharSequenceTranslator {
   @Override
   public int translateAt(CharSequence sequence, int index, Writer writer) {
   
      // Counts the characters after index, e.g. length 4 and index 0 give 3; each later digit test
      // first checks this count so charAt never reads past the end.
      final int remaining = sequence.length() - index - 1;
      final StringBuilder buffer = new StringBuilder();
      
      // Anything but a backslash followed by a digit 0 to 7 leaves the writer untouched and falls
      // through to return 0.
      if (sequence.charAt(index) == '\\' && remaining > 0 && isOctalDigit(sequence.charAt(index + 1))) {
    	  
         final int nextIdx = index + 1;
         final int nextNextIdx = index + 2;
         final int nextNextNextIdx = index + 3;
    	  
         // The first digit is always passed on; the second and third only when their tests below
         // hold.
         appendChar(buffer, sequence.charAt(nextIdx));
    		 
         if (remaining > 1 && isOctalDigit(sequence.charAt(nextNextIdx))) {
            appendChar2(buffer, sequence.charAt(nextNextIdx));
    			
            // A third digit is taken only when the first is 0 to 3; for "\12x" at index 0,
            // remaining is 3 and '1' qualifies, but 'x' is not octal, so two digits are used.
            if (remaining > 2 && isZeroToThree(sequence.charAt(nextIdx)) && isOctalDigit(sequence.charAt(nextNextNextIdx))) {
               appendChar3(buffer, sequence.charAt(nextNextNextIdx));
            }
         }
    		
         // The buffer's text is parsed with radix 8 and the resulting int goes to the writer.
         write(writer, parseOctal(toText(buffer), 8));
    		
         // One for the backslash plus the buffer length, e.g. three digits give 4.
         return 1 + length(buffer);
      }
      // Zero tells the caller nothing at this index was translated.
      return 0;
   }
    
   private boolean isOctalDigit(char ch) {
      return ch >= '0' && ch <= '7';
   }
    
   private boolean isZeroToThree(char ch) {
      return ch >= '0' && ch <= '3';
   }

// Links an invokedynamic call site: the info string is decoded with a key taken from the
// site name and yields the owner class, the method name and its descriptor.
private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String info) {
	// The loop body either returns a call site or throws, so it runs at most once; trap only
	// records the exception before it is replaced by a BootstrapMethodError that carries no cause.
	for (Exception[] trap = new Exception[1];;) {
		Object site;
		try {
			int a = 0;
			int b = 0;
			int c = 0;
			int d = 0;

			// Each key word packs two name characters, the odd-indexed one in the high 16 bits; a
			// name shorter than eight characters makes this indexing throw, which ends in the
			// BootstrapMethodError below.
			final int[] key = new int[4];
			final char[] seed = name.toCharArray();
			key[0] = (seed[1] << 16) | (seed[0]);
			key[1] = (seed[3] << 16) | (seed[2]);
			key[2] = (seed[5] << 16) | (seed[4]);
			key[3] = (seed[7] << 16) | (seed[6]);

			final char[] buffer = info.toCharArray();
			// Characters are handled in blocks of eight; the four accumulators are never reset, so
			// each block's mask depends on every block before it.
			for (int i = 0; i < buffer.length; ++i) {
				if (i % 8 == 0) {
					// Before each block, 48 rounds stir the accumulators with the key words in
					// turn, key[j % 4] plus the round number.
					for (int j = 0; j <= 47; j++) {
						b += a + ((a << 6 ^ a >> 8) + (key[j % 4] + j));
						a += b + ((b << 6 ^ b >> 8) + (key[j % 4] + j));
						d += c + ((c << 6 ^ c >> 8) + (key[j % 4] + j));
						c += d + ((d << 6 ^ d >> 8) + (key[j % 4] + j));
					}
				}
				// Positions 0 to 3 of a block and 4 to 7 use the same pattern: the high half of a,
				// the low half of b, the high half of c, the low half of d, XORed into the
				// character.
				switch (i % 8) {
				case 0:
					buffer[i] ^= (char) (a >> 16);
					break;
				case 1:
					buffer[i] ^= (char) b;
					break;
				case 2:
					buffer[i] ^= (char) (c >> 16);
					break;
				case 3:
					buffer[i] ^= (char) d;
					break;
				case 4:
					buffer[i] ^= (char) (a >> 16);
					break;
				case 5:
					buffer[i] ^= (char) b;
					break;
				case 6:
					buffer[i] ^= (char) (c >> 16);
					break;
				case 7:
					buffer[i] ^= (char) d;
					break;
				}
			}
			// Decoded layout: char 0 picks the lookup kind, char 1 is the owner name length L, the
			// owner name follows from index 2.
			final Class<?> owner = Class.forName(new String(buffer, 2, buffer[1]));
			// The value 184 selects a static method lookup; any other value selects a virtual one.
			switch (buffer[0]) {
			case 184: {
				// With L at char 1, the method name length M sits at L+2, the name starts at L+3
				// and the descriptor runs from L+M+3 to the end, e.g. L=5, M=3 puts the name at 8
				// to 10 and the descriptor from 11.
				MethodHandle mh = caller.findStatic(owner, new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(buffer,
								buffer[1] + buffer[buffer[1] + 2] + 3,
								buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)), OctalUnescaper.class.getClassLoader()));
				// asType adapts the found handle to the call-site type; an inconvertible type
				// throws and is caught below.
				mh = mh.asType(type);
				site = new ConstantCallSite(mh);
				break;
			}
			default: {
				MethodHandle mh = caller.findVirtual(owner, new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(buffer,
								buffer[1] + buffer[buffer[1] + 2] + 3,
								buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)), OctalUnescaper.class.getClassLoader()));
				mh = mh.asType(type);
				site = new ConstantCallSite(mh);
				break;
			}
			}
			return site;
		} catch (Exception e) {
			trap[0] = e;
		}
		throw new BootstrapMethodError();
	}
}
    
/**
 * Slot 0 of cells belongs to this helper; the first call builds the call site, and every call
 * invokes its target with an Object and a char, returning a StringBuilder.
 */
private static java.lang.StringBuilder appendChar(java.lang.Object arg0, char arg1) {
    final AtomicReferenceArray<LinkageCache> array = LinkageCache.cells;
    LinkageCache cache = array.get(0);
    if (cache == null) {
        try {
        	java.lang.Object site = LinkageCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendType(), "");
            // keep stores with compareAndSet, so if two threads link at once the first stored
            // entry wins and both use it.
            cache = LinkageCache.keep(0, site, null);
        } catch (LinkageError e) {
            // The LinkageError is cached, so every later call throws the same error from
            // cache.get().
            cache = LinkageCache.keep(0, null, e);
        }
    }
    try {
        // invokeExact needs the casts to match appendType exactly; dropping a cast changes the
        // call's type and makes the invocation fail with WrongMethodTypeException.
        return (java.lang.StringBuilder)(((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((java.lang.Object)arg0, (char)arg1));
    } catch (Throwable t) {
        // Any throwable from the target, checked or not, passes through unchanged.
        throw LinkageCache.rethrow(t);
    }
}

/**
 * Slot 1 caches the handle of the static bootstrap method, shared by all other slots; a reflective
 * failure is turned into a LinkageError by toError and cached.
 */
private static MethodHandle bootstrapHandle() {
    LinkageCache cache = LinkageCache.cells.get(1);
    if (cache == null) {
        try {
            final MethodHandle mh = MethodHandles.lookup().findStatic(OctalUnescaper.class, "", bootstrapType());
            cache = LinkageCache.keep(1, mh, null);
        }
        catch (ReflectiveOperationException e) {
            final LinkageError error = LinkageCache.toError(e);
            cache = LinkageCache.keep(1, null, error);
        }
        catch (LinkageError e2) {
            cache = LinkageCache.keep(1, null, e2);
        }
    }
    return (MethodHandle)cache.get();
}

private static MethodType bootstrapType() {
    // Matches bootstrap's signature: Lookup, name, type and info string, returning Object.
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, new Class[] { String.class, MethodType.class, String.class });
}

private static MethodType appendType() {
    return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Character.TYPE });
}

/**
 * Same linking and call pattern as appendChar, using slot 2.
 */
private static java.lang.StringBuilder appendChar2(java.lang.Object arg0, char arg1) {
    final AtomicReferenceArray<LinkageCache> array = LinkageCache.cells;
    LinkageCache cache = array.get(2);
    if (cache == null) {
        try {
        	java.lang.Object site = LinkageCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendType(), "");
            cache = LinkageCache.keep(2, site, null);
        } catch (LinkageError e) {
            cache = LinkageCache.keep(2, null, e);
        }
    }
    try {
        return (java.lang.StringBuilder)(((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((java.lang.Object)arg0, (char)arg1));
    } catch (Throwable t) {
        throw LinkageCache.rethrow(t);
    }
}

/**
 * Same pattern, using slot 3.
 */
private static java.lang.StringBuilder appendChar3(java.lang.Object arg0, char arg1) {
    final AtomicReferenceArray<LinkageCache> array = LinkageCache.cells;
    LinkageCache cache = array.get(3);
    if (cache == null) {
        try {
        	java.lang.Object site = LinkageCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendType(), "");
            cache = LinkageCache.keep(3, site, null);
        } catch (LinkageError e) {
            cache = LinkageCache.keep(3, null, e);
        }
    }
    try {
        return (java.lang.StringBuilder)(((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((java.lang.Object)arg0, (char)arg1));
    } catch (Throwable t) {
        throw LinkageCache.rethrow(t);
    }
}
    
/**
 * Slot 4; the target takes an Object and an int and returns nothing, so no result cast is needed.
 */
private static void write(java.lang.Object arg0, int arg1) {
    final AtomicReferenceArray<LinkageCache> array = LinkageCache.cells;
    LinkageCache cache = array.get(4);
    if (cache == null) {
        try {
        	java.lang.Object site = LinkageCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", writeType(), "");
            cache = LinkageCache.keep(4, site, null);
        } catch (LinkageError e) {
            cache = LinkageCache.keep(4, null, e);
        }
    }
    try {
    	((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((java.lang.Object)arg0, (int)arg1);
    } catch (Throwable t) {
        throw LinkageCache.rethrow(t);
    }
}

private static MethodType writeType() {
    return MethodType.methodType(java.lang.Void.TYPE, new Class[] { Object.class, Integer.TYPE });
}

/**
 * Slot 5; the target takes an Object and an int and its int result is returned.
 */
private static int parseOctal(java.lang.Object arg0, int arg1) {
    final AtomicReferenceArray<LinkageCache> array = LinkageCache.cells;
    LinkageCache cache = array.get(5);
    if (cache == null) {
        try {
        	java.lang.Object site = LinkageCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", parseType(), "");
            cache = LinkageCache.keep(5, site, null);
        } catch (LinkageError e) {
            cache = LinkageCache.keep(5, null, e);
        }
    }
    try {
        return (int)(((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((java.lang.Object)arg0, (int)arg1));
    } catch (Throwable t) {
        throw LinkageCache.rethrow(t);
    }
}

private static MethodType parseType() {
    return MethodType.methodType(Integer.TYPE, new Class[] { Object.class, Integer.TYPE });
}

/**
 * Slot 6; one Object in, a String out.
 */
private static java.lang.String toText(java.lang.Object arg0) {
    final AtomicReferenceArray<LinkageCache> array = LinkageCache.cells;
    LinkageCache cache = array.get(6);
    if (cache == null) {
        try {
        	java.lang.Object site = LinkageCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", toTextType(), "");
            cache = LinkageCache.keep(6, site, null);
        } catch (LinkageError e) {
            cache = LinkageCache.keep(6, null, e);
        }
    }
    try {
        return (java.lang.String)(((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((java.lang.Object)arg0));
    } catch (Throwable t) {
        throw LinkageCache.rethrow(t);
    }
}

private static MethodType toTextType() {
    return MethodType.methodType(String.class, new Class[] { Object.class });
}
    
/**
 * Slot 7; one Object in, an int out.
 */
private static int length(java.lang.Object arg0) {
    final AtomicReferenceArray<LinkageCache> array = LinkageCache.cells;
    LinkageCache cache = array.get(7);
    if (cache == null) {
        try {
        	java.lang.Object site = LinkageCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", lengthType(), "");
            cache = LinkageCache.keep(7, site, null);
        } catch (LinkageError e) {
            cache = LinkageCache.keep(7, null, e);
        }
    }
    try {
        return (int)(((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((java.lang.Object)arg0));
    } catch (Throwable t) {
        throw LinkageCache.rethrow(t);
    }
}

private static MethodType lengthType() {
    return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
}

// Holds, per call slot, either the linked value or the linkage error that occurred.
private static final class LinkageCache
{
    /**
     * Exactly one of value and error is expected to be used: get returns value only when error is
     * null.
     */
    final Object value;
    final LinkageError error;
    /**
     * One entry per helper, indices 0 to 7; an empty slot means that helper has not linked yet.
     */
    static final AtomicReferenceArray<LinkageCache> cells;
    
    LinkageCache(final Object value, final LinkageError error) {
        this.value = value;
        this.error = error;
    }
    
    static LinkageCache keep(final int n, final Object o, final LinkageError error) {
        // A slot is written at most once; later keep calls leave it as is and return what is
        // already there.
        LinkageCache.cells.compareAndSet(n, null, new LinkageCache(o, error));
        return LinkageCache.cells.get(n);
    }
    
    Object get() {
        if (this.error != null) {
            throw this.error;
        }
        return this.value;
    }
    
    /**
     * Runs the bootstrap with lookup, name, type and info, and accepts the result only if it is a
     * CallSite whose target type equals the requested type in array[2].
     */
    static Object site(final MethodHandle methodHandle, final Object... array) {
        try {
            final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
            if (!(invokeWithArguments instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                throw new WrongMethodTypeException();
            }
            return invokeWithArguments;
        }
        catch (Error error) {
            // Errors, including LinkageErrors, pass through untouched; any other throwable is
            // wrapped in a BootstrapMethodError.
            throw error;
        }
        catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }
    
    static Object constant(final MethodHandle methodHandle, final Object... array) {
        try {
            if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
        }
        catch (Error error) {
            throw error;
        }
        catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }
    
    static LinkageError toError(final ReflectiveOperationException ex) {
        // A LinkageError cause is returned as is; otherwise the exception kind picks the error:
        // access to IllegalAccessError, missing method to NoSuchMethodError, missing field to
        // NoSuchFieldError, anything else IncompatibleClassChangeError.
        if (ex.getCause() instanceof LinkageError) {
            return (LinkageError)ex.getCause();
        }
        IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) {
            incompatibleClassChangeError = new IllegalAccessError(ex.getMessage());
        }
        if (ex instanceof NoSuchMethodException) {
            incompatibleClassChangeError = new NoSuchMethodError(ex.getMessage());
        }
        if (ex instanceof NoSuchFieldException) {
            incompatibleClassChangeError = new NoSuchFieldError(ex.getMessage());
        }
        // The new error's cause is the original cause when there is one, else the exception
        // itself.
        incompatibleClassChangeError.initCause((ex.getCause() == null) ? ex : ex.getCause());
        return incompatibleClassChangeError;
    }
    
    static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        // The unchecked cast to T lets a checked throwable leave without a throws clause; the
        // method never returns, and its return type lets callers write throw before the call.
        throw (T) t;
    }
    
    static {
        cells = new AtomicReferenceArray<LinkageCache>(8);
    }
}
}

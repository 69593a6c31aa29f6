/*
 * Translates a whole CSV value in one call. A value whose first and last chars are quotes has them
 * removed, and its inner text is sent through a chain of method-handle calls. Any other value goes
 * to its own write call. Each helper links its target once through bootstrap, which decodes the
 * target's owner, name and descriptor. The linked call site, or the linkage error, is stored in a
 * shared CallSiteCache cell so later calls reuse it. The bootstrap handle itself is kept in cell
 * 1, and every other helper fetches it before linking.
 */
package org.evdanor.escape;

import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import org.a.a.c.h.escape.CharSequenceTranslator;

/**
 * Translator for a whole CSV value. A value wrapped in quotes has them stripped and is
 * rewritten through the dynamically linked calls below; any other value is written unchanged.
 */
class CsvEscaper2 extends CharSequenceTranslator {
    private static final char SEPARATOR = ',';
    private static final char QUOTE = '"';
    /**
     * Resolved while the class is initialized, through cell 0, so a failure to link that call site
     * surfaces during class initialization.
     */
    private static final String QUOTE_STRING = lookupString(QUOTE);
    /**
     * One shared zero-length array is handed to needsQuoting on every call instead of allocating a
     * new one.
     */
    private static final char[] NO_SPECIAL_CHARS = {};
    
    @Override
    public int translateAt(CharSequence csq, int index, Writer writer) {
            // Only index 0 is accepted because the whole sequence is consumed in one call, and the
            // returned count covers every char.
            if (index != 0) {
                throw new IllegalStateException(StringDecryptor.decryptString(""));
            }
            // A value counts as quoted only when both its first and last chars are the quote char.
            if (csq.charAt(0) == QUOTE && csq.charAt(csq.length() - 1) == QUOTE) {
                // Inner text without the surrounding quotes: for the six chars "a""b" it is the
                // four chars a""b.
                final String input = csq.subSequence(1, csq.length() - 1).toString();
                if (needsQuoting(input, NO_SPECIAL_CHARS)) {
                    // The search argument is built by appending QUOTE_STRING twice to a fresh
                    // StringBuilder and finishing it, and QUOTE_STRING is passed again as the
                    // third argument; the result of replace is then written.
                    writeTo(writer, replace(input, finish(append(appendQuote(new StringBuilder(), QUOTE_STRING), QUOTE_STRING)), QUOTE_STRING));
                } else {
                    // When needsQuoting returns false, the original sequence is written through
                    // cell 8, quotes included.
                    writeRaw(writer, csq.toString());
                }
                // The count comes from an advance call over the range 0 to csq.length(), through
                // cell 9.
                return advance(csq, 0, csq.length());
            } else {
                // Unquoted values go through their own write and advance call sites, cells 10 and
                // 11, which are linked apart from cells 8 and 9 even though their types match.
                writeRawSecond(writer, csq.toString());
                return advanceSecond(csq, 0, csq.length());
            }
    }

    /**
     * Bootstrap method for the call sites of this class. The target's owner, name and descriptor
     * are decoded from {@code packed} with a key taken from the first eight chars of {@code key}.
     * 
     * @param caller Lookup used to find the target method.
     * @param key Chars holding the decoding key.
     * @param dynamicType The MethodType of the call site; the target is adapted to it.
     * @param packed Encoded owner, name and descriptor of the target.
     * @return A constant call site bound to the target.
     */
    @SuppressWarnings("unused")
	private static Object bootstrap(MethodHandles.Lookup caller,
                                    String key,
                                    MethodType dynamicType,
                                    String packed) {

			Exception error = null;

			// The state flag is set to 2 on entry, so the loop body runs at most once: success
			// returns a call site, and any exception leaves the loop and ends in a
			// BootstrapMethodError.
			int state = 0;
			while(state == 0) {
				try {
					state = 2;
					// Extract key values from the key chars
					int[] k = new int[4];
					// At least eight key chars are read; chars 2i and 2i+1 form k[i], with the
					// odd-indexed char in the high half, so chars 0x0041 and 0x0042 give k[0] =
					// 0x00420041.
					char[] keyChars = key.toCharArray();
					k[0] = (keyChars[1]<<16)|keyChars[0];
					k[1] = (keyChars[3]<<16)|keyChars[2];
					k[2] = (keyChars[5]<<16)|keyChars[4];
					k[3] = (keyChars[7]<<16)|keyChars[6];
					
					char[] dataChars = packed.toCharArray();
					// The keystream state carries on from one block of eight chars to the next
					int v0 = 0;int v1 = 0;int v2 = 0;int v3 = 0;
					int length = dataChars.length;
					for (int i = 0; i < length; i++) {
					    // At the start of each block of eight chars, 48 mixing rounds advance the
					    // pairs v0/v1 and v2/v3, each round adding k[j % 4] + j, so every key word
					    // is used twelve times per block.
					    if (i%8 == 0) {
					        for (int j = 0; j <= 47; j++) {
					            v1 += v0 + (v0 << 6 ^ v0 >> 8) + (k[j % 4] + j);
					            v0 += v1 + (v1 << 6 ^ v1 >> 8) + (k[j % 4] + j);
					            v3 += v2 + (v2 << 6 ^ v2 >> 8) + (k[j % 4] + j);
					            v2 += v3 + (v3 << 6 ^ v3 >> 8) + (k[j % 4] + j);
					        }
					    }
					    // Positions 0 and 4 of a block use the high half of v0, 1 and 5 the low
					    // half of v1, 2 and 6 the high half of v2, and 3 and 7 the low half of v3;
					    // the char cast keeps only 16 bits, so the sign fill from >> has no
					    // effect.
					    switch (i%8) {
					        case 0:
					            dataChars[i] ^= (char)(v0 >> 0x10);
					            break;
					        case 1:
					            dataChars[i] ^= (char)v1;
					            break;
					        case 2:
					            dataChars[i] ^= (char)(v2 >> 0x10);
					            break;
					        case 3:
					            dataChars[i] ^= (char)v3;
					            break;
					        case 4:
					            dataChars[i] ^= (char)(v0 >> 0x10);
					            break;
					        case 5:
					            dataChars[i] ^= (char)v1;
					            break;
					        case 6:
					            dataChars[i] ^= (char)(v2 >> 0x10);
					            break;
					        case 7:
					            dataChars[i] ^= (char)v3;
					            break;
					    }
					}
					// Decoded layout: kind, owner length, owner, name length, name, descriptor
					Class<?> owner = Class.forName(new String(dataChars,2,dataChars[1]));
					// For owner length n and name length m (held at index n + 2), the name starts
					// at n + 3 and the descriptor takes the rest from n + m + 3; with n = 5 and m
					// = 3, the name is chars 8 to 10 and the descriptor begins at 11. A kind char
					// of 0xb8 selects findStatic, and any other value selects findVirtual.
					MethodHandle tmp = (dataChars[0] == 0xb8) ?  // Handle static case
							caller.findStatic(owner, new String(dataChars,dataChars[1]+3,dataChars[dataChars[1]+2]), MethodType.fromMethodDescriptorString(new String(dataChars,dataChars[1]+dataChars[dataChars[1]+2]+3,dataChars.length-(dataChars[1]+dataChars[dataChars[1]+2]+3)),CsvEscaper2.class.getClassLoader()))
						:
							caller.findVirtual(owner, new String(dataChars,dataChars[1]+3,dataChars[dataChars[1]+2]), MethodType.fromMethodDescriptorString(new String(dataChars,dataChars[1]+dataChars[dataChars[1]+2]+3,dataChars.length-(dataChars[1]+dataChars[dataChars[1]+2]+3)),CsvEscaper2.class.getClassLoader()));
							
		    			// asType adapts the found handle to the call site type and throws if they
		    			// cannot be converted; the ConstantCallSite then fixes that target
		    			// permanently.
		    			MethodHandle result1 = tmp.asType(dynamicType);
		    			return new ConstantCallSite(result1);
				} catch (Exception e) {error=e;}
			}
			throw new BootstrapMethodError();
	}


		
		/**
		 * Keeps the outcome of linking each call site, one cell per site.
		 */
	    private static final class CallSiteCache {
	        /**
	         * Twelve cells, indexes 0 to 11, one per helper below; cell 1 holds the bootstrap
	         * method handle rather than a call site.
	         */
	        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(12);
	        final Object t;
	        final LinkageError error;
	        CallSiteCache(Object t, LinkageError error) {
	            this.t = t;
	            this.error = error;
	        }
	        /**
	         * compareAndSet fills only an empty cell, so when threads race the first stored
	         * outcome wins, and each caller returns what is in the cell rather than its own
	         * result.
	         */
	        static CallSiteCache keep(int index, Object t, LinkageError error) {
	            cells.compareAndSet(index, null, new CallSiteCache(t,error));
	            return cells.get(index);
	        }

	        /**
	         * A cached failure is rethrown on every later use, so a site that failed to link never
	         * retries.
	         */
	        Object get() {
	            if (error != null)
	                throw error;
	            return t;
	        }

			/**
			 * Invokes the bootstrap handle and checks that it produced a call site of the expected type.
			 * Errors pass through; anything else is wrapped in a {@link BootstrapMethodError}.
			 * @param handle The bootstrap method to invoke.
			 * @param args Args to pass to the method; the third one is the expected type.
			 * @return The CallSite object.
			 */
			static Object link(MethodHandle handle, Object... args) {
				try {
					Object r = handle.invokeWithArguments(args);
					if (!(r instanceof CallSite)) throw new ClassCastException();
					// args[2] is the MethodType passed by each helper; a target of any other type
					// is rejected, so the helper's invokeExact can rely on it.
					if (!((CallSite) r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
					return r;
				} catch(Error e) {
					throw e;
				} catch(Throwable t) {
					throw new BootstrapMethodError(t);
				}
			}
			/**
			 * Invokes a bootstrap handle whose first parameter is a Lookup and which takes at
			 * least two parameters, then passes its result through an identity handle for the
			 * class in args[2], which casts it to that class.
			 */
			static Object constant(MethodHandle caller, Object... args) {
				try {
					if (caller.type().parameterCount() < 2 || caller.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
					return MethodHandles.identity((Class<?>)args[2]).invoke(caller.invokeWithArguments(args));
				} catch(Error e) {
					throw e;
				} catch(Throwable t) {
					throw new BootstrapMethodError(t);
				}
			}
			/**
			 * Converts a reflective failure into the matching linkage error.
			 * @param error The exception that was caught while looking up the bootstrap method.
			 */
			static LinkageError failure(ReflectiveOperationException error) {
				// A LinkageError already set as the cause is returned as is; otherwise
				// IncompatibleClassChangeError is the default, replaced by a closer match for
				// access, missing method or missing field failures.
				if (error.getCause() instanceof LinkageError) return (LinkageError)error.getCause();
				LinkageError le = new IncompatibleClassChangeError(error.getMessage());
				if (error instanceof IllegalAccessException) le = new IllegalAccessError(error.getMessage());
				if (error instanceof NoSuchMethodException) le = new NoSuchMethodError(error.getMessage());
				if (error instanceof NoSuchFieldException) le = new NoSuchFieldError(error.getMessage());
				// The new error's cause is the underlying cause when there is one, and otherwise
				// the reflective exception itself.
				le.initCause(error.getCause() == null ? error : error.getCause());
				return le;
			}
			/**
			 * The unchecked cast lets any Throwable, checked ones included, leave the helpers
			 * without a throws clause; the RuntimeException return type only lets callers write
			 * throw pass(e), so the compiler treats that branch as ending.
			 */
			static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
				throw (T)t;
			}
	    }

	/**
	 * Cell 0 takes a char and returns a String; QUOTE_STRING is its only caller here.
	 */
	private static String lookupString(char value) {
		CallSiteCache callsite = CallSiteCache.cells.get(0);
		if (callsite == null) {
			try {
				// Linking passes the bootstrap handle, a fresh Lookup for this class, the key, the
				// call site type and the packed target; a LinkageError is cached just as a success
				// would be.
				callsite = CallSiteCache.keep(0,CallSiteCache.link(bootstrapHandle(),MethodHandles.lookup(),"",lookupStringType(),""),null);
			} catch (LinkageError e) {
				callsite = CallSiteCache.keep(0,null,e);
			}
		}
		try {
			// invokeExact needs the symbolic type (char)String to match the linked type exactly,
			// which is why the char argument and the String cast must stay as they are.
			return (String)((CallSite)callsite.get()).getTarget().invokeExact(value); 
		} catch (Throwable e) {throw CallSiteCache.pass(e);}
	}
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		CallSiteCache callsite = CallSiteCache.cells.get(1);
		if (callsite == null) {
			try {
				// Cell 1 holds a static method of this class with the bootstrap signature (Lookup,
				// String, MethodType, String) to Object; reflective failures are turned into
				// linkage errors before being cached.
				callsite = CallSiteCache.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(CsvEscaper2.class,"",bootstrapType()),null);
			} catch (ReflectiveOperationException e) {
				callsite = CallSiteCache.keep(1,null,CallSiteCache.failure(e));
			} catch (LinkageError e) {
				callsite = CallSiteCache.keep(1,null,e);
			}
		}
		return (java.lang.invoke.MethodHandle)callsite.get();
	}
	private static java.lang.invoke.MethodType bootstrapType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
	}
	private static java.lang.invoke.MethodType lookupStringType() {
		return MethodType.methodType(String.class, char.class);
	}
	private static boolean needsQuoting(Object text, char[] chars) {
		CallSiteCache callsite = CallSiteCache.cells.get(2);
		if (callsite == null) {
			try {
				callsite = CallSiteCache.keep(2,CallSiteCache.link(bootstrapHandle(),MethodHandles.lookup(),"",needsQuotingType(),""),null);
			} catch (LinkageError e) {
				callsite = CallSiteCache.keep(2,null,e);
			}
		}
		try {
			// The parameter types and the boolean cast give the call the type (Object, char[]) to
			// boolean, matching needsQuotingType.
			return (boolean)((CallSite)callsite.get()).getTarget().invokeExact(text, chars); 
		} catch (Throwable e) {throw CallSiteCache.pass(e);}
	}
	private static java.lang.invoke.MethodType needsQuotingType() {
		return MethodType.methodType(boolean.class, Object.class, char[].class);
	}
	/**
	 * Cell 3 passes target and value to a (Object, Object) to void target; writeRaw and
	 * writeRawSecond share this type but use cells 8 and 10.
	 */
	private static void writeTo(Object target, Object value) {
		CallSiteCache callsite = CallSiteCache.cells.get(3);
		if (callsite == null) {
			try {
				callsite = CallSiteCache.keep(3,CallSiteCache.link(bootstrapHandle(),MethodHandles.lookup(),"",writeType(),""),null);
			} catch (LinkageError e) {
				callsite = CallSiteCache.keep(3,null,e);
			}
		}
		try {
			((CallSite)callsite.get()).getTarget().invokeExact(target, value);
			return;
		} catch (Throwable e) {throw CallSiteCache.pass(e);}
	}
	private static java.lang.invoke.MethodType writeType() {
		return MethodType.methodType(void.class, Object.class, Object.class);
	}
	/**
	 * Cell 4 takes three Object arguments and casts the result to String; in translateAt they are
	 * the inner text, the built search string and QUOTE_STRING.
	 */
	private static String replace(Object text, Object search, Object replacement) {
		CallSiteCache callsite = CallSiteCache.cells.get(4);
		if (callsite == null) {
			try {
				callsite = CallSiteCache.keep(4,CallSiteCache.link(bootstrapHandle(),MethodHandles.lookup(),"",replaceType(),""),null);
			} catch (LinkageError e) {
				callsite = CallSiteCache.keep(4,null,e);
			}
		}
		try {
			return (String)((CallSite)callsite.get()).getTarget().invokeExact(text, search, replacement); 
		} catch (Throwable e) {throw CallSiteCache.pass(e);}
	}
	private static java.lang.invoke.MethodType replaceType() {
		return MethodType.methodType(String.class, Object.class, Object.class, Object.class);
	}
	/**
	 * Cell 5 turns one Object into a String; translateAt gives it the StringBuilder filled by
	 * appendQuote and append.
	 */
	private static String finish(Object builder) {
		CallSiteCache callsite = CallSiteCache.cells.get(5);
		if (callsite == null) {
			try {
				callsite = CallSiteCache.keep(5,CallSiteCache.link(bootstrapHandle(),MethodHandles.lookup(),"",finishType(),""),null);
			} catch (LinkageError e) {
				callsite = CallSiteCache.keep(5,null,e);
			}
		}
		try {
			return (String)((CallSite)callsite.get()).getTarget().invokeExact(builder); 
		} catch (Throwable e) {throw CallSiteCache.pass(e);}
	}
	private static java.lang.invoke.MethodType finishType() {
		return MethodType.methodType(String.class, Object.class);
	}
	/**
	 * Cell 6 and appendQuote's cell 7 share appendType but are linked separately, each from its
	 * own bootstrap call.
	 */
	private static StringBuilder append(Object builder, Object value) {
		CallSiteCache callsite = CallSiteCache.cells.get(6);
		if (callsite == null) {
			try {
				callsite = CallSiteCache.keep(6,CallSiteCache.link(bootstrapHandle(),MethodHandles.lookup(),"",appendType(),""),null);
			} catch (LinkageError e) {
				callsite = CallSiteCache.keep(6,null,e);
			}
		}
		try {
			return (StringBuilder)((CallSite)callsite.get()).getTarget().invokeExact(builder, value); 
		} catch (Throwable e) {throw CallSiteCache.pass(e);}
	}
	private static java.lang.invoke.MethodType appendType() {
		return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
	}
	private static StringBuilder appendQuote(Object builder, Object value) {
		CallSiteCache callsite = CallSiteCache.cells.get(7);
		if (callsite == null) {
			try {
				callsite = CallSiteCache.keep(7,CallSiteCache.link(bootstrapHandle(),MethodHandles.lookup(),"",appendType(),""),null);
			} catch (LinkageError e) {
				callsite = CallSiteCache.keep(7,null,e);
			}
		}
		try {
			return (StringBuilder)((CallSite)callsite.get()).getTarget().invokeExact(builder, value); 
		} catch (Throwable e) {throw CallSiteCache.pass(e);}
	}
	/**
	 * Cell 8 is used only for a quoted value that needsQuoting rejects.
	 */
	private static void writeRaw(Object target, Object value) {
		CallSiteCache callsite = CallSiteCache.cells.get(8);
		if (callsite == null) {
			try {
				callsite = CallSiteCache.keep(8,CallSiteCache.link(bootstrapHandle(),MethodHandles.lookup(),"",writeType(),""),null);
			} catch (LinkageError e) {
				callsite = CallSiteCache.keep(8,null,e);
			}
		}
		try {
			((CallSite)callsite.get()).getTarget().invokeExact(target, value);
			return;
		} catch (Throwable e) {throw CallSiteCache.pass(e);}
	}
	/**
	 * Cell 9 takes the sequence and the range start and end and returns an int, which translateAt
	 * returns as the count consumed.
	 */
	private static int advance(Object text, int start, int end) {
		CallSiteCache callsite = CallSiteCache.cells.get(9);
		if (callsite == null) {
			try {
				callsite = CallSiteCache.keep(9,CallSiteCache.link(bootstrapHandle(),MethodHandles.lookup(),"",advanceType(),""),null);
			} catch (LinkageError e) {
				callsite = CallSiteCache.keep(9,null,e);
			}
		}
		try {
			return (int)((CallSite)callsite.get()).getTarget().invokeExact(text, start, end); 
		} catch (Throwable e) {throw CallSiteCache.pass(e);}
	}
	private static java.lang.invoke.MethodType advanceType() {
		return MethodType.methodType(int.class, Object.class, int.class, int.class);
	}
	/**
	 * Cell 10 is used only for unquoted values.
	 */
	private static void writeRawSecond(Object target, Object value) {
		CallSiteCache callsite = CallSiteCache.cells.get(10);
		if (callsite == null) {
			try {
				callsite = CallSiteCache.keep(10,CallSiteCache.link(bootstrapHandle(),MethodHandles.lookup(),"",writeType(),""),null);
			} catch (LinkageError e) {
				callsite = CallSiteCache.keep(10,null,e);
			}
		}
		try {
			((CallSite)callsite.get()).getTarget().invokeExact(target, value);
			return;
		} catch (Throwable e) {throw CallSiteCache.pass(e);}
	}
	/**
	 * Cell 11 returns the count for unquoted values, with the same (Object, int, int) to int type
	 * as cell 9.
	 */
	private static int advanceSecond(Object text, int start, int end) {
		CallSiteCache callsite = CallSiteCache.cells.get(11);
		if (callsite == null) {
			try {
				callsite = CallSiteCache.keep(11,CallSiteCache.link(bootstrapHandle(),MethodHandles.lookup(),"",advanceType(),""),null);
			} catch (LinkageError e) {
				callsite = CallSiteCache.keep(11,null,e);
			}
		}
		try {
			return (int)((CallSite)callsite.get()).getTarget().invokeExact(text, start, end); 
		} catch (Throwable e) {throw CallSiteCache.pass(e);}
	}
}

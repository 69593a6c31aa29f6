/*
 * Abstract base for reading XML into node objects and writing values back out, built on a
 * pull-parser factory held in a field. The two static creators make an org.xmlpull.v1.a.b.l
 * instance, attach a factory and configure it through a linked call with true. Each read method
 * asks the factory for a parser, gives it the stream or reader, and hands it to an abstract
 * method: a(a_2) for the i results, or d(a_2) for the j results after first calling t(). Each
 * write method asks the factory for a d_2, points it at the target, delegates to the abstract
 * a(Object, d_2) and then calls l(). The private static site$ helpers link their targets lazily
 * through RU and cache each link, or its failure, in a shared array of 33 cells.
 */
package org.xmlpull.v1.a;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import org.xmlpull.v1.a_2;
import org.xmlpull.v1.b_2;
import org.xmlpull.v1.ParserFactoryLoader;
import org.xmlpull.v1.d_2;

/**
 * Concrete instances from the static creators are always org.xmlpull.v1.a.b.l, so the abstract
 * node-building and writing methods below are supplied by that subclass.
 */
public abstract class k {
    
    /**
     * Factory shared by every read and write method; each of those calls asks it for a new parser
     * or d_2, so it must be set before any of them run, which both static creators do.
     */
    protected ParserFactoryLoader a;
    
    /**
     * Creates a codec whose factory comes from linked calls rather than from the caller; only b_2
     * failures are caught and wrapped, and any other exception passes through unchanged.
     */
    public static k a() {
        // The subclass is created before the factory exists, so a failure below drops the
        // half-built object instead of returning it.
        k codec = new org.xmlpull.v1.a.b.l();
        try {
            if (false) {
                throw (b_2) null;
            }
            // site$1 turns the value from h$f.Q into a String, and site$0 takes that String with a
            // null second argument and returns the factory.
            codec.a = site$0(site$1(h$f.Q("")), null);
            // Configures the new factory through a linked void call with true, as the other static
            // creator also does before returning.
            site$2(codec.a, true);
            return codec;
		} catch (org.xmlpull.v1.b_2 e) {
			// Builds the message by passing a new StringBuffer through two linked calls that each
			// take and return a StringBuffer (the second one gets the caught exception), then
			// through one returning String; the exception is also passed on to c_2.
			throw new c_2(site$3(
					site$4(site$5(
							new StringBuffer(), h$f.Q("")), e)), e);
		}
    }
    
    /**
     * Uses a factory supplied by the caller instead of obtaining one; the factory is stored as
     * given and then configured with true through its own linked call.
     */
    public static k a(ParserFactoryLoader factory) {
        // A null factory is rejected here, because every later read and write would otherwise fail
        // when it asks the field for a parser or d_2.
        if (factory == null) {
            throw new IllegalArgumentException();
        }
        k codec = new org.xmlpull.v1.a.b.l();
        codec.a = factory;
        site$6(codec.a, true);
        return codec;
    }
    
    public ParserFactoryLoader b() {
        return this.a;
    }
    
    /**
     * Convenience form that passes null for all three arguments, so implementations of the
     * three-argument a must accept null in each position.
     */
    public i c() {
        return a((String) null, (Boolean) null, (String) null);
    }
    
    public abstract i a(String name, Boolean error, String position);
    
    public abstract i c(String prefix);
    
    public abstract j a(String name);
    
    public abstract j a(String name, String type);
    
    public abstract j a(l space, String type);
    
    public abstract l b(String prefix);
    
    public abstract l b(String mappingPrefix, String prefix);
    
    /**
     * Receives the parsers prepared by the three b read methods, which have already called t() on
     * them before handing them over.
     */
    public abstract j d(a_2 parse);
    
    /**
     * Receives the parsers prepared by the three a read methods, which only set the input and make
     * no other call on them.
     */
    public abstract i a(a_2 parse);
    
    /**
     * Reads from a byte stream with a null encoding passed to setInput; the parser is asked for
     * and fed inside the try block, so only those two steps have their b_2 failures wrapped.
     */
    public i a(InputStream source) {
    	a_2 parse;
    	try {
    		// A parser is requested from the factory on every call through this method's own
    		// linked site, so no parser state carries over between calls.
    		parse = site$7(this.a);
    		parse.setInput(source, null);
    	} catch (org.xmlpull.v1.b_2 e) {
    		throw new c_2(h$f.Q(""), e);
    	}
    	// Runs outside the try block, so exceptions raised by the abstract a(a_2) reach the caller
    	// unwrapped.
    	return a(parse);
    }
    
    /**
     * Like the single-argument form but passes the caller's encoding to setInput; on failure the
     * message is assembled with that encoding placed between two h$f.Q values.
     */
    public i a(InputStream source, String encoding) {
    	a_2 parse;
    	try {
    		parse = site$8(this.a);
    		parse.setInput(source, encoding);
    	} catch (org.xmlpull.v1.b_2 e) {
    		// The StringBuffer chain appends in order: first value from h$f.Q, then the encoding
    		// (a null encoding is still passed through), then the second h$f.Q value, before the
    		// result is turned into a String.
    		throw new c_2(site$9(site$10(site$11(
    				site$12(new StringBuffer(), h$f.Q("")), encoding), h$f.Q(""))), e);
    	}
    	return a(parse);
    }
    
    /**
     * Character-based form: setInput gets the reader alone, so no encoding is involved, and only
     * b_2 from getting or feeding the parser is wrapped.
     */
    public i a(Reader source) {
    	a_2 parse;
        try {
            if (false) {
                throw (b_2) null;
            }
        	parse = site$13(this.a);
        	parse.setInput(source);
        } catch (org.xmlpull.v1.b_2 e) {
            throw new c_2(h$f.Q(""), e);
        }
        return a(parse);
    }
    
    /**
     * Same preparation as the a forms, plus a call to t() before d(parse); both the IOException
     * from t() and any b_2 are rethrown as c_2.
     */
    public j b(InputStream source) {
        a_2 parse;
        try {
            parse = site$14(this.a);
            parse.setInput(source, null);
            try {
				// t() is called on the parser before d(parse) runs; its IOException is caught in
				// this inner block and b_2 from any step is caught by the outer one.
				parse.t();
			} catch (java.io.IOException e) {
				throw new c_2(h$f.Z(""), e);
			}
        } catch (org.xmlpull.v1.b_2 e) {
            throw new c_2(h$f.Z(""), e);
        }
        // d(parse) runs outside both try blocks, so its own exceptions reach the caller unwrapped.
        return d(parse);
    }
    
    /**
     * Encoding form of b: both the IOException from t() and a b_2 produce a message built with the
     * encoding placed between two h$f.Z values, each through its own linked chain.
     */
    public j b(InputStream source, String encoding) {
    	a_2 parse;
        try {
        	parse = site$15(this.a);
            parse.setInput(source, encoding);
            try {
	        	parse.t();
	        } catch (java.io.IOException e) {
	        	// Failures from t() are wrapped here and do not reach the outer catch, which only
	        	// handles b_2.
	        	throw new c_2(site$16(site$17(site$18(
    				site$19(new StringBuffer(), h$f.Z("")), encoding), h$f.Z(""))), e);
	        }
        } catch (org.xmlpull.v1.b_2 e) {
        	throw new c_2(site$20(site$21(site$22(
    				site$23(new StringBuffer(), h$f.Z("")), encoding), h$f.Z(""))), e);
        }
        return d(parse);
    }
    
    /**
     * Reader form of b: setInput gets the reader, t() is called, and both kinds of failure are
     * wrapped with a message from h$f.Z.
     */
    public j b(Reader source) {
        a_2 parse;
        try {
            parse = site$24(this.a);
            parse.setInput(source);
            try {
				parse.t();
			} catch (java.io.IOException e) {
				throw new c_2(h$f.Z(""), e);
			}
        } catch (org.xmlpull.v1.b_2 e) {
            throw new c_2(h$f.Z(""), e);
        }
        return d(parse);
    }
    
    // Skips the current element together with all of its nested elements
    public void e(a_2 parse) {
    	try {
	    	// Fails unless the parser sits on a start tag; the two null arguments mean any
	    	// namespace and any name are accepted.
	    	parse.require(a_2.START_TAG, null, null);
	    	// Depth counter set to 1 for the start tag already reached; each nested start adds one
	    	// and each end takes one away. For <a><b/></a> read from a, the depth goes 2, 1, 0 and
	    	// the loop stops on a's end tag, so the parser is left there.
	    	int cursor = 1;
	    	int event;
	    	do {
	    		// Event kinds other than start and end tags, such as text, leave the depth
	    		// unchanged and are passed over.
	    		event = parse.u();
	    		if (event == a_2.END_TAG) {
	    			cursor--;
	    		} else if (event == a_2.START_TAG) {
	    			cursor++;
	    		}
	    	} while (cursor > 0);
		} catch (org.xmlpull.v1.b_2 e) {
			// Both parser and I/O failures during skipping are rethrown as c_2 with a message from
			// h$f.Q.
			throw new c_2(h$f.Q(""), e);
		} catch (java.io.IOException e) {
			throw new c_2(h$f.Q(""), e);
		}
    }
    
    public abstract Object b(a_2 parse);
    
    public abstract j c(a_2 parse);
    
    public abstract void a(j node, d_2 register);
    
    public abstract void b(j node, d_2 register);
    
    /**
     * Entry point used by every stream and Writer write method below; it receives a d_2 whose
     * output has already been set.
     */
    public abstract void a(Object value, d_2 register);
    
    public abstract void b(Object value, d_2 register);
    
    /**
     * Uses the encoding obtained from h$f.Z for the three-argument form.
     */
    public void a(Object value, OutputStream target) {
        a(value, target, h$f.Z(""));
    }
    
    /**
     * Only getting the d_2 and setting its output are inside the first try, which catches any
     * Exception; failures from the abstract a(value, register) are not wrapped.
     */
    public void a(Object value, OutputStream target, String encoding) {
    	d_2 register;
        try {
        	register = site$25(this.a);
        	register.setOutput(target, encoding);
        } catch (Exception e) {
            // Message built from an h$f.Z value, the requested encoding and a second h$f.Z value
            // through linked StringBuffer calls, then turned into a String.
            throw new c_2(site$26(site$27(site$28(
            		site$29(new StringBuffer(), h$f.Z("")), encoding), h$f.Z(""))), e);
        }
        // The value is written only after the output is set; reversing these steps would make the
        // write method start before the d_2 has a target.
        a(value, register);
        try {
            if (false) {
                throw (java.io.IOException) null;
            }
			// l() is called after the value has been written; an IOException from it is rethrown
			// as c_2.
			register.l();
		} catch (java.io.IOException e) {
			throw new c_2(h$f.Z(""), e);
		}
    }
    
    /**
     * Writer form of the write path: setOutput gets the writer alone, then the value is written
     * and l() is called, with the same wrapping as the stream form.
     */
    public void a(Object value, Writer target) {
    	d_2 register;
    	try {
    		register = site$30(this.a);
        	register.setOutput(target);
        } catch (Exception e) {
            throw new c_2(h$f.Z(""), e);
        }
        a(value, register);
        try {
            if (false) {
                throw (java.io.IOException) null;
            }
			register.l();
		} catch (java.io.IOException e) {
			throw new c_2(h$f.Z(""), e);
		}
    }
    
    /**
     * Writes the value into a new in-memory StringWriter through the Writer form, then converts
     * that buffer to the result with a linked call returning String.
     */
    public String a(Object value) {
        StringWriter buffer = new StringWriter();
        a(value, buffer);
        // Runs after the Writer form has called l() on its d_2, so the StringWriter holds
        // everything that was written through it.
        return site$31(buffer);
    }
    
    // Bootstrap for the dynamic call sites: decodes the descriptor and resolves the target method
    private static Object RU(java.lang.invoke.MethodHandles.Lookup caller, String name, java.lang.invoke.MethodType type, String info) {
        // Bootstrap shape: receives the caller's lookup, a name that seeds the key, the call-site
        // type and an encoded descriptor, and returns a ConstantCallSite or throws
        // BootstrapMethodError.
        java.lang.invoke.MethodHandle method = null;
        Exception cause = null;
        java.lang.invoke.MethodHandle bootstrap = null;
        // State 0 means not yet run, 1 means failed and 2 means linked; it is set to 2 before any
        // work, so the loop body runs exactly once and any exception switches it to 1.
        int state = 0;
        while (state == 0) {
            try {
                switch (state) {
                    case 0: {
                        state = 2;
                        // Key of four ints built from the first eight chars of the name, two per
                        // int: the odd-position char fills the high 16 bits and the even one the
                        // low 16 bits. A name shorter than eight chars throws here and ends in
                        // BootstrapMethodError.
                        int[] key = new int[4];
                        {
                            char[] seed = name.toCharArray();
                            key[0] = (seed[1] << 16) | seed[0];
                            key[1] = (seed[3] << 16) | seed[2];
                            key[2] = (seed[5] << 16) | seed[4];
                            key[3] = (seed[7] << 16) | seed[6];
                        }
                        // Four mixing registers that start at zero and are never reset, so each
                        // block of eight chars uses the state left by every block before it.
                        int z = 0;
                        int y = 0;
                        int x = 0;
                        int w = 0;
                        char[] chars = info.toCharArray();
                        for (int i=0, length=chars.length; i!=length; i+=1) {
                            // At the start of each block of eight chars the registers are stirred
                            // through 48 rounds, each adding the key word at j modulo 4 plus j,
                            // which gives new mask values for the next eight positions.
                            if (i%8 == 0) {
                                for (int j=0; j<=47; j+=1) {
                                    z += y + ((y<<6)^(y>>8)) + (key[j%4] + j);
                                    y += z + ((z<<6)^(z>>8)) + (key[j%4] + j);
                                    x += w + ((w<<6)^(w>>8)) + (key[j%4] + j);
                                    w += x + ((x<<6)^(x>>8)) + (key[j%4] + j);
                                }
                            }
                            // Each position in the block is XORed with one register: positions 0
                            // and 4 use the upper half of y, 1 and 5 use z, 2 and 6 use the upper
                            // half of w, and 3 and 7 use x; the char cast keeps only the low 16
                            // bits.
                            switch (i%8) {
                                case 0: { chars[i] = (char)(chars[i]^(y>>16)); } break;
                                case 1: { chars[i] = (char)(chars[i]^z); } break;
                                case 2: { chars[i] = (char)(chars[i]^(w>>16)); } break;
                                case 3: { chars[i] = (char)(chars[i]^x); } break;
                                case 4: { chars[i] = (char)(chars[i]^(y>>16)); } break;
                                case 5: { chars[i] = (char)(chars[i]^z); } break;
                                case 6: { chars[i] = (char)(chars[i]^(w>>16)); } break;
                                case 7: { chars[i] = (char)(chars[i]^x); } break;
                            }
                        }
                        // Decoded layout: char 0 selects the lookup kind, char 1 gives the
                        // class-name length L with the name starting at index 2, char L+2 gives
                        // the method-name length N, and that name runs from L+3. For L=5 and N=3
                        // the class is chars 2 to 6, the count sits at 7, the method name is chars
                        // 8 to 10, and the descriptor starts at 11.
                        Class<?> boot = Class.forName(new String(chars, 2, chars[1]));
                        // A first decoded char of 184 resolves a static method and any other value
                        // resolves a virtual one; both share the same name and descriptor layout.
                        switch (chars[0]) {
                            case 184: {
                                // The descriptor text is the remainder of the decoded chars after
                                // the method name, and it is resolved with this class's loader so
                                // that types from this program can be named in it.
                                bootstrap = caller.findStatic(boot, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), k.class.getClassLoader()));
                            } break;
                            default: {
                                bootstrap = caller.findVirtual(boot, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), k.class.getClassLoader()));
                            } break;
                        }
                        // Adapts the resolved handle to the exact type requested by the call site,
                        // so a mismatch fails here and ends in BootstrapMethodError rather than at
                        // call time.
                        method = bootstrap.asType(type);
                    } break;
                }
            } catch (Exception t) {
                // Any failure while decoding, loading the class, looking up the method or adapting
                // it moves to the failure state, which ends the loop.
                state = 1;
                cause = t;
            }
        }
        switch (state) {
            // The failure is reported as a BootstrapMethodError without the caught exception
            // attached.
            case 1: { throw new java.lang.BootstrapMethodError(); }
            // The call site is constant, so its target stays fixed once linked, and the caching in
            // Linkage$ stores it for all later calls.
            case 2: { return new java.lang.invoke.ConstantCallSite(method); }
        }
        return null;
    }
    
    // Caches each linked call site, or the error raised while linking it
    private final static class Linkage$ {
        
        /**
         * One cell per use: cell 1 holds the bootstrap handle and the other 32 hold the call sites
         * of site$0 through site$31, so site$0 uses cell 0, site$1 uses cell 2, and site$31 uses
         * cell 32.
         */
        final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(33);
        
        /**
         * Exactly one of these is set by the callers shown: the linked result, or the error that
         * linking raised.
         */
        final Object value;
        final LinkageError error;
        
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet stores only when the cell is still empty, so when threads race the first
         * result stored wins and every caller gets back the same stored entry.
         */
        static Linkage$ keep(int spot, Object value, LinkageError error) {
            cells.compareAndSet(spot, null, new Linkage$(value, error));
            return cells.get(spot);
        }
        
        Object get() {
            // A cached error is thrown again on every use, so a site that failed to link fails the
            // same way on each later call without trying to link again.
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }
        
        /**
         * Runs the bootstrap with the lookup, name, type and descriptor; its result is accepted
         * only if it is a CallSite whose target type equals the requested type at index 2 of the
         * arguments.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arg) {
            try {
                Object answer = bootstrap.invokeWithArguments(arg);
                if (answer instanceof java.lang.invoke.CallSite) {
                    if (((java.lang.invoke.CallSite)answer).getTarget().type().equals(arg[2])) {
                        return answer;
                    } else {
                        throw new java.lang.invoke.WrongMethodTypeException();
                    }
                } else {
                    // A bootstrap result that is not a CallSite is rejected.
                    throw new ClassCastException();
                }
            } catch (Error e) {
                // Errors such as BootstrapMethodError pass through as they are; any other
                // throwable is wrapped so that callers only need to catch LinkageError.
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arg) {
            try {
                if ((bootstrap.type().parameterCount() >= 2) && (bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)) {
                    return java.lang.invoke.MethodHandles.identity((Class<?>)arg[2]).invoke(bootstrap.invokeWithArguments(arg));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        
        /**
         * Turns a reflective lookup failure into a LinkageError; a LinkageError already present as
         * the cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError)t.getCause();
            }
            // IncompatibleClassChangeError is the default, replaced by a more specific error for
            // access, missing-method and missing-field failures; the later checks override the
            // earlier ones.
            LinkageError error = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) {
                error = new IllegalAccessError(t.getMessage());
            }
            if (t instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(t.getMessage());
            }
            if (t instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(t.getMessage());
            }
            // The original cause is attached when there is one, otherwise the reflective exception
            // itself.
            error.initCause((t.getCause() == null) ? t : t.getCause());
            return error;
        }
        
        /**
         * Rethrows any throwable, checked or not, without declaring it; the RuntimeException
         * return type only lets callers write it after throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
    
    /**
     * Lazily resolves the bootstrap handle in cell 1, looking up a static method of this class
     * whose type matches RU's parameters.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ linker = Linkage$.cells.get(1);
        if (linker == null) {
            try {
                linker = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(k.class, "", type$0()), null);
            } catch (ReflectiveOperationException t) {
                // Lookup failures are turned into a LinkageError and cached, so every later site$
                // call rethrows that same error.
                linker = Linkage$.keep(1, null, Linkage$.failure(t));
            } catch (LinkageError t) {
                linker = Linkage$.keep(1, null, t);
            }
        }
        // Rethrows the cached error if resolution failed, otherwise returns the handle.
        return ((java.lang.invoke.MethodHandle)linker.get());
    }
    
    /**
     * Bootstrap signature: lookup, name, type and descriptor in, Object out.
     */
    private static java.lang.invoke.MethodType type$0() {
        Class<?>[] proxy = {
            java.lang.invoke.MethodHandles.Lookup.class,
            String.class,
            java.lang.invoke.MethodType.class,
            String.class
        };
        return java.lang.invoke.MethodType.methodType(Object.class, proxy);
    }
    
    /**
     * Call-site type for site$0: two Objects in, a ParserFactoryLoader out.
     */
    private static java.lang.invoke.MethodType type$1() {
        Class<?>[] proxy = {
            Object.class,
            Object.class
        };
        return java.lang.invoke.MethodType.methodType(ParserFactoryLoader.class, proxy);
    }
    
    /**
     * Each site$ method follows the same pattern: look up its cell, link through the bootstrap on
     * first use, cache the call site or the error, then invoke the target with the arguments.
     */
    private static ParserFactoryLoader site$0(Object value, Object argument) {
        Linkage$ bound = Linkage$.cells.get(0);
        if (bound == null) {
            try {
                // The requested type is passed as the third argument, which Linkage$.site compares
                // with the linked target's type.
                bound = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(0, null, t);
            }
        }
        try {
            // invokeExact needs the cast and the argument types to match the call-site type
            // exactly, which the type check made when linking guarantees.
            return (ParserFactoryLoader)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, argument);
        } catch (final Throwable throwable) {
            // Exceptions from the target, checked ones included, reach the caller unchanged
            // through pass.
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * Call-site type shared by the site$ methods that return a String from one Object.
     */
    private static java.lang.invoke.MethodType type$2() {
        Class<?>[] proxy = {
            Object.class
        };
        return java.lang.invoke.MethodType.methodType(String.class, proxy);
    }
    
    /**
     * Uses cell 2, since cell 1 is taken by the bootstrap handle.
     */
    private static String site$1(Object value) {
        Linkage$ bound = Linkage$.cells.get(2);
        if (bound == null) {
            try {
                bound = Linkage$.keep(2, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(2, null, t);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * Call-site type for the configuration calls: an Object and a boolean in, nothing returned.
     */
    private static java.lang.invoke.MethodType type$3() {
        Class<?>[] proxy = {
            Object.class,
            boolean.class
        };
        return java.lang.invoke.MethodType.methodType(void.class, proxy);
    }
    
    /**
     * Configuration call used by the no-argument creator; it has its own cell and is linked
     * separately from site$6.
     */
    private static void site$2(Object value, boolean flag) {
        Linkage$ bound = Linkage$.cells.get(3);
        if (bound == null) {
            try {
                bound = Linkage$.keep(3, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(3, null, t);
            }
        }
        try {
            ((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, flag);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * Turns the message buffer built in the no-argument creator into a String.
     */
    private static String site$3(Object value) {
        Linkage$ bound = Linkage$.cells.get(4);
        if (bound == null) {
            try {
                bound = Linkage$.keep(4, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(4, null, t);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * Call-site type shared by the message-building steps: two Objects in, a StringBuffer out.
     */
    private static java.lang.invoke.MethodType type$4() {
        Class<?>[] proxy = {
            Object.class,
            Object.class
        };
        return java.lang.invoke.MethodType.methodType(StringBuffer.class, proxy);
    }
    
    /**
     * Second message step of the no-argument creator; its second argument is the caught exception.
     */
    private static StringBuffer site$4(Object value, Object argument) {
        Linkage$ bound = Linkage$.cells.get(5);
        if (bound == null) {
            try {
                bound = Linkage$.keep(5, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(5, null, t);
            }
        }
        try {
            return (StringBuffer)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, argument);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static StringBuffer site$5(Object value, Object argument) {
        Linkage$ bound = Linkage$.cells.get(6);
        if (bound == null) {
            try {
                bound = Linkage$.keep(6, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(6, null, t);
            }
        }
        try {
            return (StringBuffer)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, argument);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * Configuration call used by the creator that takes a factory; it is cached in cell 7.
     */
    private static void site$6(Object value, boolean flag) {
        Linkage$ bound = Linkage$.cells.get(7);
        if (bound == null) {
            try {
                bound = Linkage$.keep(7, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(7, null, t);
            }
        }
        try {
            ((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, flag);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * Call-site type shared by the parser requests: the factory in, an a_2 out.
     */
    private static java.lang.invoke.MethodType type$5() {
        Class<?>[] proxy = {
            Object.class
        };
        return java.lang.invoke.MethodType.methodType(a_2.class, proxy);
    }
    
    /**
     * Parser request for the single-argument InputStream form of a; each read method links its own
     * request in its own cell.
     */
    private static a_2 site$7(Object value) {
        Linkage$ bound = Linkage$.cells.get(8);
        if (bound == null) {
            try {
                bound = Linkage$.keep(8, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(8, null, t);
            }
        }
        try {
            return (a_2)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static a_2 site$8(Object value) {
        Linkage$ bound = Linkage$.cells.get(9);
        if (bound == null) {
            try {
                bound = Linkage$.keep(9, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(9, null, t);
            }
        }
        try {
            return (a_2)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static String site$9(Object value) {
        Linkage$ bound = Linkage$.cells.get(10);
        if (bound == null) {
            try {
                bound = Linkage$.keep(10, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(10, null, t);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static StringBuffer site$10(Object value, Object argument) {
        Linkage$ bound = Linkage$.cells.get(11);
        if (bound == null) {
            try {
                bound = Linkage$.keep(11, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(11, null, t);
            }
        }
        try {
            return (StringBuffer)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, argument);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static StringBuffer site$11(Object value, Object argument) {
        Linkage$ bound = Linkage$.cells.get(12);
        if (bound == null) {
            try {
                bound = Linkage$.keep(12, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(12, null, t);
            }
        }
        try {
            return (StringBuffer)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, argument);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static StringBuffer site$12(Object value, Object argument) {
        Linkage$ bound = Linkage$.cells.get(13);
        if (bound == null) {
            try {
                bound = Linkage$.keep(13, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(13, null, t);
            }
        }
        try {
            return (StringBuffer)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, argument);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static a_2 site$13(Object value) {
        Linkage$ bound = Linkage$.cells.get(14);
        if (bound == null) {
            try {
                bound = Linkage$.keep(14, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(14, null, t);
            }
        }
        try {
            return (a_2)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static a_2 site$14(Object value) {
        Linkage$ bound = Linkage$.cells.get(15);
        if (bound == null) {
            try {
                bound = Linkage$.keep(15, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(15, null, t);
            }
        }
        try {
            return (a_2)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static a_2 site$15(Object value) {
        Linkage$ bound = Linkage$.cells.get(16);
        if (bound == null) {
            try {
                bound = Linkage$.keep(16, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(16, null, t);
            }
        }
        try {
            return (a_2)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static String site$16(Object value) {
        Linkage$ bound = Linkage$.cells.get(17);
        if (bound == null) {
            try {
                bound = Linkage$.keep(17, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(17, null, t);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static StringBuffer site$17(Object value, Object argument) {
        Linkage$ bound = Linkage$.cells.get(18);
        if (bound == null) {
            try {
                bound = Linkage$.keep(18, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(18, null, t);
            }
        }
        try {
            return (StringBuffer)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, argument);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static StringBuffer site$18(Object value, Object argument) {
        Linkage$ bound = Linkage$.cells.get(19);
        if (bound == null) {
            try {
                bound = Linkage$.keep(19, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(19, null, t);
            }
        }
        try {
            return (StringBuffer)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, argument);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static StringBuffer site$19(Object value, Object argument) {
        Linkage$ bound = Linkage$.cells.get(20);
        if (bound == null) {
            try {
                bound = Linkage$.keep(20, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(20, null, t);
            }
        }
        try {
            return (StringBuffer)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, argument);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static String site$20(Object value) {
        Linkage$ bound = Linkage$.cells.get(21);
        if (bound == null) {
            try {
                bound = Linkage$.keep(21, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(21, null, t);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static StringBuffer site$21(Object value, Object argument) {
        Linkage$ bound = Linkage$.cells.get(22);
        if (bound == null) {
            try {
                bound = Linkage$.keep(22, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(22, null, t);
            }
        }
        try {
            return (StringBuffer)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, argument);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static StringBuffer site$22(Object value, Object argument) {
        Linkage$ bound = Linkage$.cells.get(23);
        if (bound == null) {
            try {
                bound = Linkage$.keep(23, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(23, null, t);
            }
        }
        try {
            return (StringBuffer)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, argument);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static StringBuffer site$23(Object value, Object argument) {
        Linkage$ bound = Linkage$.cells.get(24);
        if (bound == null) {
            try {
                bound = Linkage$.keep(24, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(24, null, t);
            }
        }
        try {
            return (StringBuffer)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, argument);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static a_2 site$24(Object value) {
        Linkage$ bound = Linkage$.cells.get(25);
        if (bound == null) {
            try {
                bound = Linkage$.keep(25, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(25, null, t);
            }
        }
        try {
            return (a_2)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * Call-site type for requests to the factory for a d_2 used by the write methods.
     */
    private static java.lang.invoke.MethodType type$6() {
        Class<?>[] proxy = {
            Object.class
        };
        return java.lang.invoke.MethodType.methodType(d_2.class, proxy);
    }
    
    /**
     * d_2 request for the OutputStream write form, cached in cell 26.
     */
    private static d_2 site$25(Object value) {
        Linkage$ bound = Linkage$.cells.get(26);
        if (bound == null) {
            try {
                bound = Linkage$.keep(26, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(26, null, t);
            }
        }
        try {
            return (d_2)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static String site$26(Object value) {
        Linkage$ bound = Linkage$.cells.get(27);
        if (bound == null) {
            try {
                bound = Linkage$.keep(27, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(27, null, t);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static StringBuffer site$27(Object value, Object argument) {
        Linkage$ bound = Linkage$.cells.get(28);
        if (bound == null) {
            try {
                bound = Linkage$.keep(28, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(28, null, t);
            }
        }
        try {
            return (StringBuffer)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, argument);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static StringBuffer site$28(Object value, Object argument) {
        Linkage$ bound = Linkage$.cells.get(29);
        if (bound == null) {
            try {
                bound = Linkage$.keep(29, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(29, null, t);
            }
        }
        try {
            return (StringBuffer)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, argument);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    private static StringBuffer site$29(Object value, Object argument) {
        Linkage$ bound = Linkage$.cells.get(30);
        if (bound == null) {
            try {
                bound = Linkage$.keep(30, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(30, null, t);
            }
        }
        try {
            return (StringBuffer)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value, argument);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * d_2 request for the Writer write form, cached in cell 31.
     */
    private static d_2 site$30(Object value) {
        Linkage$ bound = Linkage$.cells.get(31);
        if (bound == null) {
            try {
                bound = Linkage$.keep(31, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(31, null, t);
            }
        }
        try {
            return (d_2)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * Turns the StringWriter into the result of a(Object); it uses the last cell, 32.
     */
    private static String site$31(Object value) {
        Linkage$ bound = Linkage$.cells.get(32);
        if (bound == null) {
            try {
                bound = Linkage$.keep(32, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (final LinkageError t) {
                bound = Linkage$.keep(32, null, t);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)bound.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }
}

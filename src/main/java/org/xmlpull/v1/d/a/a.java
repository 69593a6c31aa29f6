/*
 * Adapts the object held in the inherited field a_ to the a_2 interface. Most methods forward a
 * call. The rest check an event type, read the current text and convert it to a double, float or
 * int. Nearly every library or a_ call goes through a private static invokeX wrapper, which links
 * a java.lang.invoke call site on first use and caches it in its own fixed slot of
 * CallSiteCache.cells. The bootstrap type those sites use is the signature LC declares: LC decodes
 * a class, a member name and a descriptor from an encoded string and resolves them through the
 * caller's Lookup. h, i, j and k first require event type 2 for a namespace and name, then hand
 * off to x, y, z and A to read and convert text.
 */
package org.xmlpull.v1.d.a;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.xmlpull.v1.d.a_2;

/**
 * Inherits a_ from c_2. Every instance method here reads or drives that single object, so calls on
 * one instance all act on the same object and see each other's effects.
 */
public class a extends c_2 implements a_2 {

	/**
	 * Hands parser straight to c_2. This class adds no instance state of its own, and every method
	 * below works through the inherited a_.
	 */
	public a(org.xmlpull.v1.a_2 parser) {
		super(parser);
	}
	
	@Override
	public String d(String s) {
		// Forwards s to a_ through call site 0 and returns its result unchanged.
		return invokeStrPair(a_, s);
	}

	/**
	 * Same shape as c(s, s1) but with a null middle argument, passed through call site 2.
	 */
	@Override
	public String e(String s) {
		return invokeStrTriple(a_, null, s);
	}
	
	/**
	 * Forwards both strings to a_ through call site 3.
	 */
	@Override
	public String c(String s, String s1) {
		return invokeStrTriple2(a_, s, s1);
	}

	/**
	 * Reads a whole element. It requires event type 2 for namespace and name, takes the text
	 * unless c() reports true, then requires event type 3 for the same pair. It returns null in
	 * the c() case, because f(namespace, name) is called there instead of reading text.
	 */
	@Override
	public String d(String namespace, String name) throws IOException, org.xmlpull.v1.b_2 {
		// A null name is rejected before e() runs, so no a_ call has been made by this method when
		// it throws.
		if (name == null) {
			throw new org.xmlpull.v1.b_2(b$a.l(""));
		}
		// e() calls a_.t() and then requires event type 2. The requirement for type 3 below runs
		// only after this succeeds.
		e(namespace, name);
		String s1 = null;
		// When c() is true, no text is read here; f() forwards the pair through call site 13
		// instead.
		if (c()) {
			f(namespace, name);
		} else {
			// Only this branch calls a_.s(), so s1 stays null on the other path.
			s1 = a_.s();
		}
		// Checks event type 3 against the same namespace and name, after the text has been read.
		a_.a(3, namespace, name);
		return s1;
	}

	/**
	 * Fetches a value from a_.b with two fixed arguments, then returns the comparison of a fixed
	 * string against that value, done through call site 4.
	 */
	@Override
	public boolean c() {
		String t = a_.b(b$a.y(""), b$a.y(""));
		return invokeBoolPair(b$a.y(""), t);
	}

	/**
	 * Returns a_'s result through call site 5 unchanged.
	 */
	@Override
	public String a() {
		return invokeStrSingle(a_);
	}

	/**
	 * Returns a_'s result through call site 6 unchanged.
	 */
	@Override
	public String b() {
		return invokeStrSingle2(a_);
	}

	/**
	 * Passes the int and both strings to a_ through call site 7, whose type keeps the int unboxed.
	 */
	@Override
	public boolean b(int i, String s, String s1) {
		return invokeBoolQuad(a_, i, s, s1);
	}

	/**
	 * Throws unless a_.t() returns 2. The message is built by appending a fixed text and then
	 * a_.g() to a fresh StringBuffer and converting the buffer, each step through its own call
	 * site (10, 9, then 8).
	 */
	@Override
	public void d() throws IOException, org.xmlpull.v1.b_2 {
		// a_.t() is called once and its result compared at once; each call of d() calls a_.t()
		// again.
		if (a_.t() != 2) {
			throw new org.xmlpull.v1.b_2(invokeStrSingle3(invokeBufPair(invokeBufPair2(new StringBuffer(), b$a.l("")), a_.g())));
		}		
	}

	/**
	 * Calls a_.t() for its effect and discards the value, then requires event type 2 with a null
	 * namespace and name s.
	 */
	@Override
	public void f(String s) throws IOException, org.xmlpull.v1.b_2 {
		a_.t();
		a_.a(2, null, s);
	}
	
	/**
	 * Same sequence as f(s) but with an explicit namespace. d(namespace, name) uses it as its
	 * first step.
	 */
	@Override
	public void e(String namespace, String name) throws IOException, org.xmlpull.v1.b_2 {
		a_.t();
		a_.a(2, namespace, name);
	}

	/**
	 * Forwards to a_ through call site 11. A() calls this when its check holds, before returning
	 * null.
	 */
	@Override
	public void r() {
		invokeVoidSingle(a_);
	}
	
	/**
	 * Null-namespace form of f(s, s1), sent through call site 12.
	 */
	@Override
	public void g(String s) {
		invokeVoidTriple(a_, null, s);
	}
	
	/**
	 * Forwards through call site 13; d(namespace, name) reaches this when c() is true.
	 */
	@Override
	public void f(String s, String s1) {
		invokeVoidTriple2(a_, s, s1);
	}

	/**
	 * Forwards both strings through call site 14 and returns the result.
	 */
	@Override
	public String g(String s, String s1) {
		return invokeStrTriple3(a_, s, s1);
	}

	/**
	 * Forwards to a_ through call site 15.
	 */
	@Override
	public void w() {
		invokeVoidSingle2(a_);
	}
	
	
	/**
	 * Reads text through a_.s() and converts it to a double. Only if the conversion throws
	 * NumberFormatException does it test the text for positive infinity, then negative infinity,
	 * then NaN, and it throws if none of them matches.
	 */
	public double x() throws IOException, org.xmlpull.v1.b_2 {
		String s = a_.s();
		
		try {
			// Call site 16. On success the method returns here and none of the fallback checks
			// run.
			return invokeDouble(s);
		}catch(NumberFormatException e) {
			// Each infinity test tries the text as read and, if that fails, the text after a
			// one-argument transform (call sites 19 and 22). A match on either form is enough.
			if(invokeBoolPair2(s, b$a.y("")) || invokeBoolPair3(invokeStrSingle4(s), b$a.y(""))) {
				return Double.POSITIVE_INFINITY;
			}
			if(invokeBoolPair4(s, b$a.y("")) || invokeBoolPair5(invokeStrSingle5(s), b$a.y(""))) {
				return Double.NEGATIVE_INFINITY;
			}
			// NaN is tested only against the raw text, with no transformed second form.
			if(invokeBoolPair6(s, b$a.y(""))){
				return Double.NaN;
			}
			// Nothing matched. The message joins a fixed prefix, the text and a fixed suffix, and
			// the b_2 carries this object and the original NumberFormatException as its cause.
			throw new org.xmlpull.v1.b_2(invokeStrSingle6(invokeBufPair3(invokeBufPair4(invokeBufPair5(new StringBuffer(), b$a.y("")), s), b$a.y(""))), this, e);
		}
	}
	
	/**
	 * Float twin of x(). It runs the checks in the same order but uses separate call sites 28 to
	 * 39, and takes its strings from b$a.l instead of b$a.y.
	 */
	public float y() throws IOException, org.xmlpull.v1.b_2 {
		String s = a_.s();
		
		try {
			// Returns on the first successful conversion; the checks below run only after a
			// NumberFormatException.
			return invokeFloat(s);
		}catch(NumberFormatException e) {
			if(invokeBoolPair7(s, b$a.l("")) || invokeBoolPair8(invokeStrSingle7(s), b$a.l(""))) {
				return Float.POSITIVE_INFINITY;
			}
			if(invokeBoolPair9(s, b$a.l("")) || invokeBoolPair10(invokeStrSingle8(s), b$a.l(""))) {
				return Float.NEGATIVE_INFINITY;
			}
			if(invokeBoolPair11(s, b$a.l(""))){
				return Float.NaN;
			}
			// Same message shape as in x() (prefix, text, suffix), with this object and the cause
			// attached.
			throw new org.xmlpull.v1.b_2(invokeStrSingle9(invokeBufPair6(invokeBufPair7(invokeBufPair8(new StringBuffer(), b$a.l("")), s), b$a.l(""))), this, e);
		}		
	}
	
	/**
	 * Converts i chars of string, starting at start, to a non-negative int. Up to nine chars are
	 * summed by hand; this cannot overflow, since the largest nine-digit value, 999999999, is
	 * below Integer.MAX_VALUE. Longer runs are cut out through call site 41 and handed to call
	 * site 40, and a NumberFormatException from that becomes a b_2.
	 */
	private int a(String string, int start, int i) throws org.xmlpull.v1.b_2 {
		// Ten or more digits can exceed int range, so they are not summed by hand.
		if (i > 9) {
			try {
				return invokeInt(invokeSubstring(string, start, start + i));
			} catch (NumberFormatException e) {				
				// Only the message, taken from the NumberFormatException through call site 42,
				// goes into the b_2; the exception itself is not attached.
				throw new org.xmlpull.v1.b_2(invokeStrSingle10(e));
			}
		}
		int result = 0;
		// e marks one past the last index. start itself is advanced, so the loop walks the range
		// in place.
		for (int e = start + i; start < e; start++) {
			char c = invokeCharAt(string, start);
			if (c >= '0' && c <= '9') {
				// Worked example for "427": 0*10+4 = 4, then 4*10+2 = 42, then 42*10+7 = 427.
				result = result * 10 + (c - '0');
				continue;
			}
			// Any char outside '0' to '9', such as a second sign or a space, ends the conversion
			// with a fixed message and no cause.
			throw new org.xmlpull.v1.b_2(b$a.y(""), this, null);
		}
		// With i of 0 this would return 0, but h() always passes at least one digit.
		return result;
	}
	
	/**
	 * Parses the whole string as a signed decimal int: an optional leading '-' or '+', then the
	 * digits, handed to a(). A negative string longer than nine chars skips the hand parser and
	 * goes straight to call site 46.
	 */
	private int h(String string) throws org.xmlpull.v1.b_2 {
		int length = invokeIntSingle(string);
		// The value from call site 44 is used as the string length. Zero means there is nothing to
		// parse, so a b_2 is thrown before index 0 is read.
		if (length == 0) {
			throw new org.xmlpull.v1.b_2(b$a.y(""), this, null);
		}

		boolean isNegative = false;
		int startAfterSign = 0;
		char sign = invokeCharAt2(string, 0);
		
		if(sign == '-') {
			isNegative = true;
			// The length here includes the '-'. So "-123456789" (ten chars) goes whole, sign
			// included, to call site 46, while "-12345678" (nine chars) continues to the hand
			// parser.
			if (length > 9) {
				try {
					return invokeIntSingle2(string);
				} catch (NumberFormatException e) {
					// The cause is not attached; only the message from call site 47 travels with
					// the b_2.
					throw new org.xmlpull.v1.b_2(invokeStrSingle11(e), this, null);
				}
			} 			
			startAfterSign ++;
		}else if(sign == '+') {
			// A '+' is skipped but leaves isNegative false, so "+42" yields 42.
			startAfterSign ++;
		}

		// A lone "-" or "+" leaves no digits: startAfterSign then equals length and the string is
		// rejected.
		if (startAfterSign >= length) {
			throw new org.xmlpull.v1.b_2(b$a.y(""), this, null);
		}

		// Worked example "-42": length 3, startAfterSign 1, digitCount 2; a() returns 42, which is
		// negated to -42.
		int digitCount = length - startAfterSign;
		int result = a(string, startAfterSign, digitCount);
		return isNegative ? -result : result;
	}
	
	/**
	 * Reads text through a_.s() and parses it with h(). A NumberFormatException that escapes h()
	 * is rewrapped as a b_2 carrying this object and the cause.
	 */
	public int z() throws IOException, org.xmlpull.v1.b_2 {	
		try {
			return h( a_.s());
		}catch(NumberFormatException e) {
			throw new org.xmlpull.v1.b_2(b$a.l(""), this, e);
		}
	}	
	
	/**
	 * Returns the text read by a_.s(). The exception is when the value a_.b gives for two fixed
	 * arguments compares true at call site 48: then r() is called and null is returned without
	 * reading text.
	 */
	public String A() throws IOException, org.xmlpull.v1.b_2 {
		String t = a_.b(b$a.l(""), b$a.l(""));
		if(invokeBoolPair12(b$a.l(""), t)) {
			r();
			return null;
		}
		return a_.s();
	}

	/**
	 * Requires event type 2 for the pair, then reads the text as a double through x().
	 */
	public double h(String namespace, String name) throws IOException, org.xmlpull.v1.b_2 {		
		a_.a(2, namespace, name);
		return x();
	}
	
	/**
	 * Requires event type 2 for the pair, then reads the text as a float through y().
	 */
	public float i(String namespace, String name) throws IOException, org.xmlpull.v1.b_2 {
		a_.a(2, namespace, name);
		return y();
	}
	
	/**
	 * Requires event type 2 for the pair, then parses the text as an int through z().
	 */
	public int j(String namespace, String name) throws IOException, org.xmlpull.v1.b_2 {
		a_.a(2, namespace, name);
		return z();
	}
	
	/**
	 * Requires event type 2 for the pair, then returns A()'s result, which may be null.
	 */
	public String k(String namespace, String name) throws IOException, org.xmlpull.v1.b_2 {
		a_.a(2, namespace, name);
		return A();
	}
	
	/**
	 * Bootstrap that turns an encoded string into a ConstantCallSite. The first eight chars of
	 * keyString form four ints. A keystream derived from them is XORed over encoded, and the
	 * decoded chars name a class, a member and a descriptor. These are resolved through lookup and
	 * the handle is adapted to type.
	 */
	private static Object LC( java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String keyString, java.lang.invoke.MethodType type, java.lang.String encoded ){
			    java.lang.invoke.MethodHandle handle = null;
			    // erred records a failed attempt. The loop repeats only when erred is true, and
			    // its next pass throws BootstrapMethodError at once, so there is a single
			    // resolution attempt.
			    boolean erred = false;
			    Exception exception = null;
			    do{
			        if( erred ){
			            throw new BootstrapMethodError();
			        }
			        try{
			            // Four 32-bit key words, each built from two chars of keyString with the
			            // odd-index char in the high 16 bits. A keyString shorter than eight chars
			            // makes the reads fail, and the catch below turns that into a
			            // BootstrapMethodError.
			            int keys[] = new int[4];
			            // Four running accumulators, all starting at zero and carried across the
			            // whole of encoded, so decoding each char depends on every refresh before
			            // it.
			            int r_pro_temp1 = 0;
			            int r_pro_temp2 = 0;
			            int r_pro_temp3 = 0;
			            int r_pro_temp4 = 0;
			            char keyAsChars[] = keyString.toCharArray();
			            // For example, char 0x0041 at index 0 and char 0x0042 at index 1 give
			            // keys[0] = 0x00420041.
			            keys[0] = ((int)keyAsChars[1])<<16|((int)keyAsChars[0]);
			            keys[1] = ((int)keyAsChars[3])<<16|((int)keyAsChars[2]);
			            keys[2] = ((int)keyAsChars[5])<<16|((int)keyAsChars[4]);
			            keys[3] = ((int)keyAsChars[7])<<16|((int)keyAsChars[6]);
			            char[]charseq = encoded.toCharArray();
			            // Decodes in place; charseq holds the plain chars once this loop ends.
			            for( int feedIdx= 0, count=charseq.length;feedIdx<count;feedIdx++){
			                // advance the key stream every eight chars
			                if( feedIdx%8==0){
			                    // Each refresh runs 48 rounds, cycling through keys with i%4 and
			                    // adding the round number i, so all four accumulators change
			                    // before the next block of eight chars is decoded.
			                    for( int i=0;i<=47;i++){
			                        r_pro_temp2 += r_pro_temp1 + (r_pro_temp1 << 6 ^ r_pro_temp1 >> 8) + (keys[i%4]+i);
			                        r_pro_temp1 += r_pro_temp2 + (r_pro_temp2 << 6 ^ r_pro_temp2 >> 8) + (keys[i%4]+i);
			                        r_pro_temp4 += r_pro_temp3 + (r_pro_temp3 << 6 ^ r_pro_temp3 >> 8) + (keys[i%4]+i);
			                        r_pro_temp3 += r_pro_temp4 + (r_pro_temp4 << 6 ^ r_pro_temp4 >> 8) + (keys[i%4]+i);
			                    }
			                }
			                // Positions 0, 2, 4 and 6 in a block take the high 16 bits of temp1 or
			                // temp3. Positions 1, 3, 5 and 7 take the low bits of temp2 or temp4,
			                // since the compound XOR on a char keeps only the low 16 bits.
			                switch(feedIdx%8){
			                    case 0 :
			                        charseq[feedIdx] ^= r_pro_temp1 >>16;
			                        break;
			                    case 1 :
			                        charseq[feedIdx] ^= r_pro_temp2;
			                        break;
			                        
			                    case 2 :
			                        charseq[feedIdx] ^= r_pro_temp3 >>16;
			                        break;
			                        
			                    case 3 :
			                        charseq[feedIdx] ^= r_pro_temp4;
			                        break;
			                    case 4 :
			                        charseq[feedIdx] ^= r_pro_temp1 >>16;
			                        break;
			                    case 5 :
			                        charseq[feedIdx] ^= r_pro_temp2;
			                        break;
			                    case 6 :
			                        charseq[feedIdx] ^= r_pro_temp3 >>16;
			                        break;
			                        
			                    case 7 :
			                        charseq[feedIdx] ^= r_pro_temp4;
			                        break;
			                }
			            }
			            // Decoded layout: char 0 selects the lookup kind, char 1 holds the class
			            // name length, and the class name follows from index 2. With a length of
			            // 5, the class name spans indices 2 to 6.
			            Class<?> owner =Class.forName( new String(charseq ,2,charseq[1]));
			            
			            // A value of 184 selects findStatic; any other value falls to the default
			            // branch and findVirtual.
			            int target_method_id= (int)charseq[0];
			            switch(target_method_id){
			                default : 
			                    // The member name length sits at index charseq[1]+2 and the name
			                    // starts right after it. Everything from the end of the name
			                    // onward is the method descriptor, resolved with this class's
			                    // loader. With charseq[1] = 5 and a name length of 3, the name is
			                    // indices 8 to 10 and the descriptor starts at 11.
			                    handle = lookup.findVirtual(owner, new String(charseq ,charseq[1]+3,charseq[charseq[1]+2]),java.lang.invoke.MethodType.fromMethodDescriptorString(new String(charseq ,charseq[1] + charseq[charseq[1]+2]+3,charseq.length-( charseq[1] + charseq[charseq[1]+2]+3)),a.class.getClassLoader()));
			                    break;
		case 184:
			handle = lookup.findStatic(owner, new String(charseq ,
					charseq[1] + 3, charseq[charseq[1] + 2]),
					java.lang.invoke.MethodType.fromMethodDescriptorString(
							new String(charseq ,
									charseq[1] + charseq[charseq[1] + 2] + 3,
									charseq.length
											- (charseq[1]
													+ charseq[charseq[1] + 2] + 3)),
							a.class.getClassLoader()));
				    }
			            // asType adapts the resolved handle to the call site's type, such as the
			            // Object parameters the wrappers pass, so their invokeExact calls match. A
			            // type that cannot be adapted throws here and is caught below.
			            handle=handle.asType(type);
			            erred = false;
			        }catch( Exception e ){
			            erred = true;
			            exception = e;
			        }
			            
			    }while(erred);
			    // The target of a ConstantCallSite is fixed once linked, and the calling wrapper
			    // caches the site, so each cell resolves only once.
			    return new java.lang.invoke.ConstantCallSite( handle );
	}

	/**
	 * Pattern shared by every invokeX wrapper: read its fixed cell, build and store the call site
	 * on first use, then call the target with invokeExact. The argument and return types must
	 * equal the MethodType given to site(), because invokeExact does not convert them.
	 */
	private static String invokeStrPair(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(0);
	    // A null cell means first use. Two threads may both build a site; keep() stores only the
	    // first, and both then use that one.
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeStrPair(),""),null );
	        }catch(LinkageError err){
	            // A LinkageError from linking is stored as well, so every later call on this cell
	            // rethrows the same error instead of retrying.
	            cache = CallSiteCache.keep(0,null,err);
	        }
	    }
	    
	    try{
	        // get() throws a stored error before the target is called. The String cast and the two
	        // Object arguments make the call shape equal the type typeStrPair() gives.
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        // pass() rethrows any Throwable from the target unchanged, checked ones included; the
	        // throw keyword here only satisfies the compiler.
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Resolves the static bootstrap method of this class once, with the type from bootstrapType(),
	 * and keeps it in cell 1 for every wrapper to share. No wrapper uses cell 1 for a call site,
	 * so new wrappers must skip that index.
	 */
	private static MethodHandle bootstrapHandle(){
	    CallSiteCache cache = CallSiteCache.cells.get(1);
	    if(cache ==null){
	        try{
	            cache =CallSiteCache.keep(1, MethodHandles.lookup().findStatic(a.class,"",bootstrapType() ) ,null);
	        }catch(ReflectiveOperationException err){
	            // Reflective failures become matching LinkageErrors through failure(), so cell 1
	            // only ever stores Errors, which get() can throw directly.
	            cache = CallSiteCache.keep( 1, null, CallSiteCache.failure(err));
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(1,null,err);
	        }
	    }
	    return (MethodHandle)cache.get();
	}

	/**
	 * Lookup, String, MethodType, String, returning Object: the parameters LC declares, in the
	 * order site() passes them.
	 */
	private static MethodType bootstrapType(){
	    Class<?> types[] = new Class<?>[4];
	    types[0]=MethodHandles.Lookup.class;
	    types[1]=String.class;
	    types[2]=MethodType.class;
	    types[3]=String.class;
	    return MethodType.methodType(Object.class,types);
	}

	/**
	 * Two Objects to String; only invokeStrPair uses it.
	 */
	private static MethodType typeStrPair(){
		Class<?>[] types=new Class<?>[2];
	    types[0]=Object.class;
	    types[1]=Object.class;
	    return MethodType.methodType(String.class,types);
	}

	/**
	 * Cell 2, same pattern as invokeStrPair with three Object arguments; e(s) passes a null middle
	 * argument here.
	 */
	private static String invokeStrTriple(Object _r_p1, Object _r_p2, Object _r_p3){
	    CallSiteCache cache = CallSiteCache.cells.get(2);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeStrTriple(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(2,null,err);
	        }
	    }
	    
	    try{
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2,_r_p3);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Three Objects to String; shared by cells 2, 3 and 14.
	 */
	private static MethodType typeStrTriple(){
		Class<?>[] types=new Class<?>[3];
	    types[0]=Object.class;
	    types[1]=Object.class;
	    types[2]=Object.class;
	    return MethodType.methodType(String.class,types);
	}

	/**
	 * Cell 3, used by c(s, s1). It links a separate site from cell 2 even though the two share a
	 * type.
	 */
	private static String invokeStrTriple2(Object _r_p1, Object _r_p2, Object _r_p3){
	    CallSiteCache cache = CallSiteCache.cells.get(3);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeStrTriple(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(3,null,err);
	        }
	    }
	    
	    try{
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2,_r_p3);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 4, used by c(); the boolean cast matches typeBoolPair().
	 */
	private static boolean invokeBoolPair(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(4);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBoolPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(4,null,err);
	        }
	    }
	    
	    try{
	        return (boolean)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Two Objects to boolean; shared by cells 4, 17, 18, 20, 21, 23, 29, 30, 32, 33, 35 and 48.
	 */
	private static MethodType typeBoolPair(){
		Class<?>[] types=new Class<?>[2];
	    types[0]=Object.class;
	    types[1]=Object.class;
	    return MethodType.methodType(boolean.class,types);
	}

	/**
	 * Cell 5, used by a().
	 */
	private static String invokeStrSingle(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(5);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeStrSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(5,null,err);
	        }
	    }
	    
	    try{
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Object to String; used by the single-argument String wrappers in cells 5, 6, 8, 19, 22, 24,
	 * 31, 34, 36, 42 and 47.
	 */
	private static MethodType typeStrSingle(){
		Class<?>[] types=new Class<?>[1];
	    types[0]=Object.class;
	    return MethodType.methodType(String.class,types);
	}

	/**
	 * Cell 6, used by b().
	 */
	private static String invokeStrSingle2(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(6);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeStrSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(6,null,err);
	        }
	    }
	    
	    try{
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 7. The second parameter stays a primitive int in the site type, so b(int, String,
	 * String) passes it without boxing.
	 */
	private static boolean invokeBoolQuad(Object _r_p1, int _r_p2, Object _r_p3, Object _r_p4){
	    CallSiteCache cache = CallSiteCache.cells.get(7);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBoolQuad(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(7,null,err);
	        }
	    }
	    
	    try{
	        return (boolean)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2,_r_p3,_r_p4);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	private static MethodType typeBoolQuad(){
		Class<?>[] types=new Class<?>[4];
	    types[0]=Object.class;
	    types[1]=int.class;
	    types[2]=Object.class;
	    types[3]=Object.class;
	    return MethodType.methodType(boolean.class,types);
	}

	/**
	 * Cell 8: the last step of d()'s error message, turning the built StringBuffer into the String
	 * given to b_2.
	 */
	private static String invokeStrSingle3(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(8);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeStrSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(8,null,err);
	        }
	    }
	    
	    try{
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 9: the second append in d(), adding a_.g() to the buffer.
	 */
	private static StringBuffer invokeBufPair(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(9);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBufPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(9,null,err);
	        }
	    }
	    
	    try{
	        return (StringBuffer)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Two Objects to StringBuffer. The buffer type in the result lets appends nest, as in d(), x()
	 * and y().
	 */
	private static MethodType typeBufPair(){
		Class<?>[] types=new Class<?>[2];
	    types[0]=Object.class;
	    types[1]=Object.class;
	    return MethodType.methodType(StringBuffer.class,types);
	}

	/**
	 * Cell 10: the first append in d(), applied to the fresh buffer.
	 */
	private static StringBuffer invokeBufPair2(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(10);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBufPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(10,null,err);
	        }
	    }
	    
	    try{
	        return (StringBuffer)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 11, used by r(). This is a void site, so there is no result to cast.
	 */
	private static void invokeVoidSingle(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(11);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeVoidSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(11, null,err);
	        }
	    }
	    try{
	        ((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }

	}

	/**
	 * Object to void; shared by cells 11 and 15.
	 */
	private static MethodType typeVoidSingle(){
		Class<?>[] types=new Class<?>[1];
	    types[0]=Object.class;
	    return MethodType.methodType(void.class,types);
	}

	/**
	 * Cell 12, used by g(s) with a null middle argument.
	 */
	private static void invokeVoidTriple(Object _r_p1, Object _r_p2, Object _r_p3){
	    CallSiteCache cache = CallSiteCache.cells.get(12);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeVoidTriple(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(12,null,err);
	        }
	    }
	    try{
	        ((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2,_r_p3);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }

	}

	/**
	 * Three Objects to void; shared by cells 12 and 13.
	 */
	private static MethodType typeVoidTriple(){
		Class<?>[] types=new Class<?>[3];
	    types[0]=Object.class;
	    types[1]=Object.class;
	    types[2]=Object.class;
	    return MethodType.methodType(void.class,types);
	}

	/**
	 * Cell 13, used by f(s, s1), and so by d(namespace, name) when c() is true.
	 */
	private static void invokeVoidTriple2(Object _r_p1, Object _r_p2, Object _r_p3){
	    CallSiteCache cache = CallSiteCache.cells.get(13);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeVoidTriple(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(13,null,err);
	        }
	    }
	    try{
	        ((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2,_r_p3);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }

	}

	/**
	 * Cell 14, used by g(s, s1).
	 */
	private static String invokeStrTriple3(Object _r_p1, Object _r_p2, Object _r_p3){
	    CallSiteCache cache = CallSiteCache.cells.get(14);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeStrTriple(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(14,null,err);
	        }
	    }
	    
	    try{
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2,_r_p3);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 15, used by w().
	 */
	private static void invokeVoidSingle2(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(15);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeVoidSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(15, null,err);
	        }
	    }
	    try{
	        ((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }

	}

	/**
	 * Cell 16: the first conversion in x(). A NumberFormatException from the target reaches x()
	 * unchanged through pass(), which is what lets x()'s catch run.
	 */
	private static double invokeDouble(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(16);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeDoubleSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(16,null,err);
	        }
	    }
	    
	    try{
	        return (double)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Object to double; only cell 16 uses it.
	 */
	private static MethodType typeDoubleSingle(){
		Class<?>[] types=new Class<?>[1];
	    types[0]=Object.class;
	    return MethodType.methodType(double.class,types);
	}

	/**
	 * Cell 17: the positive-infinity test in x() on the raw text.
	 */
	private static boolean invokeBoolPair2(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(17);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBoolPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(17,null,err);
	        }
	    }
	    
	    try{
	        return (boolean)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 18: the positive-infinity test in x() on the text transformed by cell 19.
	 */
	private static boolean invokeBoolPair3(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(18);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(18, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBoolPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(18,null,err);
	        }
	    }
	    
	    try{
	        return (boolean)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 19: produces the transformed text that cell 18 compares.
	 */
	private static String invokeStrSingle4(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(19);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeStrSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(19,null,err);
	        }
	    }
	    
	    try{
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 20: the raw-text test for negative infinity in x().
	 */
	private static boolean invokeBoolPair4(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(20);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBoolPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(20,null,err);
	        }
	    }
	    
	    try{
	        return (boolean)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 21: the negative-infinity test in x() on the text transformed by cell 22.
	 */
	private static boolean invokeBoolPair5(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(21);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(21, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBoolPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(21,null,err);
	        }
	    }
	    
	    try{
	        return (boolean)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 22: the transform feeding cell 21.
	 */
	private static String invokeStrSingle5(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(22);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(22, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeStrSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(22,null,err);
	        }
	    }
	    
	    try{
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 23: the only NaN test in x().
	 */
	private static boolean invokeBoolPair6(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(23);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(23, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBoolPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(23,null,err);
	        }
	    }
	    
	    try{
	        return (boolean)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 24: turns x()'s error buffer into the message String.
	 */
	private static String invokeStrSingle6(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(24);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(24, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeStrSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(24,null,err);
	        }
	    }
	    
	    try{
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 25: the outer append in x()'s message, adding the suffix.
	 */
	private static StringBuffer invokeBufPair3(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(25);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(25, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBufPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(25,null,err);
	        }
	    }
	    
	    try{
	        return (StringBuffer)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 26: appends the text that failed to convert.
	 */
	private static StringBuffer invokeBufPair4(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(26);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(26, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBufPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(26,null,err);
	        }
	    }
	    
	    try{
	        return (StringBuffer)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 27: appends the prefix to the fresh buffer.
	 */
	private static StringBuffer invokeBufPair5(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(27);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(27, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBufPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(27,null,err);
	        }
	    }
	    
	    try{
	        return (StringBuffer)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 28: the first conversion in y(). A NumberFormatException from it reaches y() unchanged
	 * and starts the fallback checks.
	 */
	private static float invokeFloat(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(28);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(28, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeFloatSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(28,null,err);
	        }
	    }
	    
	    try{
	        return (float)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Object to float; only cell 28 uses it.
	 */
	private static MethodType typeFloatSingle(){
		Class<?>[] types=new Class<?>[1];
	    types[0]=Object.class;
	    return MethodType.methodType(float.class,types);
	}

	/**
	 * Cells 29 to 35 mirror cells 17 to 23 for y(); this one is the raw positive-infinity test.
	 */
	private static boolean invokeBoolPair7(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(29);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(29, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBoolPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(29,null,err);
	        }
	    }
	    
	    try{
	        return (boolean)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 30: the positive-infinity test on the text transformed by cell 31.
	 */
	private static boolean invokeBoolPair8(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(30);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(30, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBoolPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(30,null,err);
	        }
	    }
	    
	    try{
	        return (boolean)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 31: the transform for y()'s first test.
	 */
	private static String invokeStrSingle7(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(31);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(31, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeStrSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(31,null,err);
	        }
	    }
	    
	    try{
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 32: the raw negative-infinity test in y().
	 */
	private static boolean invokeBoolPair9(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(32);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(32, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBoolPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(32,null,err);
	        }
	    }
	    
	    try{
	        return (boolean)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 33: the negative-infinity test on the text transformed by cell 34.
	 */
	private static boolean invokeBoolPair10(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(33);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(33, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBoolPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(33,null,err);
	        }
	    }
	    
	    try{
	        return (boolean)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 34: the transform for y()'s second test.
	 */
	private static String invokeStrSingle8(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(34);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(34, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeStrSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(34,null,err);
	        }
	    }
	    
	    try{
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 35: the NaN test in y().
	 */
	private static boolean invokeBoolPair11(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(35);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(35, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBoolPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(35,null,err);
	        }
	    }
	    
	    try{
	        return (boolean)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 36: builds y()'s final message String.
	 */
	private static String invokeStrSingle9(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(36);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(36, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeStrSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(36,null,err);
	        }
	    }
	    
	    try{
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 37: the outer append in y()'s message, adding the suffix.
	 */
	private static StringBuffer invokeBufPair6(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(37);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(37, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBufPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(37,null,err);
	        }
	    }
	    
	    try{
	        return (StringBuffer)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 38: appends the failed text.
	 */
	private static StringBuffer invokeBufPair7(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(38);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(38, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBufPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(38,null,err);
	        }
	    }
	    
	    try{
	        return (StringBuffer)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 39: appends the prefix to the fresh buffer.
	 */
	private static StringBuffer invokeBufPair8(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(39);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(39, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBufPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(39,null,err);
	        }
	    }
	    
	    try{
	        return (StringBuffer)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 40: converts the substring from cell 41 when a() sees more than nine digits; a()
	 * catches its NumberFormatException.
	 */
	private static int invokeInt(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(40);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(40, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeIntSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(40,null,err);
	        }
	    }
	    
	    try{
	        return (int)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Object to int; shared by cells 40, 44 and 46.
	 */
	private static MethodType typeIntSingle(){
		Class<?>[] types=new Class<?>[1];
	    types[0]=Object.class;
	    return MethodType.methodType(int.class,types);
	}

	/**
	 * Cell 41: takes start and end as primitive ints; a() passes start and start + i.
	 */
	private static String invokeSubstring(Object _r_p1, int _r_p2, int _r_p3){
	    CallSiteCache cache = CallSiteCache.cells.get(41);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(41, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeSubstring(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(41,null,err);
	        }
	    }
	    
	    try{
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2,_r_p3);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	private static MethodType typeSubstring(){
		Class<?>[] types=new Class<?>[3];
	    types[0]=Object.class;
	    types[1]=int.class;
	    types[2]=int.class;
	    return MethodType.methodType(String.class,types);
	}

	/**
	 * Cell 42: extracts the message that a() puts in its b_2.
	 */
	private static String invokeStrSingle10(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(42);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(42, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeStrSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(42,null,err);
	        }
	    }
	    
	    try{
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 43: returns a char for the given index, once per iteration of a()'s loop.
	 */
	private static char invokeCharAt(Object _r_p1, int _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(43);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(43, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeCharAt(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(43,null,err);
	        }
	    }
	    
	    try{
	        return (char)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Object and int to char; shared by cells 43 and 45.
	 */
	private static MethodType typeCharAt(){
		Class<?>[] types=new Class<?>[2];
	    types[0]=Object.class;
	    types[1]=int.class;
	    return MethodType.methodType(char.class,types);
	}

	/**
	 * Cell 44: gives h() the value it treats as the string length.
	 */
	private static int invokeIntSingle(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(44);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(44, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeIntSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(44,null,err);
	        }
	    }
	    
	    try{
	        return (int)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 45: h() reads index 0 through this to find a sign; it is a separate site from cell 43.
	 */
	private static char invokeCharAt2(Object _r_p1, int _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(45);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(45, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeCharAt(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(45,null,err);
	        }
	    }
	    
	    try{
	        return (char)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 46: the whole-string conversion for negative inputs longer than nine chars.
	 */
	private static int invokeIntSingle2(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(46);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(46, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeIntSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(46,null,err);
	        }
	    }
	    
	    try{
	        return (int)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 47: the message for the b_2 thrown when cell 46 fails.
	 */
	private static String invokeStrSingle11(Object _r_p1){
	    CallSiteCache cache = CallSiteCache.cells.get(47);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(47, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeStrSingle(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(47,null,err);
	        }
	    }
	    
	    try{
	        return (String)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * Cell 48: the check in A() that chooses between calling r() and returning null, or reading
	 * text.
	 */
	private static boolean invokeBoolPair12(Object _r_p1, Object _r_p2){
	    CallSiteCache cache = CallSiteCache.cells.get(48);
	    if(cache ==null){
	        try{
	            cache = CallSiteCache.keep(48, CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(), "" ,typeBoolPair(),""),null );
	        }catch(LinkageError err){
	            cache = CallSiteCache.keep(48,null,err);
	        }
	    }
	    
	    try{
	        return (boolean)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact(_r_p1,_r_p2);
	    }catch(Throwable e){
	        throw CallSiteCache.pass(e);
	    }
	}

	/**
	 * One immutable entry per linked site: a value (a CallSite, or in cell 1 a MethodHandle) or
	 * the LinkageError from linking it. Entries are written once through compareAndSet and never
	 * replaced.
	 */
	private static final class CallSiteCache {

	    /**
	     * Size 49 covers indices 0 to 48. A new wrapper needs an unused index and a larger array,
	     * or reading its cell throws.
	     */
	    final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache>(49);
	    final Object value;
	    final LinkageError error;
	    CallSiteCache(Object _r_p1,LinkageError _r_p2){
	        value =_r_p1;
	        error =_r_p2;
	    }
	    /**
	     * Stores the entry only if the cell is still empty, then returns whatever the cell holds,
	     * which may be another thread's entry. Callers must use the returned object, not the one
	     * they built.
	     */
	    static CallSiteCache keep(int cell, Object value, LinkageError error){
	        cells.compareAndSet(cell, null, new CallSiteCache(value,error));
	        return cells.get(cell);

	    }
	    /**
	     * Rethrows the stored error on every call, so a failed link fails the same way each time.
	     */
	    Object get(){
	        if(error!=null){
	            throw error;
	        }
	        return value;
	    }

	    /**
	     * Runs bootstrap with args (Lookup, name, MethodType, encoded) and checks that the result
	     * is a CallSite whose target type equals args[2], the MethodType. Errors pass through. Any
	     * other Throwable, including the ClassCastException below, is wrapped in
	     * BootstrapMethodError, a LinkageError, so the wrappers' catch still stores it.
	     */
	    static Object site(java.lang.invoke.MethodHandle bootstrap,Object... args){
	         try{
	            Object cs = bootstrap.invokeWithArguments(args);
	            if( ! (cs instanceof java.lang.invoke.CallSite)){
	                throw new ClassCastException();
	            }
	            // args[2] is the site type the wrapper supplied; a target of any other type would
	            // make the wrapper's invokeExact fail.
	            if( !((java.lang.invoke.CallSite)cs).getTarget().type().equals(args[2])){
	                throw new java.lang.invoke.WrongMethodTypeException();
	            }
	            return cs;
	        }catch(Error e){
	            throw e;
	        }catch(Throwable e){
	            throw new BootstrapMethodError(e);
	        }
	    }
	    static Object constant(java.lang.invoke.MethodHandle bootstrap,Object... args){
	         try{
	            if(bootstrap.type().parameterCount()<2){
	                throw new BootstrapMethodError();
	            }
	            if( bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class ){
	                throw new BootstrapMethodError();
	            }
	            return MethodHandles.identity(Class.class.cast(args[2])).invoke( bootstrap.invokeWithArguments(args));
	        }catch(Error e){
	            throw e;
	        }catch(Throwable e){
	            throw new BootstrapMethodError(e);
	        }
	    }
	    /**
	     * Maps a reflective failure to a LinkageError so it can be stored in a cell. A
	     * LinkageError cause is returned as it is. Otherwise IllegalAccessException,
	     * NoSuchMethodException and NoSuchFieldException each get their matching Error, and
	     * anything else becomes IncompatibleClassChangeError.
	     */
	    static LinkageError failure(ReflectiveOperationException err){
	        if( err.getCause() instanceof LinkageError){
	            return (LinkageError)err.getCause();
	        }
	        LinkageError le = new IncompatibleClassChangeError(err.getMessage());
	        if( err instanceof IllegalAccessException){
	            le = new IllegalAccessError( err.getMessage());
	        }
	        if( err instanceof NoSuchMethodException){
	            le = new NoSuchMethodError( err.getMessage());
	        }
	        if( err instanceof NoSuchFieldException){
	            le = new NoSuchFieldError( err.getMessage());
	        }
	        // The cause is the original cause when there is one, else the reflective exception
	        // itself.
	        le.initCause(err.getCause()==null?err:err.getCause());
	        return le;
	    }
	    /**
	     * Throws toss as an unchecked T; the cast is erased, so checked exceptions escape without
	     * being declared. It never returns, and the RuntimeException return type lets callers
	     * write throw pass(e).
	     */
	    static<T extends Throwable> RuntimeException pass(Throwable toss) throws T{
	        throw (T)toss;
	    }

	}

}

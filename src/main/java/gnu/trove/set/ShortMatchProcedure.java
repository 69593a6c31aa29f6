/*
 * Tests whether any short handed to this procedure satisfies a check against a ShortLinkedSet,
 * reaching that check through a method handle linked at run time instead of a direct call. The set
 * is stored at construction. execute passes each value, with the set, to visitSite and sets found
 * once any call returns true. visitSite links its call site once through bootstrapHandle and
 * bootstrapCallSite, and caches the result, or the LinkageError from linking, in a CallSiteLinkage
 * cell shared by all instances. Callers read isFound after the pass.
 */
package gnu.trove.set;

import gnu.trove.procedure.TShortProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ShortMatchProcedure implements TShortProcedure {
      
    /**
     * Sticky flag: the first true result sets it and nothing here clears it, so one instance
     * answers for one pass.
     */
    boolean found;
  	final ShortLinkedSet table;
    
    /**
     * Creates a procedure checking values against the specified set
     */
    ShortMatchProcedure(ShortLinkedSet table) {
  	  this.table = table;
      found = false;
    }
  
    /** {@inheritDoc} */
    @Override
    public boolean execute( short object ) {
      // A false result leaves found as it was; only a true result changes it.
      if (visitSite( table, object ))
        found = true;
      // Returning true lets the caller keep going, so values after a match are still visited.
      return true;
    }

    public boolean isFound() {
      return found;
    }
	/**
	 * Resolves an encoded call site: the name seeds a key stream that decodes the
	 * owner class, method name and descriptor packed into the last argument.
	 */
	private static Object bootstrapCallSite( MethodHandles.Lookup lkp, String bsmName, MethodType bsmType, String encoded ){
		// state becomes 2 at the start of the first attempt, so the body runs once: success
		// returns inside the loop, and a caught exception ends it and reaches the
		// BootstrapMethodError below.
		int state = 0;
		Exception lastError = null;
		while(state == 0){
			MethodHandle mh;
			try{
				state = 2;
				int mixA = 0;
				int mixB = 0;
				int mixC = 0;
				int mixD = 0;
				// Each key int packs two chars of the name, the higher-indexed char in the upper
				// 16 bits. The name needs at least eight chars, or the indexing throws and the
				// catch below handles it.
				int[] key = new int[4];
				char[] nameChars = bsmName.toCharArray();
				key[0] = nameChars[1] << 16 | nameChars[0];
				key[1] = nameChars[3] << 16 | nameChars[2];
				key[2] = nameChars[5] << 16 | nameChars[4];
				key[3] = nameChars[7] << 16 | nameChars[6];
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				// At every eighth char the four mixers are stirred 48 more rounds, so each block
				// of eight chars gets new values while the state carries over from earlier blocks.
				for( int index = 0 ; index < length; index++){
					if( index % 8 == 0 ){
  						for( int round = 0 ; round <= 47; round++){
							mixB += mixA + ( mixA << 6 ^ mixA >> 8 ) + ( key[ round % 4 ] + round );
        					mixA += mixB + ( mixB << 6 ^ mixB >> 8 ) + ( key[ round % 4 ] + round );
        					mixD += mixC + ( mixC << 6 ^ mixC >> 8 ) + ( key[ round % 4 ] + round );
        					mixC += mixD + ( mixD << 6 ^ mixD >> 8 ) + ( key[ round % 4 ] + round );
  						}
					}
					// Positions cycle through mixA, mixB, mixC, mixD twice per block; the upper 16
					// bits of mixA and mixC and the lower 16 bits of mixB and mixD are used,
					// because the char cast keeps only 16 bits.
					switch ( index % 8){
						case 0:{
							chars[index] = ( char )(mixA >> 16 ^ chars[index]);
							break;
						}
						case 1:{
							chars[index] = ( char )(mixB ^ chars[index]);
							break;
						}
						case 2:{
							chars[index] = ( char )(mixC >> 16 ^ chars[index]);
							break;
						}
						case 3:{
							chars[index] = ( char )(mixD ^ chars[index]);
							break;
						}
						case 4:{
							chars[index] = ( char )(mixA >> 16 ^ chars[index]);
							break;
						}
						case 5:{
							chars[index] = ( char )(mixB ^ chars[index]);
							break;
						}
						case 6:{
							chars[index] = ( char )(mixC >> 16 ^ chars[index]);
							break;
						}
						case 7:{
							chars[index] = ( char )(mixD ^ chars[index]);
							break;
						}
						default:
							break;
					}
				}
				// Decoded layout: char 0 picks the lookup kind, char 1 is the class name length n,
				// chars 2 to n+1 are the class name, char n+2 is the method name length m, the
				// next m chars are the name, and the rest is the method descriptor.
				Class<?> clazz = Class.forName(new String(chars, 2, chars[1]));
				String name = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
				String type = new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3));
				switch( chars[0] ){
					case '\u00b8':{
							mh = lkp.findStatic( clazz,name , MethodType.fromMethodDescriptorString(type, ShortMatchProcedure.class.getClassLoader()));
					}
					break;
					default:{
						mh = lkp.findVirtual( clazz,name , MethodType.fromMethodDescriptorString(type, ShortMatchProcedure.class.getClassLoader()));
					}
					break;
				}
				// asType adapts the handle to the requested site type and throws if no conversion
				// exists, so the returned site's target has exactly bsmType.
				mh = mh.asType(bsmType);
			}
			catch(Exception exception){
				lastError = exception;
				continue;
			}
			return new ConstantCallSite(mh);
		}
		throw new BootstrapMethodError();
	}
	/**
	 * The first call fills cell 0, and later calls reuse it; if linking failed, the stored
	 * LinkageError is thrown again on every call.
	 */
	static private boolean visitSite(Object owner,short value){
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 0 );
		if (linked == null) {
			try {
				linked = CallSiteLinkage.remember( 0 , CallSiteLinkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", visitType(), "" ), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.remember( 0 , null, error);
			}
		}
		try {
			final CallSite site = (CallSite) linked.getTarget();
			// invokeExact needs the exact (Object, short)boolean type, which makeSite checks
			// against visitType before the site is cached.
			boolean result = (boolean) site.getTarget().invokeExact( owner , value );
			return result;
		} catch (Throwable thrown) {
			// rethrow passes the throwable through unchanged, checked or not, without wrapping it.
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
	/**
	 * Caches the handle to the bootstrap method in cell 1, storing lookup failures as a
	 * LinkageError so every later call fails the same way.
	 */
	private static MethodHandle bootstrapHandle(){
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.remember( 1 , MethodHandles.lookup().findStatic(ShortMatchProcedure.class,"" , bootstrapType() ), null);
			}
			catch( ReflectiveOperationException error ){
				linked = CallSiteLinkage.remember( 1 , null, CallSiteLinkage.toError( error ) );
			}
			catch(LinkageError error){
				linked = CallSiteLinkage.remember( 1 , null, error );
			}
		}
		MethodHandle value = (MethodHandle) linked.getTarget();
		return value;
	} 
	private static MethodType bootstrapType(){
		Class<?>[] params = { MethodHandles.Lookup.class,String.class,MethodType.class,String.class };
		MethodType value = MethodType.methodType( Object.class, params);
		return value;
	}
	
	private static MethodType visitType(){
		Class<?>[] params = { Object.class , short.class};
		MethodType value = MethodType.methodType( boolean.class , params);
		return value;
	}
	/**
	* Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on each use.
	*/
	private static final class CallSiteLinkage {
		/**
		 * Two cells are used: 0 for the visit site and 1 for the bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(2);
		final Object value;
		final LinkageError error;
    	CallSiteLinkage( Object value, LinkageError error ) {
			this.value = value;
			this.error = error;
		}
		static CallSiteLinkage remember( int index, Object value, LinkageError error ) {
			// compareAndSet keeps the first entry stored; a thread that loses the race gets the
			// winner's entry back, so all callers share one outcome.
			cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
			return cells.get(index);
		}
		Object getTarget() {
			if (error != null) {
				throw error;
			} else {
				return value;
			}
		}
		
		/**
		* Constructs a call site
		*/
		static Object makeSite(MethodHandle bootstrap,Object... arguments) {
			Object retval;
			try {
				retval = bootstrap.invokeWithArguments(arguments);
				if (!(retval instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the requested MethodType; a site whose target has any other type
				// is rejected before it can be cached.
				if (!((CallSite) retval).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
			return retval;
		}
		
		/**
		* Constructs a constant value.
		*/
		static Object makeConstant(MethodHandle bootstrap,Object... arguments) {
			try {
				// The bootstrap must take at least two parameters with a Lookup first, or this
				// fails before invoking it.
				if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				// identity over the class in arguments[2] casts the bootstrap's result to that
				// type.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
			throw new BootstrapMethodError(thrown);
			}
		}
		/**
		* Converts ReflectiveOperationException to LinkageError
		*/
		static LinkageError toError(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as is; otherwise the exception kind picks the
			// error, with IncompatibleClassChangeError as the default.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			} else {
				LinkageError re = new IncompatibleClassChangeError(thrown.getMessage());
				if (thrown instanceof IllegalAccessException) {
					re = new IllegalAccessError(thrown.getMessage());
				}
				if (thrown instanceof NoSuchMethodException) {
					re = new NoSuchMethodError(thrown.getMessage());
				}
				if (thrown instanceof NoSuchFieldException) {
					re = new NoSuchFieldError(thrown.getMessage());
				}
				// The cause is the exception's own cause when it has one, else the exception
				// itself.
				re.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
				return re;
			}
		}
		// Throwable is a checked exception and not covered by the throws clause
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	} 
}

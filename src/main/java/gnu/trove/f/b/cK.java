/*
 * Writes each float it is handed into a shared StringBuilder, putting the bX$dz.y result between
 * consecutive values. Each write goes through a call site that is built on first use. A helper
 * looks up its slot in CallSiteLinker, and if the slot is empty it runs the private bootstrap to
 * build a ConstantCallSite. It then invokes that site's target with exact types. The bootstrap
 * decodes its descriptor string into a class, a method name and a method descriptor, and binds the
 * described static or virtual method. Slots are static, so all instances share one linkage, and a
 * failed linkage is stored and rethrown on every later call.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.FloatSeqOwner;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class cK implements gnu.trove.g.I
{

	/**
	 * Starts true and is cleared by the first value, so the leading value gets no separator; an
	 * instance is meant for one sequence, since it never resets.
	 */
	private boolean first;
	final StringBuilder builder;
	final FloatSeqOwner owner;
	
	public cK( FloatSeqOwner owner, StringBuilder builder ) {
		this.owner = owner;
		this.builder = builder;
		this.first = true;
	}

	@Override
	public boolean a( float value ) {
		// For the values 1.0, 2.0 and 3.0 the builder gets value, y result, value, y result,
		// value: two separators for three values, and none leading or trailing.
		if ( this.first ) {
			this.first = false;
		}
		else {
			append( this.builder, bX$dz.y("") );
		}
		
		appendFloat( this.builder, value );
		// Returns true on every call; nothing in this method stops early.
		return true;
	}
	
	
	// Decrypts the call-site descriptor with a key taken from the call name and binds the described method
	private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup caller, java.lang.String indyName, java.lang.invoke.MethodType type, java.lang.String indyArgs) {
	    // attempt becomes 2 before anything can throw, so the body runs once; any exception ends
	    // the loop and surfaces as a BootstrapMethodError with no cause.
	    int attempt = 0;
	    java.lang.Exception lastError = null;
	    while (attempt == 0) {
	      try {
	        attempt = 2;
	        int stateA = 0;
	        int stateB = 0;
	        int stateC = 0;
	        int stateD = 0;
	        int[] key = new int[4];
	        char[] nameChars = indyName.toCharArray();
	        // The key is made from the first eight chars of the call name, two per int with the
	        // odd-index char in the high half: 'A' then 'B' give 0x00420041; a name shorter than
	        // eight chars throws here and ends as BootstrapMethodError.
	        key[0] = (nameChars[1] << 16 | nameChars[0]);
	        key[1] = (nameChars[3] << 16 | nameChars[2]);
	        key[2] = (nameChars[5] << 16 | nameChars[4]);
	        key[3] = (nameChars[7] << 16 | nameChars[6]);
	        char[] data = indyArgs.toCharArray();
	        int length = data.length;
	        for(int pos = 0;pos < length;pos++) {
	          // At each multiple of eight the four state words go through 48 more mixing rounds,
	          // each adding key[round % 4] plus the round number; state carries over between
	          // blocks, so chars must be processed in order from position zero.
	          if (pos % 8 == 0) for(int round = 0;round <= 47;round++) { stateB += (stateA + (stateA << 6 ^ stateA >> 8) + (key[round % 4] + round)); stateA += (stateB + (stateB << 6 ^ stateB >> 8) + (key[round % 4] + round)); stateD += (stateC + (stateC << 6 ^ stateC >> 8) + (key[round % 4] + round)); stateC += (stateD + (stateD << 6 ^ stateD >> 8) + (key[round % 4] + round)); }
	          // Positions 0 and 4 take the high 16 bits of stateA, and 2 and 6 those of stateC;
	          // positions 1, 5, 3 and 7 take the low 16 bits of stateB and stateD, because the
	          // char cast drops the rest; XOR makes the same pass undo itself.
	          switch(pos % 8) { case 0: data[pos] = (char) (data[pos] ^ stateA >> 16); break; case 1: data[pos] = (char) (data[pos] ^ stateB); break; case 2: data[pos] = (char) (data[pos] ^ stateC >> 16); break; case 3: data[pos] = (char) (data[pos] ^ stateD); break; case 4: data[pos] = (char) (data[pos] ^ stateA >> 16); break; case 5: data[pos] = (char) (data[pos] ^ stateB); break; case 6: data[pos] = (char) (data[pos] ^ stateC >> 16); break; case 7: data[pos] = (char) (data[pos] ^ stateD); break; }
	          
	        }
	        java.lang.invoke.MethodHandle target = null;
	        // Decoded layout: data[0] selects the lookup, data[1] is the class name length n with
	        // the name from index 2, data[n+2] is the method name length m with the name from n+3,
	        // and the rest is the descriptor; with n=5, m=3 and 20 chars the class is 2..6, m sits
	        // at 7, the name is 8..10 and the descriptor is 11..19; 184 selects findStatic, and
	        // anything else selects findVirtual.
	        switch(data[0]) {
	          case 184:
	            target = caller.findStatic(java.lang.Class.forName(new java.lang.String(data, 2, data[1])), new java.lang.String(data, data[1] + 3, data[data[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(data, data[data[1] + 2] + data[1] + 3, data.length - (data[data[1] + 2] + data[1] + 3)), cK.class.getClassLoader()));
	            break;
	          default:
	            target = caller.findVirtual(java.lang.Class.forName(new java.lang.String(data, 2, data[1])), new java.lang.String(data, data[1] + 3, data[data[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(data, data[data[1] + 2] + data[1] + 3, data.length - (data[data[1] + 2] + data[1] + 3)), cK.class.getClassLoader()));
	        }
	        // asType adapts the handle to the type the call site asked for, so the later
	        // invokeExact with that type matches; the ConstantCallSite then keeps this target for
	        // good.
	        target = target.asType(type);
	        return new java.lang.invoke.ConstantCallSite(target);
	      }
	      catch(java.lang.Exception e) {
	        lastError = e;
	      }
	    }
	    throw new java.lang.BootstrapMethodError();
	  }

	/**
	 * Slot 0: on first use the bootstrap handle is called with a fresh lookup, a name, the
	 * (Object,Object)StringBuilder type and a descriptor string; a LinkageError is stored like a
	 * site, while other exceptions leave the slot empty so the next call retries.
	 */
	private static java.lang.StringBuilder append(java.lang.Object obj, java.lang.Object appendRef) {
	    final int idx = 0;
	    CallSiteLinker linked = CallSiteLinker.cells.get(idx);
	    if (linked == null) {
	      try {
	        linked = CallSiteLinker.keep(
	          idx, CallSiteLinker.site(bootstrapHandle(),
	          MethodHandles.lookup(),
	          "",
	          appendObjectType(),
	          ""), null);
	      }
	      catch (LinkageError error) {
	        linked = CallSiteLinker.keep(idx, null, error);
	      }
	    }
	
	    try {
	      // invokeExact needs the exact static type; the Object arguments and the StringBuilder
	      // cast match the type that site() checked the target has.
	      return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) linked.get()).getTarget().
	        invokeExact(obj, appendRef);
	    }
	    catch (java.lang.Throwable e) {
	      // pass always throws, so this throw only satisfies the compiler; the original Throwable
	      // leaves unwrapped.
	      throw CallSiteLinker.pass(e);
	    }
	  }
	  /**
	   * Slot 1 caches the handle of the private static bootstrap; reflective failures are turned
	   * into the matching LinkageError by failure() so they can be cached too.
	   */
	  private static java.lang.invoke.MethodHandle bootstrapHandle() {
	    final int idx = 1;
	    CallSiteLinker linked = CallSiteLinker.cells.get(idx);
	    if (linked == null) {
	      try {
	        linked =
	          CallSiteLinker.keep(idx, MethodHandles.lookup().
	            findStatic(cK.class, "", bootstrapType()), null);
	      }
	      catch (ReflectiveOperationException e) {
	        linked = CallSiteLinker.keep(idx, null, CallSiteLinker.failure(e));
	      }
	      catch (LinkageError error) {
	        linked = CallSiteLinker.keep(idx, null, error);
	      }
	    }
	    return (MethodHandle) linked.get();
	  }
	  
	  private static java.lang.invoke.MethodType bootstrapType() {
	    java.lang.Class<?>[] parameters = {MethodHandles.Lookup.class,
	      java.lang.String.class, MethodType.class, java.lang.String.class};
	    return MethodType.methodType(java.lang.Object.class, parameters);
	  }
	  private static java.lang.invoke.MethodType appendObjectType() {
	    java.lang.Class<?>[] parameters = {Object.class,
	      Object.class};
	    return MethodType.methodType(java.lang.StringBuilder.class, parameters);
	  }
	
	
	  /**
	   * Same scheme as append, using slot 2 and the (Object,float)StringBuilder type, so the float
	   * reaches the target unboxed.
	   */
	  private static java.lang.StringBuilder appendFloat(java.lang.Object obj, float floatArg) {
	    final int idx = 2;
	    CallSiteLinker linked = CallSiteLinker.cells.get(idx);
	    if (linked == null) {
	      try {
	        linked = CallSiteLinker.keep(
	          idx, CallSiteLinker.site(bootstrapHandle(),
	          MethodHandles.lookup(),
	          "",
	          appendFloatType(),
	          ""), null);
	      }
	      catch (LinkageError error) {
	        linked = CallSiteLinker.keep(idx, null, error);
	      }
	    }
	    try {
	      return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) linked.get()).getTarget().
	        invokeExact(obj, floatArg);
	    }
	    catch (java.lang.Throwable e) {
	      throw CallSiteLinker.pass(e);
	    }
	  }
	  private static java.lang.invoke.MethodType appendFloatType() {
	    java.lang.Class<?>[] parameters = {Object.class,
	      Float.TYPE};
	    return MethodType.methodType(java.lang.StringBuilder.class, parameters);
	  }
	
	  // Lazily links call sites and caches the result or the linkage error per slot
	  private static final class CallSiteLinker
	  {
	    /**
	     * One slot per call site: 0 for append, 1 for the bootstrap handle, 2 for appendFloat;
	     * once set, a slot never changes.
	     */
	    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells =
	      new java.util.concurrent.atomic.AtomicReferenceArray(3);
	    final java.lang.Object value;
	    final java.lang.LinkageError error;
	
	    CallSiteLinker(java.lang.Object value, java.lang.LinkageError error) {
	      this.value = value;
	      this.error = error;
	    }
	    /**
	     * compareAndSet lets only the first writer fill a slot; threads that lose the race read
	     * back the winner, so every caller sees one outcome.
	     */
	    static CallSiteLinker keep(int idx, java.lang.Object value, java.lang.LinkageError error) {
	      cells.compareAndSet(idx, null, new CallSiteLinker(value, error));
	      return cells.get(idx);
	    }
	    /**
	     * Holds either a value or an error, and rethrows the stored error on every call.
	     */
	    java.lang.Object get() {
	      if (this.error != null) {
	        throw this.error;
	      }
	      return this.value;
	    }
	    
	    /**
	     * objs[2] is the expected MethodType; a result that is not a CallSite, or whose target
	     * type differs, is rejected, and these and any non-Error throwable become
	     * BootstrapMethodError, a LinkageError the callers cache.
	     */
	    static java.lang.Object site(java.lang.invoke.MethodHandle handle, java.lang.Object... objs) {
	      try {
	        java.lang.Object site = handle.invokeWithArguments(objs);
	        if (!(site instanceof java.lang.invoke.CallSite)) {
	          throw new java.lang.ClassCastException();
	        }
	        if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(objs[2])) {
	          throw new java.lang.invoke.WrongMethodTypeException();
	        }
	        return site;
	      }
	      catch (Error ex) {
	        throw ex;
	      }
	      catch (Throwable e) {
	        throw new java.lang.BootstrapMethodError(e);
	      }
	    }
	    static java.lang.Object constant(java.lang.invoke.MethodHandle handle, java.lang.Object... objs) {
	      try {
	        if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
	        {
	          throw new java.lang.BootstrapMethodError();
	        }
	        return MethodHandles.identity((Class) objs[2]).invoke(handle.invokeWithArguments(objs));
	      }
	      catch (Error ex) {
	        throw ex;
	      }
	      catch (Throwable e) {
	        throw new java.lang.BootstrapMethodError(e);
	      }
	    }
	    
	    /**
	     * A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
	     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
	     * NoSuchFieldError and anything else to IncompatibleClassChangeError, chaining the cause,
	     * or the exception itself when there is none.
	     */
	    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException ex) {
	      if (ex.getCause() instanceof java.lang.LinkageError) {
	        return (java.lang.LinkageError) ex.getCause();
	      }
	      java.lang.LinkageError error =  new java.lang.IncompatibleClassChangeError(
	        ex.getMessage());
	      if ((ex instanceof java.lang.IllegalAccessException)) {
	        error = new java.lang.IllegalAccessError(ex.getMessage());
	      }
	      if ((ex instanceof java.lang.NoSuchMethodException)) {
	        error = new java.lang.NoSuchMethodError(ex.getMessage());
	      }
	      if ((ex instanceof java.lang.NoSuchFieldException)) {
	        error = new java.lang.NoSuchFieldError(ex.getMessage());
	      }
	      error.initCause((ex.getCause() == null) ? ex : ex.getCause());
	      return error;
	    }
	    /**
	     * The cast to T is erased, so a checked throwable leaves without a throws clause; at the
	     * call sites T is inferred as RuntimeException.
	     */
	    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
	      throw (T) thrown;
	    }
	  }

}

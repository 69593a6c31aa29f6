/*
 * Builds pull parsers and serializers for the xmlpull API: newPullParser tries an InterningParser
 * first, falls back to BaseParser, then switches on each enabled factory feature on the new
 * parser. The features map is read through three helpers that each link a method-handle call site
 * on first use and cache it in a shared atomic slot array, so later calls reuse the first stored
 * result. A failure to link is stored the same way and rethrown on every later call. The bootstrap
 * method decodes its target class, method name and descriptor from a string argument, using a key
 * built from the call-site name, and binds a constant call site to the method it finds.
 */
package org.xmlpull.doctype;

import java.util.Enumeration;

import org.xmlpull.v1.XmlPullParser;

public class PullParserFactory extends org.xmlpull.v1.XmlPullParserFactory
{
	
	/**
	 * Shared by all factory instances; once the fast parser fails to construct, every later call
	 * goes straight to BaseParser.
	 */
	protected static boolean useFastParser = true;
	
	@Override
	public org.xmlpull.v1.XmlPullParser newPullParser()
		throws org.xmlpull.v1.XmlPullParserException
	{
		XmlPullParser pp = null;
	    
		if( useFastParser ) {
			try {
				pp = new InterningParser();
			} 
			catch( Exception e ) {
				useFastParser = false; //don't try again
				//and fall back on the base parser below
			}
		}
		    
		// Reached when useFastParser was already false or when constructing the fast parser threw.
		if (pp == null) pp = new BaseParser();
	    
		// features is the inherited factory map; its keys and values are read through the linked
		// call sites below rather than by direct calls.
		Enumeration fk = featureKeys(features);
		while( fk.hasMoreElements() ) {
			String f = (String)fk.nextElement();
			Boolean e = (Boolean) featureValue(features, f);
			// Null or disabled values are skipped, so this loop only ever turns features on and
			// never sets one to false.
			if ( e != null && isEnabled(e) ) 
			{
				pp.setFeature( f, true );
			}
		}
		
		return pp;
	}

	@Override
	public org.xmlpull.v1.XmlSerializer newSerializer()
	{
		// Each call returns a new serializer; factory features are not applied to it.
		return new org.xmlpull.serializer.SerializerImpl();
	}

	// Decodes the target class, method name and descriptor from string1 (keyed by name)
	// and binds a constant call site to the resolved method.
	private static java.lang.Object bootstrap32(java.lang.invoke.MethodHandles.Lookup lookup,java.lang.String name,java.lang.invoke.MethodType type,java.lang.String string1)
	{
		// opq is set to 2 before any work, so the loop body runs once: on an exception, continue
		// leaves the loop and the BootstrapMethodError below is thrown.
		int opq=0;
		java.lang.Exception error=null;
		while (opq==0) {
			java.lang.invoke.MethodHandle target;
			try {
				opq=2;
				int k1=0;
				int op=0;
				int pu=0;
				int pub=0;
				int sy=0;
				int[] key=new int[4];
				char[] nametoks=name.toCharArray();
				// The first eight chars of the call-site name are packed two per int into the four
				// key words; a shorter name throws here and ends in BootstrapMethodError.
				key[0]=nametoks[1]<<16|nametoks[0];
				key[1]=nametoks[3]<<16|nametoks[2];
				key[2]=nametoks[5]<<16|nametoks[4];
				key[3]=nametoks[7]<<16|nametoks[6];
				char[] cdata=string1.toCharArray();
				int j=0;
				int k=cdata.length;
				while (j<k) {
					// At the start of every block of eight chars, the four running sums are
					// stirred through 48 rounds that mix in the key, so each block gets fresh mask
					// values.
					if (j%8==0) {
						for (k1=0;k1<=47;k1++) {
							op=op+(pu+(pu<<6^pu>>8)+(key[k1%4]+k1));
							pu=pu+(op+(op<<6^op>>8)+(key[k1%4]+k1));
							sy=sy+(pub+(pub<<6^pub>>8)+(key[k1%4]+k1));
							pub=pub+(sy+(sy<<6^sy>>8)+(key[k1%4]+k1));
						}
					}
					// Each position in the block XORs in one 16-bit slice: the high half of pu or
					// pub, or the low half of op or sy.
					switch (j%8) {
						case 0:cdata[j]^=(char)(pu>>16);
						break;
						case 1:cdata[j]^=(char)(op);
						break;
						case 2:cdata[j]^=(char)(pub>>16);
						break;
						case 3:cdata[j]^=(char)(sy);
						break;
						case 4:cdata[j]^=(char)(pu>>16);
						break;
						case 5:cdata[j]^=(char)(op);
						break;
						case 6:cdata[j]^=(char)(pub>>16);
						break;
						case 7:cdata[j]^=(char)(sy);
						break;
					}
					j++;
				}
				// The decoded layout is: cdata[0] selects the lookup kind, cdata[1] gives the
				// class-name length with the name after it, then a length char and the method
				// name, and the rest is the method descriptor.
				java.lang.Class<?> class2=java.lang.Class.forName(new java.lang.String(cdata,2,(int)cdata[1]));
				java.lang.invoke.MethodHandle t0=null;
				// Only this one selector value uses findStatic; any other value is looked up as an
				// instance method.
				switch (cdata[0]) {
					case ('\u00b8'):t0=lookup.findStatic(class2,new java.lang.String(cdata,cdata[1]+3,(int)cdata[(cdata[1]+2)]),java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(cdata,cdata[1]+cdata[(cdata[1]+2)]+3,cdata.length-(cdata[1]+cdata[(cdata[1]+2)]+3)),org.xmlpull.doctype.PullParserFactory.class.getClassLoader()));							
					break;
					default:t0=lookup.findVirtual(class2,new java.lang.String(cdata,cdata[1]+3,(int)cdata[(cdata[1]+2)]),java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(cdata,cdata[1]+cdata[(cdata[1]+2)]+3,cdata.length-(cdata[1]+cdata[(cdata[1]+2)]+3)),org.xmlpull.doctype.PullParserFactory.class.getClassLoader()));
				}
				// asType adapts the handle to the call-site type and throws if the two shapes
				// cannot be converted.
				target=t0.asType(type);
			}
			catch (java.lang.Exception e) {
				error=e;
				continue;
			}
			return new java.lang.invoke.ConstantCallSite(target);
		}
		throw new java.lang.BootstrapMethodError();
	}
	/**
	 * Slot 0 holds the call site: the first call links it through the bootstrap, or stores the
	 * LinkageError so that every later call rethrows it.
	 */
	private static Enumeration featureKeys(java.lang.Object arg0)
	{
		CallLinkage cl=CallLinkage.cells.get(0);
		if (cl==null) {
			try {
				cl=CallLinkage.keep(0,CallLinkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"",keysType(),""),null);
			}
			catch (java.lang.LinkageError e) {
				cl=CallLinkage.keep(0,null,e);
			}
		}
		try {
			// invokeExact needs the target type to be exactly (Object)Enumeration, which
			// CallLinkage.site checked at link time.
			return (Enumeration)((java.lang.invoke.CallSite)cl.get()).getTarget().invokeExact(arg0);
		}
		catch (java.lang.Throwable t) {
			// pass rethrows any Throwable as is, without wrapping it.
			throw CallLinkage.<java.lang.RuntimeException>pass(t);
		}
	}
	/**
	 * Slot 1 caches the handle to the bootstrap method itself, which the three linking helpers
	 * share; a reflective failure is turned into the matching LinkageError.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle()
	{
		CallLinkage cl=CallLinkage.cells.get(1);
		if (cl==null) {
			try {
				cl=CallLinkage.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(org.xmlpull.doctype.PullParserFactory.class,"",bootstrapType()),null);
			}
			catch (java.lang.ReflectiveOperationException e) {
				cl=CallLinkage.keep(1,null,CallLinkage.failure(e));
			}
			catch (java.lang.LinkageError e) {
				cl=CallLinkage.keep(1,null,e);
			}
		}
		return (java.lang.invoke.MethodHandle)cl.get();
	}
	/**
	 * The signature (Lookup, String, MethodType, String)Object is the one bootstrap32 declares.
	 */
	private static java.lang.invoke.MethodType bootstrapType()
	{
		java.lang.Class<?>[] arr=new java.lang.Class<?>[4];
		arr[0]=java.lang.invoke.MethodHandles.Lookup.class;
		arr[1]=java.lang.String.class;
		arr[2]=java.lang.invoke.MethodType.class;
		arr[3]=java.lang.String.class;
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class,arr);
	}
	private static java.lang.invoke.MethodType keysType()
	{
		java.lang.Class<?>[] arr=new java.lang.Class<?>[1];
		arr[0]=java.lang.Object.class;
		return java.lang.invoke.MethodType.methodType(Enumeration.class,arr);
	}
	/**
	 * Works like featureKeys but uses slot 2, for a two-argument lookup that returns Object.
	 */
	private static java.lang.Object featureValue(java.lang.Object arg0,java.lang.Object arg1)
	{
		CallLinkage cl=CallLinkage.cells.get(2);
		if (cl==null) {
			try {
				cl=CallLinkage.keep(2,CallLinkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"",valueType(),""),null);
			}
			catch (java.lang.LinkageError e) {
				cl=CallLinkage.keep(2,null,e);
			}
		}
		try {
			return (java.lang.Object)((java.lang.invoke.CallSite)cl.get()).getTarget().invokeExact(arg0,arg1);
		}
		catch (java.lang.Throwable t) {
			throw CallLinkage.<java.lang.RuntimeException>pass(t);
		}
	}
	private static java.lang.invoke.MethodType valueType()
	{
		java.lang.Class<?>[] arr=new java.lang.Class<?>[2];
		arr[0]=java.lang.Object.class;
		arr[1]=java.lang.Object.class;
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class,arr);
	}
	/**
	 * Slot 3; the call site returns a primitive boolean, and the newPullParser loop passes each
	 * Boolean feature value through it.
	 */
	private static boolean isEnabled(java.lang.Object arg0)
	{
		CallLinkage cl=CallLinkage.cells.get(3);
		if (cl==null) {
			try {
				cl=CallLinkage.keep(3,CallLinkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"",flagType(),""),null);
			}
			catch (java.lang.LinkageError e) {
				cl=CallLinkage.keep(3,null,e);
			}
		}
		try {
			return (boolean)((java.lang.invoke.CallSite)cl.get()).getTarget().invokeExact(arg0);
		}
		catch (java.lang.Throwable t) {
			throw CallLinkage.<java.lang.RuntimeException>pass(t);
		}
	}
	private static java.lang.invoke.MethodType flagType()
	{
		java.lang.Class<?>[] arr=new java.lang.Class<?>[1];
		arr[0]=java.lang.Object.class;
		return java.lang.invoke.MethodType.methodType(boolean.class,arr);
	}
	/**
	 * Each slot holds either a linked value or the error from linking, and is never replaced once
	 * set.
	 */
	private static final class CallLinkage
	{
		static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells=new java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage>(4);
		final java.lang.Object value;
		final java.lang.LinkageError error;
		CallLinkage(java.lang.Object value,java.lang.LinkageError error)
		{
			this.value=value;
			this.error=error;
		}
		static CallLinkage keep(int index,java.lang.Object value,java.lang.LinkageError error)
		{
			// If two threads link at once, compareAndSet keeps the first entry stored; reading the
			// slot back returns that entry, so all callers share one result.
			cells.compareAndSet(index,null,new CallLinkage(value,error));
			return cells.get(index);
		}
		java.lang.Object get()
		{
			if (error!=null)
				throw error;
			else
				return value;
		}
		/**
		 * Runs a bootstrap and checks that it returned a CallSite whose target type equals the
		 * requested type in args[2]; Errors pass through, and any other Throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap,java.lang.Object... args)
		{
			try {
				java.lang.Object retval=bootstrap.invokeWithArguments(args);
				if (!(retval instanceof java.lang.invoke.CallSite))
					throw new java.lang.ClassCastException();
				if (!((java.lang.invoke.CallSite)retval).getTarget().type().equals(args[2]))
					throw new java.lang.invoke.WrongMethodTypeException();
				return retval;
			}
			catch (java.lang.Error e) {
				throw e;
			}
			catch (java.lang.Throwable e) {
				throw new java.lang.BootstrapMethodError(e);
			}
		}
		/**
		 * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
		 * parameters, then converts its result to the class in args[2] through an identity handle.
		 */
		static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap,java.lang.Object... args)
		{
			try {
				if (bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=java.lang.invoke.MethodHandles.Lookup.class) {
					throw new java.lang.BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			}
			catch (java.lang.Error e) {
				throw e;
			}
			catch (java.lang.Throwable e) {
				throw new java.lang.BootstrapMethodError(e);
			}
		}
		/**
		 * Returns the cause when it is already a LinkageError; otherwise maps IllegalAccess,
		 * NoSuchMethod and NoSuchField to their Error counterparts, with
		 * IncompatibleClassChangeError as the default.
		 */
		static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e)
		{
			if (e.getCause() instanceof java.lang.LinkageError) {
				return (java.lang.LinkageError)e.getCause();
			}
			else {
				java.lang.LinkageError error=new java.lang.IncompatibleClassChangeError(e.getMessage());
				if (e instanceof java.lang.IllegalAccessException) {
					error=new java.lang.IllegalAccessError(e.getMessage());
				}
				if (e instanceof java.lang.NoSuchMethodException) {
					error=new java.lang.NoSuchMethodError(e.getMessage());
				}
				if (e instanceof java.lang.NoSuchFieldException) {
					error=new java.lang.NoSuchFieldError(e.getMessage());
				}
				error.initCause(e.getCause()==null?e:e.getCause());
				return error;
			}
		}
		/**
		 * The cast to the type variable T is erased, so the original throwable propagates
		 * unchanged; the return type only lets callers write throw.
		 */
		static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t)
		throws T
		{
			throw (T)t;
		}
	}
}

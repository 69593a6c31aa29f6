package gnu.trove.a;

import gnu.trove.charshort.CharToIntMap;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class aa extends AbstractSet{
	final CharToIntMap a;
	
	public aa(CharToIntMap map){
		this.a = map;
	}
	
	@Override
	public int size(){
		return a.map.size();
	}
	
	@Override
	public boolean isEmpty(){
		return isEmpty(a);
	}
	
	@Override
	public boolean contains(Object obj){
		if(obj instanceof Map.Entry){
			Object k = ((Map.Entry)obj).getKey();
			Object v = ((Map.Entry)obj).getValue();
			return
				containsKey(a, k)
				&&
				java.util.Objects.equals(fetchValue(a,k), v);
		}
		return false;
	}
	
	@Override
	public Iterator<Map.Entry<Character,Integer>> iterator(){
		return new ab(this);
	}

	public boolean a(Map.Entry<Character,Integer> e){
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean remove(Object obj){
		boolean contains;
		if(contains=contains(obj)){
			Character k = ((Map.Entry<Character,Integer>)obj).getKey();
			a.map.q_(unboxKey(a,k));
		}
		return contains;
	}
	
	@Override
	public boolean addAll(Collection c){
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void clear(){
		clearAll(a);
	}
	
	@Override
	public boolean add(Object e){
		return a((Map.Entry<Character,Integer>)e);
	}
	
	// Decodes the encoded method reference in data and binds it as a constant call site.
	private static Object bootstrap(MethodHandles.Lookup lookup,String name,MethodType type,String data){
		int state=0;
		while(state==0){
			try{
				state=2;
				MethodHandle handle=null;
				int mixA=0;
				int mixB=0;
				int mixC=0;
				int mixD=0;
				int[] key=new int[4];
				char[] nameChars=name.toCharArray();
				key[0]=(((int)nameChars[1]<<16)|(int)nameChars[0]);
				key[1]=(((int)nameChars[3]<<16)|(int)nameChars[2]);
				key[2]=(((int)nameChars[5]<<16)|(int)nameChars[4]);
				key[3]=(((int)nameChars[7]<<16)|(int)nameChars[6]);
				char[] decoded=data.toCharArray();
				int length=decoded.length;
				for(int index=0;index<length;index++){{
				if((index % 8)==0){
					for(int round=0;round<=47;round++){
						mixB+=mixA+((mixA<<6)^(mixA>>8))+(key[round%4]+round);
						mixA+=mixB+((mixB<<6)^(mixB>>8))+(key[round%4]+round);
						mixD+=mixC+((mixC<<6)^(mixC>>8))+(key[round%4]+round);
						mixC+=mixD+((mixD<<6)^(mixD>>8))+(key[round%4]+round);
					}
				}
				switch(index%8){
					case 0:
						decoded[index]=(char)((int)mixA>>16^(int)decoded[index]);
						break;
					case 1:
						decoded[index]=(char)((int)mixB^(int)decoded[index]);
						break;
					case 2:
						decoded[index]=(char)((int)mixC>>16^(int)decoded[index]);
						break;
					case 3:
						decoded[index]=(char)((int)mixD^(int)decoded[index]);
						break;
					case 4:
						decoded[index]=(char)((int)mixA>>16^(int)decoded[index]);
						break;
					case 5:
						decoded[index]=(char)((int)mixB^(int)decoded[index]);
						break;
					case 6:
						decoded[index]=(char)((int)mixC>>16^(int)decoded[index]);
						break;
					case 7:
						decoded[index]=(char)((int)mixD^(int)decoded[index]);
						break;
				}
			}}
				Class<?> owner=Class.forName(new String(decoded,2,(int)decoded[1]));
				switch((int)decoded[0]){
					case 184:
						handle=lookup.findStatic(owner,new String(decoded,(int)decoded[1]+3,(int)decoded[(int)decoded[1]+2]),MethodType.fromMethodDescriptorString(new String(decoded,(int)decoded[1]+(int)decoded[(int)decoded[1]+2]+3,decoded.length-((int)decoded[1]+(int)decoded[(int)decoded[1]+2]+3)),aa.class.getClassLoader()));
						break;
					default:
						handle=lookup.findVirtual(owner,new String(decoded,(int)decoded[1]+3,(int)decoded[(int)decoded[1]+2]),MethodType.fromMethodDescriptorString(new String(decoded,(int)decoded[1]+(int)decoded[(int)decoded[1]+2]+3,decoded.length-((int)decoded[1]+(int)decoded[(int)decoded[1]+2]+3)),aa.class.getClassLoader()));
						break;
				}
				return new ConstantCallSite(handle.asType(type));
			}catch(Exception failure){
				// any decoding or lookup failure ends in the error below
			}
		}
		throw new BootstrapMethodError();
	}
	private static boolean isEmpty(Object receiver){
		CallSiteLinker linked=CallSiteLinker.cells.get(0);
		if(linked==null){
			try{
				linked=CallSiteLinker.keep(0,CallSiteLinker.site(bootstrapHandle(),MethodHandles.lookup(),new String(""),isEmptyType(),new String("")),null);
			}catch(LinkageError error){
				linked=CallSiteLinker.keep(0,null,error);
			}
		}
		try{
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact((Object)receiver);
		}catch(Throwable thrown){
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodHandle bootstrapHandle(){
		CallSiteLinker linked=CallSiteLinker.cells.get(1);
		if(linked==null){
			try{
				linked=CallSiteLinker.keep(1,MethodHandles.lookup().findStatic(aa.class,new String(""),bootstrapType()),null);
			}catch(ReflectiveOperationException failure){
				linked=CallSiteLinker.keep(1,null,CallSiteLinker.failure(failure));
			}catch(LinkageError error){
				linked=CallSiteLinker.keep(1,null,error);
			}
		}
		return (MethodHandle)linked.get();
	}
	private static MethodType bootstrapType(){
		Class<?>[] parameters=new Class<?>[4];
		Class<?> lookupClass=MethodHandles.Lookup.class;
		parameters[0]=lookupClass;
		Class<?> nameClass=String.class;
		parameters[1]=nameClass;
		Class<?> typeClass=MethodType.class;
		parameters[2]=typeClass;
		Class<?> dataClass=String.class;
		parameters[3]=dataClass;
		Class<?> returnClass=Object.class;
		return MethodType.methodType(returnClass,parameters);
	}
	private static MethodType isEmptyType(){
		Class<?>[] parameters=new Class<?>[1];
		Class<?> receiverClass=Object.class;
		parameters[0]=receiverClass;
		Class<?> returnClass=boolean.class;
		return MethodType.methodType(returnClass,parameters);
	}
	private static boolean containsKey(Object receiver,Object argument){
		CallSiteLinker linked=CallSiteLinker.cells.get(2);
		if(linked==null){
			try{
				linked=CallSiteLinker.keep(2,CallSiteLinker.site(bootstrapHandle(),MethodHandles.lookup(),new String(""),pairBooleanType(),new String("")),null);
			}catch(LinkageError error){
				linked=CallSiteLinker.keep(2,null,error);
			}
		}
		try{
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact((Object)receiver,(Object)argument);
		}catch(Throwable thrown){
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType pairBooleanType(){
		Class<?>[] parameters=new Class<?>[2];
		Class<?> receiverClass=Object.class;
		parameters[0]=receiverClass;
		Class<?> argumentClass=Object.class;
		parameters[1]=argumentClass;
		Class<?> returnClass=boolean.class;
		return MethodType.methodType(returnClass,parameters);
	}
	private static boolean valueEquals(Object receiver,Object argument){
		CallSiteLinker linked=CallSiteLinker.cells.get(3);
		if(linked==null){
			try{
				linked=CallSiteLinker.keep(3,CallSiteLinker.site(bootstrapHandle(),MethodHandles.lookup(),new String(""),pairBooleanType(),new String("")),null);
			}catch(LinkageError error){
				linked=CallSiteLinker.keep(3,null,error);
			}
		}
		try{
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact((Object)receiver,(Object)argument);
		}catch(Throwable thrown){
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static Integer fetchValue(Object receiver,Object argument){
		CallSiteLinker linked=CallSiteLinker.cells.get(4);
		if(linked==null){
			try{
				linked=CallSiteLinker.keep(4,CallSiteLinker.site(bootstrapHandle(),MethodHandles.lookup(),new String(""),fetchType(),new String("")),null);
			}catch(LinkageError error){
				linked=CallSiteLinker.keep(4,null,error);
			}
		}
		try{
			return (Integer)((CallSite)linked.get()).getTarget().invokeExact((Object)receiver,(Object)argument);
		}catch(Throwable thrown){
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType fetchType(){
		Class<?>[] parameters=new Class<?>[2];
		Class<?> receiverClass=Object.class;
		parameters[0]=receiverClass;
		Class<?> argumentClass=Object.class;
		parameters[1]=argumentClass;
		Class<?> returnClass=Integer.class;
		return MethodType.methodType(returnClass,parameters);
	}
	private static char unboxKey(Object receiver,Object argument){
		CallSiteLinker linked=CallSiteLinker.cells.get(5);
		if(linked==null){
			try{
				linked=CallSiteLinker.keep(5,CallSiteLinker.site(bootstrapHandle(),MethodHandles.lookup(),new String(""),unboxType(),new String("")),null);
			}catch(LinkageError error){
				linked=CallSiteLinker.keep(5,null,error);
			}
		}
		try{
			return (char)((CallSite)linked.get()).getTarget().invokeExact((Object)receiver,(Object)argument);
		}catch(Throwable thrown){
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType unboxType(){
		Class<?>[] parameters=new Class<?>[2];
		Class<?> receiverClass=Object.class;
		parameters[0]=receiverClass;
		Class<?> argumentClass=Object.class;
		parameters[1]=argumentClass;
		Class<?> returnClass=char.class;
		return MethodType.methodType(returnClass,parameters);
	}
	private static void clearAll(Object receiver){
		CallSiteLinker linked=CallSiteLinker.cells.get(6);
		if(linked==null){
			try{
				linked=CallSiteLinker.keep(6,CallSiteLinker.site(bootstrapHandle(),MethodHandles.lookup(),new String(""),clearType(),new String("")),null);
			}catch(LinkageError error){
				linked=CallSiteLinker.keep(6,null,error);
			}
		}
		try{
			((CallSite)linked.get()).getTarget().invokeExact((Object)receiver);
		}catch(Throwable thrown){
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType clearType(){
		Class<?>[] parameters=new Class<?>[1];
		Class<?> receiverClass=Object.class;
		parameters[0]=receiverClass;
		Class<?> returnClass=void.class;
		return MethodType.methodType(returnClass,parameters);
	}
		
	private static final class CallSiteLinker{
		static final AtomicReferenceArray<CallSiteLinker> cells=new AtomicReferenceArray<CallSiteLinker>(7);
		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error){
			this.value=value;
			this.error=error;
		}

		static CallSiteLinker keep(int cell, Object value, LinkageError error){
			cells.compareAndSet(cell,null,new CallSiteLinker(value,error));
			return cells.get(cell);
		}

		Object get(){
			if(error!=null){
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object...arguments){
			Object made;
			try{
				made=(Object)bootstrap.invokeWithArguments(arguments);
				if(!(made instanceof CallSite)){
					throw new ClassCastException();
				}
				if(!((CallSite)made).getTarget().type().equals(arguments[2])){
					throw new WrongMethodTypeException();
				}
			}catch(Error e){
				throw e;
			}catch(Throwable err){
				throw new BootstrapMethodError(err);
			}
			return made;
		}

		static Object constant(MethodHandle bootstrap, Object...arguments){
			try{
				if(bootstrap.type().parameterCount()<2 || bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)arguments[2]).invoke((Object)bootstrap.invokeWithArguments(arguments));
			}catch(Error e){
				throw e;
			}catch(Throwable err){
				throw new BootstrapMethodError(err);
			}
		}

		static LinkageError failure(ReflectiveOperationException e){
			if(e.getCause() instanceof LinkageError){
				return (LinkageError)e.getCause();
			}
			LinkageError err=new IncompatibleClassChangeError(e.getMessage());
			if(e instanceof IllegalAccessException){
				err=new IllegalAccessError(e.getMessage());
			}
			if(e instanceof NoSuchMethodException){
				err=new NoSuchMethodError(e.getMessage());
			}
			if(e instanceof NoSuchFieldException){
				err=new NoSuchFieldError(e.getMessage());
			}
			err.initCause(e.getCause()==null ? e : e.getCause());
			return err;
		}

		static<T extends Throwable> RuntimeException pass(Throwable e) throws T{
			throw (T)e;
		}
	}
}

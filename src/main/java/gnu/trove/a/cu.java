package gnu.trove.a;

import gnu.trove.charshort.LongByteMapIterator;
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

public class cu extends AbstractSet{
    public final ct a;

    cu(ct map){
        this.a = map;
    }

    @Override
    public int size(){
        return a.b.size();
    }

    @Override
    public boolean isEmpty(){
		return isEmptyCall(a);
    }

    @Override
    public boolean contains(Object o){
        if(o instanceof Map.Entry){
            Object key = ((Map.Entry) o).getKey();
            Object value = ((Map.Entry) o).getValue();
			return containsKeyCall(a, key)
							&& java.util.Objects.equals(getValueCall(a, key), value);
        }else{
            return false;
        }
    }

    @Override
    public Iterator<Map.Entry<Long,Byte>> iterator(){
        return (Iterator) new LongByteMapIterator(this);
    }


    public boolean a(Map.Entry<Long,Byte> entry){
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o){
    	boolean result = false;
        if(contains(o)){
            Long key = (Long) ((Map.Entry) o).getKey();
            a.b.a_(unboxKeyCall(a, key));
            result = true;
        }
        return result;
    }

    @Override
    public boolean addAll(Collection collection){
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear(){
		clearCall(a);
    }

    @Override
    public boolean add(Object o){
        return a((Map.Entry<Long,Byte>) o);
    }

	// Decodes the target's owner, name and descriptor from info with a key taken from name
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String info){
		MethodHandle result = null;
		int state = 0;
		Exception caught = null;
		while( state == 0 ){
			try{
				state = 2;
			{
				int k0 = 0, k1 = 0, k2 = 0, k3 = 0;
				int[] key = new int[4];
	            char[] name_c = name.toCharArray();
	            key[0] = (name_c[0] | (((int)name_c[1])<<16));
	            key[1] = (name_c[2] | (((int)name_c[3])<<16));
	            key[2] = (name_c[4] | (((int)name_c[5])<<16));
	            key[3] = (name_c[6] | (((int)name_c[7])<<16));
	  			char[] data = info.toCharArray();
	  			int n = data.length;
				for(int j = 0; j < n; j ++){
					if(j % 8 == 0){
						for(int i = 0; i <= 47; i ++){
							k1 += k0 + ((k0 << 6) ^ (k0 >> 8)) + (key[i % 4] + i);
							k0 += k1 + ((k1 << 6) ^ (k1 >> 8)) + (key[i % 4] + i);
							k3 += k2 + ((k2 << 6) ^ (k2 >> 8)) + (key[i % 4] + i);
							k2 += k3 + ((k3 << 6) ^ (k3 >> 8)) + (key[i % 4] + i);
						}
					}
					switch(j % 8){
						case 0: data[j] ^= k0 >> 16;
								break;
						case 1: data[j] ^= k1;
								break;
						case 2: data[j] ^= k2 >> 16;
								break;
						case 3: data[j] ^= k3;
								break;
						case 4: data[j] ^= k0 >> 16;
								break;
						case 5: data[j] ^= k1;
								break;
						case 6: data[j] ^= k2 >> 16;
								break;
						case 7: data[j] ^= k3;
								break;
					}
				}
				MethodHandle method;
				Class owner = Class.forName(new String(data, 2, (int)data[1]));
				switch(data[0]){
					case '\u00b8': method = lookup.findStatic(owner, new String(data, data[1]+3, (int)data[data[1]+2]), MethodType.fromMethodDescriptorString(new String(data, data[1]+ (int)data[data[1]+2]+3, data.length-(data[1]+ (int)data[data[1]+2]+3)), cu.class.getClassLoader()));
							 break;
					default: method = lookup.findVirtual(owner, new String(data, data[1]+3, (int)data[data[1]+2]), MethodType.fromMethodDescriptorString(new String(data, data[1]+ (int)data[data[1]+2]+3, data.length-(data[1]+ (int)data[data[1]+2]+3)), cu.class.getClassLoader()));
							 break;
				}
				result = method.asType(type);
			}
			}catch(Exception ex){
				caught = ex;
				continue;
			}
			return new ConstantCallSite(result);
		}
		throw new BootstrapMethodError();
	}

	private static boolean isEmptyCall(Object java_lang_Object){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
		if( linkage == null ){
			try{
				linkage = CallSiteLinkage.keep(0, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), null);
			}catch( LinkageError ex ){
				linkage = CallSiteLinkage.keep(0, null, ex);
			}
		}
		try{
			return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(java_lang_Object);
		}catch( Throwable ex ){
			throw CallSiteLinkage.pass(ex);
		}
	}

	private static MethodHandle bootstrapHandle(){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
		if( linkage == null ){
			try{
			linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(cu.class, "", bootstrapType()), null);
			}catch( ReflectiveOperationException ex ){
			linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
			}catch( LinkageError ex ){
			linkage = CallSiteLinkage.keep(1, null, ex);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType bootstrapType(){
		Class<?>[] parameters = {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class,
			String.class,
		};
		return MethodType.methodType(Object.class, parameters);
	}

	// Holds each linked call site, or the error met while linking it
	private static final class CallSiteLinkage{
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(7);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error){
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int index, Object value, LinkageError error){
			cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
			return cells.get(index);
		}

		Object get(){
			if( error != null ){
				throw error;
			}
			return value;
		}

		static Object linkSite(MethodHandle bootstrap, Object caller, Object invokedName, Object invokedType, Object flags){
			try{
				Object site = bootstrap.invokeWithArguments(caller, invokedName, invokedType, flags);
				if( site instanceof CallSite ){
					if( !(((CallSite)site).getTarget().type().equals(invokedType)) ){
						throw new WrongMethodTypeException();
					}
					return site;
				}
				throw new ClassCastException();
			}catch( Error ex ){
				throw ex;
			}catch( Throwable ex ){
				throw new BootstrapMethodError(ex);
			}
		}

		static Object linkConstant(MethodHandle bootstrap, Object caller, Object name, Object type){
			try{
				if( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class ){
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)type).invoke(bootstrap.invokeWithArguments(caller, name, type));
			}catch( Error ex ){
				throw ex;
			}catch( Throwable ex ){
				throw new BootstrapMethodError(ex);
			}
		}

		static LinkageError failure(ReflectiveOperationException ex){
			if( ex.getCause() instanceof LinkageError ){
				return (LinkageError)ex.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
			if( ex instanceof IllegalAccessException ){
				error = new IllegalAccessError(ex.getMessage());
			}
			if( ex instanceof NoSuchMethodException ){
				error = new NoSuchMethodError(ex.getMessage());
			}
			if( ex instanceof NoSuchFieldException ){
				error = new NoSuchFieldError(ex.getMessage());
			}
			error.initCause(ex.getCause() == null ? ex : ex.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable ex) throws T{
			throw (T)ex;
		}
	}

	private static MethodType isEmptyType(){
		Class<?>[] parameters = {
			Object.class,
		};
		return MethodType.methodType(boolean.class, parameters);
	}

	private static boolean containsKeyCall(Object java_lang_Object, Object java_lang_Object2){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
		if( linkage == null ){
			try{
				linkage = CallSiteLinkage.keep(2, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", equalsValueType(), ""), null);
			}catch( LinkageError ex ){
				linkage = CallSiteLinkage.keep(2, null, ex);
			}
		}
		try{
			return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(java_lang_Object, java_lang_Object2);
		}catch( Throwable ex ){
			throw CallSiteLinkage.pass(ex);
		}
	}

	private static MethodType equalsValueType(){
		Class<?>[] parameters = {
			Object.class,
			Object.class,
		};
		return MethodType.methodType(boolean.class, parameters);
	}

	private static boolean equalsValueCall(Object java_lang_Object, Object java_lang_Object2){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
		if( linkage == null ){
			try{
				linkage = CallSiteLinkage.keep(3, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", equalsValueType(), ""), null);
			}catch( LinkageError ex ){
				linkage = CallSiteLinkage.keep(3, null, ex);
			}
		}
		try{
			return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(java_lang_Object, java_lang_Object2);
		}catch( Throwable ex ){
			throw CallSiteLinkage.pass(ex);
		}
	}

	private static Byte getValueCall(Object java_lang_Object, Object java_lang_Object2){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
		if( linkage == null ){
			try{
				linkage = CallSiteLinkage.keep(4, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", getValueType(), ""), null);
			}catch( LinkageError ex ){
				linkage = CallSiteLinkage.keep(4, null, ex);
			}
		}
		try{
			return (Byte)((CallSite)linkage.get()).getTarget().invokeExact(java_lang_Object, java_lang_Object2);
		}catch( Throwable ex ){
			throw CallSiteLinkage.pass(ex);
		}
	}

	private static MethodType getValueType(){
		Class<?>[] parameters = {
			Object.class,
			Object.class,
		};
		return MethodType.methodType(Byte.class, parameters);
	}

	private static long unboxKeyCall(Object java_lang_Object, Object java_lang_Object2){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
		if( linkage == null ){
			try{
				linkage = CallSiteLinkage.keep(5, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", unboxKeyType(), ""), null);
			}catch( LinkageError ex ){
				linkage = CallSiteLinkage.keep(5, null, ex);
			}
		}
		try{
			return (long)((CallSite)linkage.get()).getTarget().invokeExact(java_lang_Object, java_lang_Object2);
		}catch( Throwable ex ){
			throw CallSiteLinkage.pass(ex);
		}
	}

	private static MethodType unboxKeyType(){
		Class<?>[] parameters = {
			Object.class,
			Object.class,
		};
		return MethodType.methodType(long.class, parameters);
	}

	private static void clearCall(Object java_lang_Object){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
		if( linkage == null ){
			try{
				linkage = CallSiteLinkage.keep(6, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), null);
			}catch( LinkageError ex ){
				linkage = CallSiteLinkage.keep(6, null, ex);
			}
		}
		try{
			((CallSite)linkage.get()).getTarget().invokeExact(java_lang_Object);
		}catch( Throwable ex ){
			throw CallSiteLinkage.pass(ex);
		}
	}

	private static MethodType clearType(){
		Class<?>[] parameters = {
			Object.class,
		};
		return MethodType.methodType(void.class, parameters);
	}
}

/*
 * Presents the owner's entries as a java.util.Set view: size is read straight from the owner's b
 * field, while emptiness, key lookup, value lookup, removal and clearing each go through a lazily
 * linked call site. Each call site is built once by passing the bootstrap handle, a lookup, an
 * empty name, a method type and empty info into CallLinkage.site. The linked site, or the
 * LinkageError raised while linking it, is stored in a fixed slot of a shared atomic array so
 * later calls reuse it. The bootstrap method recovers a target class, method name and descriptor
 * from its info argument and wraps the resolved handle in a constant call site. Adding always
 * throws, and removal is checked with contains first.
 */
package gnu.trove.charshort;

import gnu.trove.a.J;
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

public class CharByteEntrySet extends AbstractSet {
    final J owner;

    public CharByteEntrySet(J decorator){
        owner=decorator;
    }
    /**
     * Size is the only query answered directly from owner.b rather than through a call site.
     */
    public int size(){
        return owner.b.size();
    }
    public boolean isEmpty(){
        return callIsEmpty(owner);
    }
    /**
     * An entry counts as present only when its key is found and the looked-up value equals the
     * entry's value under Objects.equals; anything that is not a Map.Entry gives false.
     */
    public boolean contains(Object element){
        if (element instanceof Map.Entry) {
            final Object key=((Map.Entry)element).getKey();
            final Object value=((Map.Entry)element).getValue();
            return callContainsKey(owner,key) && java.util.Objects.equals(callGetValue(owner,key),value);
        }
        return false;
    }
    public Iterator<Map.Entry<Character, Byte>> iterator(){
        return new L(this);
    }
    /**
     * Both add and addAll end in UnsupportedOperationException, so entries can be removed through
     * this view but never added.
     */
    public boolean addEntry(Map.Entry<Character, Byte> entry){
        throw new UnsupportedOperationException();
    }
    /**
     * Because contains runs first, an entry whose value differs from the stored one leaves the
     * owner untouched and returns false; the char returned by the removal call is then handed to
     * owner.b.a_.
     */
    public boolean remove(Object element){
        boolean value=false;
        if (contains(element)) {
            final Character key=(Character)((Map.Entry)element).getKey();
            owner.b.a_(callRemove(owner,key));
            value=true;
        }
        return value;
    }
    public boolean addAll(Collection collection){
        throw new UnsupportedOperationException();
    }
    public void clear(){
        callClear(owner);
    }
    @SuppressWarnings(value={"rawtypes","unchecked"}) public boolean add(Object element){
        return addEntry((Map.Entry)element);
    }
    // Builds a call site: the target class, method name and descriptor are decoded from info, keyed by name.
    private static Object 
    bootstrap(MethodHandles.Lookup lookup,String name,MethodType type,String 
    info){
        Throwable initializationError=null;
        try {
            int b0 = 0;
            int b1 = 0;
            int b2 = 0;
            int b3 = 0;
            // Packs the first eight chars of name into four ints, odd-indexed char in the high
            // half: 'a' (0x61) at index 0 and 'b' (0x62) at index 1 give 0x00620061. A name
            // shorter than eight chars throws an index exception, which the catch below turns into
            // BootstrapMethodError.
            final int[] keys = new int[4];
            final char[] nameChars = name.toCharArray();
            keys[0] = nameChars[1] << 16 | nameChars[0];
            keys[1] = nameChars[3] << 16 | nameChars[2];
            keys[2] = nameChars[5] << 16 | nameChars[4];
            keys[3] = nameChars[7] << 16 | nameChars[6];
            final char[] arr = info.toCharArray();
            final int endIndex = arr.length;
            for (int i = 0; i < endIndex; ++i) {
                // At the start of every block of eight chars the four accumulators are stirred by
                // 48 rounds mixing in keys[it % 4] + it; they carry over between blocks, so chars
                // must be processed in order from index 0.
                if (i % 8 == 0) {
                    int it = 0;
                    while (it <= 47) {
                        b1 += b0 + ((b0 << 6) ^ (b0 >> 8)) + (keys[it % 4] + it);
                        b0 += b1 + ((b1 << 6) ^ (b1 >> 8)) + (keys[it % 4] + it);
                        b3 += b2 + ((b2 << 6) ^ (b2 >> 8)) + (keys[it % 4] + it);
                        b2 += b3 + ((b3 << 6) ^ (b3 >> 8)) + (keys[it % 4] + it);
                        ++it;
                    }
                }
                // Positions 0 and 4 take the high half of b0, 1 and 5 the low half of b1, 2 and 6
                // the high half of b2, 3 and 7 the low half of b3; the default branch is
                // unreachable because i % 8 is always 0 to 7 here.
                switch (i % 8) {
                    case 0: {
                        arr[i] ^= (char)(b0 >> 16);
                        break;
                    }
                    case 1: {
                        arr[i] ^= (char)b1;
                        break;
                    }
                    case 2: {
                        arr[i] ^= (char)(b2 >> 16);
                        break;
                    }
                    case 3: {
                        arr[i] ^= (char)b3;
                        break;
                    }
                    case 4: {
                        arr[i] ^= (char)(b0 >> 16);
                        break;
                    }
                    case 5: {
                        arr[i] ^= (char)b1;
                        break;
                    }
                    case 6: {
                        arr[i] ^= (char)(b2 >> 16);
                        break;
                    }
                    case 7: {
                        arr[i] ^= (char)b3;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // Decoded layout: arr[0] picks the lookup kind, arr[1] is the class-name length with
            // the name starting at index 2, the char at arr[1] + 2 is the method-name length, the
            // method name follows, and the descriptor fills the rest. With arr[1] = 5 and arr[7] =
            // 3, the class name is 2..6, the method name 8..10, and the descriptor runs from 11 to
            // the end.
            final Class<?> clazz = Class.forName(new String(arr, 2, arr[1]));
            MethodHandle target;
            // Only the value 184 selects findStatic; any other value resolves a virtual method on
            // clazz, whose receiver becomes the handle's first parameter.
            switch (arr[0]) {
                case 184: {
                    target = lookup.findStatic(clazz,new String(arr, arr[1] + 3, arr[arr[1] + 2]),
                    MethodType.fromMethodDescriptorString(new String(arr, arr[1] + arr[arr[1] + 2] + 3, arr.length - (arr[1] + arr[arr[1] + 2] + 3)),CharByteEntrySet.class.getClassLoader()));
                    break;
                }
                default: {
                    target = lookup.findVirtual(clazz,new String(arr, arr[1] + 3, arr[arr[1] + 2]),
                    MethodType.fromMethodDescriptorString(new String(arr, arr[1] + arr[arr[1] + 2] + 3, arr.length - (arr[1] + arr[arr[1] + 2] + 3)),CharByteEntrySet.class.getClassLoader()));
                    break;
                }
            }
            // asType adapts the resolved handle to the requested type and throws if the types
            // cannot be converted; the call site is constant, so it never relinks.
            return new ConstantCallSite(target.asType(type));
        } catch (Exception e) {
            // Any Exception, lookup failures and index errors alike, ends in a
            // BootstrapMethodError that carries no cause.
            initializationError = e;
        }
        throw new BootstrapMethodError();
    }
    /**
     * Slot 0 holds the site; a BootstrapMethodError from site is a LinkageError, so a failed link
     * is stored too and every later call rethrows that same error instead of retrying.
     */
    private static boolean callIsEmpty(Object owner){
		CallLinkage cl = CallLinkage.cells.get(0);
		if (cl == null) {
			try {
				Object indy = CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",isEmptyType(),"");
				cl = CallLinkage.keep(0,indy,null);
			} catch (LinkageError re) {
				cl = CallLinkage.keep(0,null,re);
			}
		}
		// pass rethrows whatever the target throws unchanged, checked exceptions included, without
		// wrapping.
		try {return (boolean)((CallSite)cl.get()).getTarget().invokeExact(owner);} catch (Throwable th){throw CallLinkage.pass(th);}
    }
    /**
     * Slot 1 caches a handle to this class's static method of bootstrapType; reflective failures
     * are turned into LinkageErrors by failure and cached like a successful lookup.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle(){
		CallLinkage cl = CallLinkage.cells.get(1);
		if (cl == null) {
			try {
				MethodHandle mh = MethodHandles.lookup().findStatic(CharByteEntrySet.class,"",bootstrapType());
				cl = CallLinkage.keep(1,mh,null);
			} catch (ReflectiveOperationException fe) {
				cl = CallLinkage.keep(1,null,CallLinkage.failure(fe));
			} catch (LinkageError le) {
				cl = CallLinkage.keep(1,null,le);
			}
		}
		return (java.lang.invoke.MethodHandle)cl.get();
    }
    private static java.lang.invoke.MethodType bootstrapType(){return MethodType.methodType(Object.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,String.class});}
    private static java.lang.invoke.MethodType isEmptyType(){return MethodType.methodType(boolean.class,new Class<?>[]{Object.class});}
    /**
     * Slot 2, typed (Object, Object) returning boolean, gives the key test used by contains.
     */
    private static boolean callContainsKey(Object owner,Object key){
		CallLinkage cl = CallLinkage.cells.get(2);
		if (cl == null) {
			try {
				Object indy = CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",containsType(),"");
				cl = CallLinkage.keep(2,indy,null);
			} catch (LinkageError re) {
				cl = CallLinkage.keep(2,null,re);
			}
		}
		try {return (boolean)((CallSite)cl.get()).getTarget().invokeExact(owner,key);} catch (Throwable th){throw CallLinkage.pass(th);}
    }
    private static java.lang.invoke.MethodType containsType(){return MethodType.methodType(boolean.class,new Class<?>[]{Object.class,Object.class});}
    /**
     * Slot 3 links with the same two-argument boolean type as slot 2.
     */
    private static boolean callValueMatches(Object first,Object second){
		CallLinkage cl = CallLinkage.cells.get(3);
		if (cl == null) {
			try {
				Object indy = CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",containsType(),"");
				cl = CallLinkage.keep(3,indy,null);
			} catch (LinkageError re) {
				cl = CallLinkage.keep(3,null,re);
			}
		}
		try {return (boolean)((CallSite)cl.get()).getTarget().invokeExact(first,second);} catch (Throwable th){throw CallLinkage.pass(th);}
    }
    /**
     * Slot 4 returns a Byte, which contains compares with the entry's value through
     * Objects.equals.
     */
    private static Byte callGetValue(Object first,Object second){
		CallLinkage cl = CallLinkage.cells.get(4);
		if (cl == null) {
			try {
				Object indy = CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",getValueType(),"");
				cl = CallLinkage.keep(4,indy,null);
			} catch (LinkageError re) {
				cl = CallLinkage.keep(4,null,re);
			}
		}
		try {return (Byte)((CallSite)cl.get()).getTarget().invokeExact(first,second);} catch (Throwable th){throw CallLinkage.pass(th);}
    }
    private static java.lang.invoke.MethodType getValueType(){return MethodType.methodType(Byte.class,new Class<?>[]{Object.class,Object.class});}
    /**
     * Slot 5 returns a char, which remove passes on to owner.b.a_.
     */
    private static char callRemove(Object first,Object second){
		CallLinkage cl = CallLinkage.cells.get(5);
		if (cl == null) {
			try {
				Object indy = CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",removeType(),"");
				cl = CallLinkage.keep(5,indy,null);
			} catch (LinkageError re) {
				cl = CallLinkage.keep(5,null,re);
			}
		}
		try {return (char)((CallSite)cl.get()).getTarget().invokeExact(first,second);} catch (Throwable th){throw CallLinkage.pass(th);}
    }
    private static java.lang.invoke.MethodType removeType(){return MethodType.methodType(char.class,new Class<?>[]{Object.class,Object.class});}
    /**
     * Slot 6 links a void method taking the owner alone.
     */
    private static void callClear(Object owner){
		CallLinkage cl = CallLinkage.cells.get(6);
		if (cl == null) {
			try {
				Object indy = CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",clearType(),"");
				cl = CallLinkage.keep(6,indy,null);
			} catch (LinkageError re) {
				cl = CallLinkage.keep(6,null,re);
			}
		}
		try {((CallSite)cl.get()).getTarget().invokeExact(owner);} catch (Throwable th){throw CallLinkage.pass(th);}
    }
    private static java.lang.invoke.MethodType clearType(){return MethodType.methodType(void.class,new Class<?>[]{Object.class});}
	private static final class CallLinkage {
		/**
		 * Seven slots, one for each index 0 to 6 used above; a null slot means that site has not
		 * been linked yet.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;
		CallLinkage(Object value,LinkageError error){this.value = value;this.error = error;}
		/**
		 * compareAndSet installs only into an empty slot, so when two threads link at once the
		 * first stored result wins and both callers get it back.
		 */
		static CallLinkage keep(int i,Object site,LinkageError error){cells.compareAndSet(i,null,new CallLinkage(site,error));return cells.get(i);}
		/**
		 * A stored error is thrown on every get, so one failed link makes every later call through
		 * that slot fail the same way.
		 */
		Object get(){if (error != null) {throw error;}return value;}
		/**
		 * argv is lookup, name, type, info; the site's target type must equal argv[2] exactly, and
		 * non-Error throwables are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle mh,Object... argv){try {Object o = mh.invokeWithArguments(argv);if (!(o instanceof CallSite)){throw new ClassCastException();}if (!((CallSite)o).getTarget().type().equals(argv[2])){throw new WrongMethodTypeException();}return o;} catch (Error e){throw e;} catch (Throwable th){throw new BootstrapMethodError(th);}}
		/**
		 * Requires a handle with at least two parameters whose first is a Lookup, then casts the
		 * bootstrap result through an identity handle of the class in argv[2].
		 */
		static Object constant(MethodHandle mh,Object... argv){try {if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class){throw new BootstrapMethodError();}return MethodHandles.identity((Class<?>)argv[2]).invoke(mh.invokeWithArguments(argv));} catch (Error e){throw e;} catch (Throwable th){throw new BootstrapMethodError(th);}}
		/**
		 * A cause that is already a LinkageError is returned as is; otherwise the later instanceof
		 * checks override the IncompatibleClassChangeError default, and the cause is set to the
		 * exception's own cause or, failing that, the exception.
		 */
		static LinkageError failure(ReflectiveOperationException fe){Throwable cause = fe.getCause();if (cause instanceof LinkageError){return (LinkageError)cause;}LinkageError le = new IncompatibleClassChangeError(fe.getMessage());if (fe instanceof IllegalAccessException){le = new IllegalAccessError(fe.getMessage());}if (fe instanceof NoSuchMethodException){le = new NoSuchMethodError(fe.getMessage());}if (fe instanceof NoSuchFieldException){le = new NoSuchFieldError(fe.getMessage());}le.initCause(fe.getCause() == null ? fe : fe.getCause());return le;}
		/**
		 * The cast to T is erased, so any throwable escapes without being declared; the
		 * RuntimeException return type lets callers write throw pass(th).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable th) throws T{throw (T)th;}
	}
}

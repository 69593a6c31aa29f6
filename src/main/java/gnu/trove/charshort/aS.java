/*
 * An entry-set view over the map held in field a. Size comes from the map's inner store b, and
 * iterator() hands out aT iterators over this view. isEmpty, contains, the key conversion in
 * remove, and clear do not call the map directly. They go through private static helpers that each
 * link a method handle on first use, cache it in a CallSiteLinker slot and call it with
 * invokeExact. Adding is rejected: add and addAll both throw UnsupportedOperationException.
 */
package gnu.trove.charshort;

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

/**
 * Members not overridden here, such as equals, hashCode and toString, come from AbstractSet and
 * are built on size(), iterator() and contains().
 */
public class aS extends AbstractSet {
    /**
     * The backing map; its field b is the inner store that size, remove and the iterator reach
     * directly.
     */
    public final aR a;
    
    aS(aR map) {
        this.a = map;
    }
    
    @Override
    public int size() {
        // Reads the inner store on every call, so the result follows entries added or removed
        // through the map after this view was made.
        return a.b.size();
    }
    
    @Override
    public boolean isEmpty() {
        // Linked through slot 0; the target gets the map object and returns a boolean.
        return isEmpty(a);
    }
    
    @Override
    public boolean contains(Object o) {
        // Anything other than a Map.Entry, including null, fails instanceof and is reported as not
        // contained.
        if(o instanceof Map.Entry) {
            Object key = ((Map.Entry)o).getKey();
            Object value = ((Map.Entry)o).getValue();
            // The value is fetched (slot 3) only when the key lookup (slot 2) succeeds, and
            // Objects.equals lets a null entry value match a null stored value; for example, an
            // entry (k, null) with k present and valueFor returning null gives true.
            return containsKey(a,key) && java.util.Objects.equals(valueFor(a,key),value);
        }
        return false;
    }
    
    @Override
    public Iterator iterator() {
        // Each call builds a fresh aT bound to this set.
        return new aT(this);
    }
    
    
    /**
     * The only path behind add(Object); it always throws.
     */
    public boolean a(Map.Entry entry) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // Because remove reuses contains, an entry whose value differs from the stored value is
        // left in place and false is returned.
        if(contains(o)) {
            // The entry key is cast to Double and turned into a primitive through the slot-4
            // handle, and that double is what the store's c(...) receives.
            Double doubleKey = (Double)((Map.Entry)o).getKey();
            a.b.c(primitiveKey(a,doubleKey));
            modified = true;
        }
        return modified;
    }
    
    @Override
    public boolean addAll(Collection collection) {
        // Bulk adds are refused outright, the same as add.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void clear() {
        // Delegates to the handle linked in slot 5, passing the map.
        clear(a);
    }
    
    @Override
    public boolean add(Object obj) {
        // The cast runs first, so a non-entry argument raises ClassCastException before a(...) can
        // throw UnsupportedOperationException.
        return a((Map.Entry)obj);
    }
    
    
    // Resolves the target method from the encoded spec and binds it as a constant call site.
    private static Object bootstrapSite(MethodHandles.Lookup lookup, String methodName,
                                        MethodType type, String harmlessString) {
        // state becomes 2 at the top of the first pass, so the loop body runs once. Success
        // returns a ConstantCallSite; any exception is caught, the loop test then fails, and
        // BootstrapMethodError is thrown.
        int state = 0, filter0 = 0, filter1 = 0, filter2 = 0, filter3 = 0;
        Exception error = null;
        MethodHandle handle = null;
        while(state == 0) {
            try {
                state = 2;
                filter0 = filter1 = filter2 = filter3 = 0;
                int[] filter = new int[4];
                // The first eight chars of methodName are packed in pairs into four ints, with the
                // lower-index char in the low 16 bits; for example, chars 0x0041 then 0x0042 give
                // 0x00420041. A shorter name throws and ends in BootstrapMethodError.
                char[] chars = methodName.toCharArray();
                filter[0] = (int)(chars[1] << 16 | chars[0]);
                filter[1] = (int)(chars[3] << 16 | chars[2]);
                filter[2] = (int)(chars[5] << 16 | chars[4]);
                filter[3] = (int)(chars[7] << 16 | chars[6]);
                char[] data = harmlessString.toCharArray();
                for(int i = 0, len = data.length; i < len; i++) {
                    // At the start of each block of eight chars, the four running ints are stirred
                    // for 48 rounds, each round adding one packed int plus the round index; the
                    // running ints carry over from block to block.
                    if(i % 8 == 0) {
                        for(int j = 0; j <= 47; j++) {
                            filter1 += filter0 + (filter0 << 6 ^ filter0 >> 8) +
                                (filter[j % 4] + j);
                            filter0 += filter1 + (filter1 << 6 ^ filter1 >> 8) +
                                (filter[j % 4] + j);
                            filter3 += filter2 + (filter2 << 6 ^ filter2 >> 8) +
                                (filter[j % 4] + j);
                            filter2 += filter3 + (filter3 << 6 ^ filter3 >> 8) +
                                (filter[j % 4] + j);
                        }
                    }
                    // Each char is XORed with 16 bits of a running int: positions 0 and 4 use the
                    // high half of filter0, 2 and 6 the high half of filter2, and the odd
                    // positions the low half of filter1 or filter3 through the char cast.
                    switch(i % 8) {
                    case 0:
                        data[i] = (char)(((int)filter0 >> 16) ^ data[i]);
                        break;
                    case 1:
                        data[i] = (char)(filter1 ^ data[i]);
                        break;
                    case 2:
                        data[i] = (char)(((int)filter2 >> 16) ^ data[i]);
                        break;
                    case 3:
                        data[i] = (char)(filter3 ^ data[i]);
                        break;
                    case 4:
                        data[i] = (char)(((int)filter0 >> 16) ^ data[i]);
                        break;
                    case 5:
                        data[i] = (char)(filter1 ^ data[i]);
                        break;
                    case 6:
                        data[i] = (char)(((int)filter2 >> 16) ^ data[i]);
                        break;
                    case 7:
                        data[i] = (char)(filter3 ^ data[i]);
                        break;
                    }
                }
                // Decoded layout: data[0] is a kind marker and data[1] the class-name length n,
                // with the name in data[2..n+1]. data[n+2] is the method-name length m, with that
                // name starting at n+3, and the remainder is a method descriptor. For a 10-char
                // array with n=3 and m=2, the name is 6..7 and the descriptor 8..9.
                Class clazz = Class.forName(new String(data, 2, data[1]));
                // Marker 184 selects findStatic; any other value selects findVirtual, whose handle
                // takes the receiver as its first argument.
                switch(data[0]) {
                case (char)184:
                    handle = lookup.findStatic(clazz, new String(data, data[1] + 3, data[data[1]+2]),
                         MethodType.fromMethodDescriptorString(new String(data,data[1]+(data[data[1]+2])+3,data.length - (data[1]+(data[data[1]+2])+3)),aS.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(clazz, new String(data, data[1] + 3, data[data[1]+2]),
                         MethodType.fromMethodDescriptorString(new String(data,data[1]+(data[data[1]+2])+3,data.length - (data[1]+(data[data[1]+2])+3)),aS.class.getClassLoader()));
                    break;
                }
                // Adapts the found handle to the requested site type; an impossible conversion
                // throws and ends in the catch below.
                handle = handle.asType(type);
            } catch (Exception thrown) {
                error = thrown;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }
    
    
    /**
     * Links only when slot 0 is empty. Racing threads may both link, but keep's compare-and-set
     * makes every caller use whichever entry was stored first.
     */
    private static boolean isEmpty(Object any) {
        CallSiteLinker carrier = CallSiteLinker.cells.get(0);
        if (carrier == null) {
            try {
                Object site = CallSiteLinker.site(bootstrapHandle(),
                                                  MethodHandles.lookup(),
                                                  "",
                                                  isEmptyType(),
                                                  "");
                carrier = CallSiteLinker.keep(0, site, null);
            }
            catch (LinkageError e) {
                // A failure is cached like a success, so later calls rethrow it from get() instead
                // of linking again.
                carrier = CallSiteLinker.keep(0, null, e);
            }
        }
        
        try {
            // invokeExact needs this call's static types, Object in and boolean out, to match
            // isEmptyType() exactly.
            return (boolean)((CallSite)carrier.get()).getTarget().invokeExact(any);
        }
        catch (Throwable machineCheck) {
            // pass rethrows the target's throwable unchanged, checked or not.
            throw CallSiteLinker.pass(machineCheck);
        }
    }
    
    
    /**
     * Looks up a static method of this class with the bootstrap signature and caches it in slot 1,
     * which every linking helper here shares.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(aS.class,
                                                                        "",
                                                                        bootstrapType());
                linked = CallSiteLinker.keep(1, handle, null);
            }
            
            catch (ReflectiveOperationException bother) {
                // Reflective exceptions are turned into a matching LinkageError, so the cache only
                // ever holds errors of that kind.
                LinkageError failure = CallSiteLinker.failure(bother);
                linked = CallSiteLinker.keep(1, null, failure);
            }
            
            catch (LinkageError e) {
                linked = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    
    /**
     * Mirrors bootstrapSite's parameters: lookup, name, requested site type and spec string,
     * returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes
          = { MethodHandles.Lookup.class,
              String.class,
              MethodType.class,
              String.class };
        
        return MethodType.methodType(Object.class,
                                     parameterTypes);
    }
    
    
    private static MethodType isEmptyType() {
        Class<?>[] parameterTypes = { Object.class };
        return MethodType.methodType(boolean.class,
                                     parameterTypes);
    }
    
    
    /**
     * Same link-once pattern as isEmpty, using slot 2, with the map and the key as arguments.
     */
    private static boolean containsKey(Object any0, Object any1) {
        CallSiteLinker carrier = CallSiteLinker.cells.get(2);
        if (carrier == null) {
            try {
                Object site = CallSiteLinker.site(bootstrapHandle(),
                                                  MethodHandles.lookup(),
                                                  "",
                                                  containsKeyType(),
                                                  "");
                carrier = CallSiteLinker.keep(2, site, null);
            }
            catch (LinkageError e) {
                carrier = CallSiteLinker.keep(2, null, e);
            }
        }
        
        try {
            return (boolean)((CallSite)carrier.get()).getTarget().invokeExact(any0,any1);
        }
        catch (Throwable machineCheck) {
            throw CallSiteLinker.pass(machineCheck);
        }
    }
    
    
    private static MethodType containsKeyType() {
        Class<?>[] parameterTypes = { Object.class, Object.class };
        return MethodType.methodType(boolean.class,
                                     parameterTypes);
    }
    
    
    /**
     * Slot 3; its result is what contains compares against the entry's value.
     */
    private static Object valueFor(Object any0, Object any1) {
        CallSiteLinker carrier = CallSiteLinker.cells.get(3);
        if (carrier == null) {
            try {
                Object site = CallSiteLinker.site(bootstrapHandle(),
                                                  MethodHandles.lookup(),
                                                  "",
                                                  valueForType(),
                                                  "");
                carrier = CallSiteLinker.keep(3, site, null);
            }
            catch (LinkageError e) {
                carrier = CallSiteLinker.keep(3, null, e);
            }
        }
        
        try {
            return (Object)((CallSite)carrier.get()).getTarget().invokeExact(any0,any1);
        }
        catch (Throwable machineCheck) {
            throw CallSiteLinker.pass(machineCheck);
        }
    }
    
    
    private static MethodType valueForType() {
        Class<?>[] parameterTypes = { Object.class, Object.class };
        return MethodType.methodType(Object.class,
                                     parameterTypes);
    }
    
    
    /**
     * Slot 4; returns the primitive double key that remove passes to the store.
     */
    private static double primitiveKey(Object any0, Object any1) {
        CallSiteLinker carrier = CallSiteLinker.cells.get(4);
        if (carrier == null) {
            try {
                Object site = CallSiteLinker.site(bootstrapHandle(),
                                                  MethodHandles.lookup(),
                                                  "",
                                                  primitiveKeyType(),
                                                  "");
                carrier = CallSiteLinker.keep(4, site, null);
            }
            catch (LinkageError e) {
                carrier = CallSiteLinker.keep(4, null, e);
            }
        }
        
        try {
            return (double)((CallSite)carrier.get()).getTarget().invokeExact(any0,any1);
        }
        catch (Throwable machineCheck) {
            throw CallSiteLinker.pass(machineCheck);
        }
    }
    
    
    private static MethodType primitiveKeyType() {
        Class<?>[] parameterTypes = { Object.class, Object.class };
        return MethodType.methodType(double.class,
                                     parameterTypes);
    }
    
    
    /**
     * Slot 5; the target returns void, so the invokeExact call below is used as a statement with
     * no cast.
     */
    private static void clear(Object any) {
        CallSiteLinker carrier = CallSiteLinker.cells.get(5);
        if (carrier == null) {
            try {
                Object site = CallSiteLinker.site(bootstrapHandle(),
                                                  MethodHandles.lookup(),
                                                  "",
                                                  clearType(),
                                                  "");
                carrier = CallSiteLinker.keep(5, site, null);
            }
            catch (LinkageError e) {
                carrier = CallSiteLinker.keep(5, null, e);
            }
        }
        
        try {
            ((CallSite)carrier.get()).getTarget().invokeExact(any);
        }
        catch (Throwable machineCheck) {
            throw CallSiteLinker.pass(machineCheck);
        }
    }
    
    
    private static MethodType clearType() {
        Class<?>[] parameterTypes = { Object.class };
        return MethodType.methodType(void.class,
                                     parameterTypes);
    }
    
    
    // Holds each linked call site or bootstrap handle (or its linkage failure) per slot.
    private static final class CallSiteLinker {
        /**
         * Slots: 0 isEmpty, 1 bootstrap handle, 2 containsKey, 3 valueFor, 4 primitiveKey, 5
         * clear. A slot is set at most once.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells
          = new AtomicReferenceArray<>(6);
        
        /**
         * Only one of these is used: value on success, error on failure.
         */
        final Object value;
        final LinkageError error;
        
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * Throws the stored error on every call when linking failed; otherwise it returns the
         * cached value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * The unchecked cast lets a checked throwable escape without being declared; the
         * RuntimeException return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
        
        /**
         * compareAndSet installs the entry only when the slot is still null, and the re-read
         * returns the winner, so racing linkers agree.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }
        
        /**
         * Calls the bootstrap and accepts only a CallSite whose target type equals args[2], the
         * requested site type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object callSite;
            try {
                callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error me) {
                throw me;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return callSite;
        }
        
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    !(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).
                    invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error me) {
                throw me;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors, and
         * anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException bother) {
            if (bother.getCause() instanceof LinkageError) {
                return (LinkageError) bother.getCause();
            }
            LinkageError failure
              = new IncompatibleClassChangeError(bother.getMessage());
            
            if (bother instanceof IllegalAccessException) {
                failure = new IllegalAccessError(bother.getMessage());
            }
            if (bother instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(bother.getMessage());
            }
            if (bother instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(bother.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            failure.initCause(bother.getCause() == null?
                              bother : bother.getCause());
            
            return failure;
        }
    }
    
}

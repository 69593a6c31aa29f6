/*
 * Presents the keys of a TCharFloatHashMap as a TCharSet view: lookups, removals and bulk retain
 * or remove act directly on the backing map, while every add method throws
 * UnsupportedOperationException. Most operations forward to private static helpers. On first use,
 * each helper links a call site through the bootstrap method, keeps it (or the error from linking
 * it) in its own slot of CallSiteLinkage.cells, and then calls its target with invokeExact.
 * retainAll(char[]), equals and hashCode instead scan the map's _set and _states arrays directly
 * and count a slot only when its state is 1.
 */
package gnu.trove.map.hash;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CharFloatKeySet implements gnu.trove.set.TCharSet {
    /**
     * Backing map shared with the view, so any removal through this set also drops the key's float
     * value from the map, and changes made to the map show up here.
     */
    final TCharFloatHashMap storage;

    /**
     * Protected so that only code in this package or subclasses creates the view over an existing
     * map.
     */
    protected CharFloatKeySet(TCharFloatHashMap storage) {
        this.storage = storage;
    }

    @Override
    public gnu.trove.iterator.TCharIterator iterator() {
        // The same map reference is passed as both arguments, so the iterator reads and removes
        // from the same storage this set uses.
        return new CharFloatKeyIterator(storage, this.storage);
    }

    @Override
    public char getNoEntryValue() {
        return noEntryKey(storage);
    }

    @Override
    public int size() {
        return size(storage);
    }

    @Override
    public boolean isEmpty() {
        // Emptiness comes from the occupied helper (slot 3), not from size(), which uses slot 2;
        // the two are linked separately even though they share the Object-to-int shape.
        return 0 == occupied(storage);
    }

    @Override
    public boolean contains(char obj) {
        return contains(storage, obj);
    }

    @Override
    public char[] toArray() {
        return keysArray(storage);
    }

    @Override
    public char[] toArray(char[] array) {
        return toArray(storage, array);
    }

    @Override
    public boolean add(char obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(char entry) {
        // Reports a removal when the float returned by removeKey differs from the map's no-entry
        // value. For example, with a no-entry value of 0.0f, removing a key mapped to 2.5f returns
        // 2.5f and the method answers true, while removing an absent key returns 0.0f and answers
        // false.
        return noEntryValue(storage) != removeKey(storage, entry);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // Stops at the first element that is not a Character or is not a key. An empty collection
        // skips the loop and yields true.
        for (Object obj : collection) {
            if (obj instanceof Character) {
                char character = unbox((Character) obj);
                if (!containsKey(storage, character))
                    return false;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(gnu.trove.TCharCollection set) {
        // Walks the other collection with its own iterator, so it works for any TCharCollection,
        // including this set itself.
        gnu.trove.iterator.TCharIterator iterator = set.iterator();
        while (iterator.hasNext()) {
            if (!containsItem(storage, iterator.next()))
                return false;
        }
        return true;
    }

    @Override
    public boolean containsAll(char[] array) {
        // An empty array yields true. A null array throws NullPointerException at the loop.
        for (char c : array) {
            if (!containsArrayItem(storage, c))
                return false;
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Character> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(gnu.trove.TCharCollection set) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(char[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        // Removes through the view's own iterator so the map stays consistent while it is being
        // traversed. Each key is boxed before the lookup because a plain Collection only accepts
        // objects.
        boolean modified = false;
        gnu.trove.iterator.TCharIterator iterator = iterator();
        while (iterator.hasNext()) {
            if (!collection.contains(box(iterator.next()))) {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(gnu.trove.TCharCollection collection) {
        // Retaining everything in itself can change nothing, so the scan is skipped and false is
        // returned.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        gnu.trove.iterator.TCharIterator iterator = iterator();
        while (iterator.hasNext()) {
            if (!collection.contains(iterator.next())) {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(char[] array) {
        boolean modified = false;
        // The caller's array is passed to sort before the scan, and the same array reference is
        // then searched with binarySearch. The caller's array object is handed over and not
        // copied.
        sort(array);
        char[] keys = this.storage._set;
        byte[] states = this.storage._states;

        // Scans slots from the last index down to 0. Only slots whose state is 1 are tested, and a
        // negative binarySearch result marks a key that is not in the array.
        int i = keys.length;
        while (i-- > 0) {
            if ((states[i] == 1) &&
                    (binarySearch(array, keys[i]) < 0)) {
                // Removes by slot index, so the key is not hashed again. The local keys and states
                // references are taken before the loop and are not refreshed after a removal.
                removeAt(this.storage, i);
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean modified = false;
        for (Object obj : collection) {
            // Elements that are not Character are skipped rather than ending the loop. modified
            // becomes true once any single remove succeeds.
            if (obj instanceof Character) {
                char c = unboxChar((Character) obj);
                if (remove(c)) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(gnu.trove.TCharCollection set) {
        // Removing a set from itself would iterate over the same storage it removes from, so the
        // map is cleared instead. true is returned even if it was already empty.
        if (this == set) {
            clear();
            return true;
        }
        boolean modified = false;
        gnu.trove.iterator.TCharIterator iter = set.iterator();
        while (iter.hasNext()) {
            if (remove(iter.next())) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(char[] array) {
        boolean modified = false;
        // Walks the array from its end. Duplicate entries are harmless because the second remove
        // of the same key finds nothing and leaves modified as it was.
        int i = array.length;
        while (i-- > 0) {
            if (remove(array[i])) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public void clear() {
        // Clears the backing map as well, dropping every key together with its float value.
        clearStorage(storage);
    }

    @Override
    public boolean forEach(gnu.trove.procedure.TCharProcedure procedure) {
        // The helper result is passed back unchanged. Going by the TCharProcedure contract, that
        // is false when the procedure stopped the walk early.
        return forEach(storage, procedure);
    }

    @Override
    public boolean equals(Object other) {
        // Any TCharSet can be equal to this view, whatever class implements it. Sizes are compared
        // first, so the slot scan runs only when the counts match.
        if (!(other instanceof gnu.trove.set.TCharSet)) {
            return false;
        }
        gnu.trove.set.TCharSet that = (gnu.trove.set.TCharSet) other;
        if (that.size() != this.size()) {
            return false;
        }
        // With equal sizes, each occupied key being found in the other set is enough for equality.
        // For example, {a, b} and {b, a} are both size 2, and a and b are each found.
        int i = storage._states.length;
        while (i-- > 0) {
            if ((storage._states[i] == 1) &&
                    (!that.contains(storage._set[i]))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Sums hash() over occupied keys. Addition does not depend on slot order, so equal sets
        // built in different orders give the same value, and the sum wraps silently on int
        // overflow.
        int hashCode = 0;
        int i = storage._states.length;
        while (i-- > 0) {
            if (storage._states[i] == 1) {
                // The char key widens to int to match the int parameter that hash's call site
                // expects.
                hashCode += hash(storage._set[i]);
            }
        }
        return hashCode;
    }

    @Override
    public String toString() {
        // The builder starts with a decoded prefix. KeyAppender then adds each key through the
        // forEachKeyInto helper, and a decoded suffix is appended before the text is produced.
        StringBuilder buf = new StringBuilder(StringTable.decode(""));
        forEachKeyInto(storage, new KeyAppender(this, buf));
        appendText(buf, StringTable.decode(""));
        return toText(buf);
    }



    // Decodes the encoded target descriptor with a key taken from the name and binds it to a constant call site.
    private static Object bootstrap(final MethodHandles.Lookup lookup,final String name,final MethodType type,final String info) {
        MethodHandle ret=null;
        // state is set to 2 at the top of the try, so the while loop always runs exactly once. A
        // failure anywhere inside is kept in error instead of escaping the loop.
        int state=0;
        Exception error=null;
        while(state==0) {try {
            state=2;
            // The key is built from the first eight chars of name, two per int, with the higher
            // index in the upper 16 bits. For example, data[0]=0x0001 and data[1]=0x0002 give
            // key[0]=0x00020001. A name shorter than eight chars throws an index exception here,
            // which ends as a BootstrapMethodError.
            int[] key=new int[4];
            char[] data=name.toCharArray();
            key[0]=data[1]<<16 | data[0];
            key[1]=data[3]<<16 | data[2];
            key[2]=data[5]<<16 | data[4];
            key[3]=data[7]<<16 | data[6];
            int n0=0,n1=0,n2=0,n3=0;
            char[] argstring = info.toCharArray();
            // At every eighth char (index 0, 8, 16 and so on), the four counters are mixed through
            // 48 rounds using the key. Each char is then XORed with a 16-bit half of one counter
            // chosen by its position mod 8, so the result depends only on the key, the position
            // and the input char.
            for (int i=0;i<argstring.length;i++) {
                if (i%8==0) {
                    for (int j=0;j<=47;j++) {
                        n0=n0+n1+((n1<<6)^(n1>>8))+(key[j%4]+j);
                        n1=n1+n0+((n0<<6)^(n0>>8))+(key[j%4]+j);
                        n2=n2+n3+((n3<<6)^(n3>>8))+(key[j%4]+j);
                        n3=n3+n2+((n2<<6)^(n2>>8))+(key[j%4]+j);
                    }
                }
                switch(i%8){
                    case 0: argstring[i] ^= (char) (n1>>16);break;
                    case 1: argstring[i] ^= (char) (n0);break;
                    case 2: argstring[i] ^= (char) (n3>>16);break;
                    case 3: argstring[i] ^= (char) (n2);break;
                    case 4: argstring[i] ^= (char) (n1>>16);break;
                    case 5: argstring[i] ^= (char) (n0);break;
                    case 6: argstring[i] ^= (char) (n3>>16);break;
                    case 7: argstring[i] ^= (char) (n2);break;
		}
            }
            // The decoded chars have this layout: [0] lookup kind, [1] owner class name length L,
            // owner name at 2..L+1, method name length M at L+2, method name from L+3, and the
            // descriptor in the remaining chars. For example, L=5 and M=3 put M at index 7, the
            // name at 8..10 and the descriptor from 11 to the end.
            Class owner = Class.forName(new String(argstring,2,argstring[1]));
            // A kind value of 184 selects findStatic. Any other value is looked up as a virtual
            // method on the owner class.
            switch (argstring[0]) {
                case 184:
                    // The descriptor is parsed with this class's loader, so the types it names
                    // must be visible to that loader.
                    ret = lookup.findStatic(owner,new String(argstring,argstring[1]+3,argstring[argstring[1]+2]),MethodType.fromMethodDescriptorString(new String(argstring,argstring[1]+argstring[argstring[1]+2]+3,argstring.length-(argstring[1]+argstring[argstring[1]+2]+3)),CharFloatKeySet.class.getClassLoader()));
                    break;
                default:
                    ret = lookup.findVirtual(owner,new String(argstring,argstring[1]+3,argstring[argstring[1]+2]),MethodType.fromMethodDescriptorString(new String(argstring,argstring[1]+argstring[argstring[1]+2]+3,argstring.length-(argstring[1]+argstring[argstring[1]+2]+3)),CharFloatKeySet.class.getClassLoader()));
                    break;
            }
            // Adapts the found handle to the exact type requested at the call site. If no
            // adaptation exists, asType throws WrongMethodTypeException, which is caught like any
            // other failure.
            ret = ret.asType(type);
        } catch (Exception err) {error = err;}
        }
        // Every failure is replaced by a BootstrapMethodError without a cause or message, and the
        // stored exception is not attached.
        if(error!=null) {
            Exception finErr = error;
            throw new BootstrapMethodError();
        }
        // A constant call site keeps its first target permanently, which is what lets each helper
        // store it once and reuse it.
        return new ConstantCallSite(ret);
    }

    // Holds each linked call site, or the error its linking raised, in a fixed slot.
    private static final class CallSiteLinkage {
        /**
         * Slot 1 holds the bootstrap handle, and slots 0 and 2 to 23 each belong to one helper
         * method, so adding a helper needs a new index and a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(24);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value; this.error = error;
        }

        static CallSiteLinkage keep(final int index, final Object value, final LinkageError error) {
            // Only the first linkage stored in a slot wins. A thread that loses the race throws
            // its own result away and returns the one already stored, so every caller sees the
            // same call site or the same error.
            cells.compareAndSet(index, null, new CallSiteLinkage(value,error));
            return cells.get(index);
        }
        Object get() {
            // A stored linking error is thrown again on every call, so a failed slot never tries
            // to link a second time.
            if(error!=null) throw error;
            return value;
        }

        static Object site(final MethodHandle bootstrap,final Object... args) {
            Object result;
            try {
                // args are passed in bootstrap parameter order: lookup, name, requested
                // MethodType, info. Position 2 is therefore the type the target must match
                // exactly.
                Object ret = bootstrap.invokeWithArguments(args);
                if(!(ret instanceof  CallSite)) throw new ClassCastException();
                if(!((CallSite)ret).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                result = ret;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return result;
        }

        static Object constant(final MethodHandle bootstrap,final Object... args) {
            Object result;
            try {
                // Accepts only bootstrap handles with at least two parameters whose first
                // parameter is Lookup. args[2] is taken as the Class the result is passed through
                // via an identity handle.
                if(bootstrap.type().parameterCount()<2 || bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) throw new BootstrapMethodError();
                result = MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return result;
        }

        static LinkageError failure(final ReflectiveOperationException rex) {
            // A LinkageError cause is returned as it is. Otherwise the error kind follows the
            // exception class, with later tests overriding IncompatibleClassChangeError; for
            // example, NoSuchMethodException becomes NoSuchMethodError carrying the same message.
            if(rex.getCause() instanceof LinkageError) return (LinkageError) rex.getCause();
            LinkageError ex = new IncompatibleClassChangeError(rex.getMessage());
            if(rex instanceof IllegalAccessException) ex = new IllegalAccessError(rex.getMessage());
            if(rex instanceof NoSuchMethodException) ex = new NoSuchMethodError(rex.getMessage());
            if(rex instanceof NoSuchFieldException) ex = new NoSuchFieldError(rex.getMessage());
            // The cause is set to the original cause when there is one, and to the reflective
            // exception itself otherwise.
            ex.initCause(rex.getCause()==null?rex:rex.getCause());
            return ex;
        }

        /**
         * Rethrows any Throwable, checked ones included, without declaring it, through an
         * unchecked generic cast. The RuntimeException return type only lets callers write throw
         * pass(x); the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T)x; }
    }

    private static char noEntryKey(final Object x) {
        // Slot 0 is linked lazily on first call. A LinkageError from linking is stored in the slot
        // so every later call rethrows it.
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if(link == null) 
          try {
            link = CallSiteLinkage.keep(0,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToChar(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(0,null ,le);
        }
        try {
            // invokeExact needs the call's static types to match the linked char(Object) type
            // exactly, so both the Object parameter and the (char) cast must stay as written.
            return (char) ((CallSite) link.get()).getTarget().invokeExact(x);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches a handle to a static method of this class with the bootstrapType
        // signature. Reflective failures are stored as the matching LinkageError.
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CharFloatKeySet.class,"",bootstrapType()),null);
        } catch (ReflectiveOperationException lf) { link = CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(lf));
        } catch (LinkageError le) { link = CallSiteLinkage.keep(1,null, le);
        }
        return (MethodHandle) link.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType, String) returning Object, which
     * site() invokes with four arguments.
     */
    private static MethodType bootstrapType() { return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class); }

    private static MethodType objectToChar() { return MethodType.methodType(char.class, Object.class); }

    private static int size(final Object x) {
        // Slot 2 links an int(Object) target, and the result is returned as size().
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(2,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToInt(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(2,null,le); }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(x);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodType objectToInt() { return MethodType.methodType(int.class, Object.class); }

    private static int occupied(final Object x) {
        // Slot 3 shares the int(Object) shape with slot 2 but gets its own call site, so the two
        // can resolve to different targets.
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(3,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToInt(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(3,null,le); }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(x);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static boolean contains(final Object x,final char c) {
        // Slot 4 links a boolean(Object, char) target used by contains(char).
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(4,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectCharToBoolean(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(4,null,le); }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(x,c);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodType objectCharToBoolean() { return MethodType.methodType(boolean.class, Object.class, char.class); }

    private static char[] keysArray(final Object x) {
        // Slot 5 links a char[](Object) target used by the no-argument toArray.
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(5,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToChars(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(5,null,le); }
        try {
            return (char[]) ((CallSite) link.get()).getTarget().invokeExact(x);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodType objectToChars() { return MethodType.methodType(char[].class, Object.class); }

    private static char[] toArray(final Object x,final char[] result) {
        // Slot 6 passes the caller's array through, and whatever array the target returns goes
        // straight back to the caller.
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(6,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectCharsToChars(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(6,null,le); }
        try {
            return (char[]) ((CallSite) link.get()).getTarget().invokeExact(x,result);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodType objectCharsToChars() { return MethodType.methodType(char[].class, Object.class, char[].class); }

    private static float noEntryValue(final Object x) {
        // Slot 7 yields the float that remove compares against removeKey's result.
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(7,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToFloat(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(7,null,le); }
        try {
            return (float) ((CallSite) link.get()).getTarget().invokeExact(x);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodType objectToFloat() { return MethodType.methodType(float.class, Object.class); }

    private static float removeKey(final Object x,final char i) {
        // Slot 8 takes the key as a char and returns a float, so remove(char) can compare it with
        // the no-entry value.
        CallSiteLinkage link = CallSiteLinkage.cells.get(8);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(8,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectCharToFloat(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(8,null,le); }
        try {
            return (float) ((CallSite) link.get()).getTarget().invokeExact(x,i);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodType objectCharToFloat() { return MethodType.methodType(float.class, Object.class, char.class); }

    private static char unbox(final Object v) {
        // Slot 9 converts a Character to char for containsAll(Collection). Callers check the
        // element with instanceof first.
        CallSiteLinkage link = CallSiteLinkage.cells.get(9);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(9,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToChar(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(9,null,le); }
        try {
            return (char) ((CallSite) link.get()).getTarget().invokeExact(v);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static boolean containsKey(final Object x,final char k) {
        // Slots 10, 11 and 12 share the boolean(Object, char) shape but link separately, one for
        // each containsAll overload.
        CallSiteLinkage link = CallSiteLinkage.cells.get(10);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(10,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectCharToBoolean(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(10,null,le); }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(x,k);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static boolean containsItem(final Object x,final char o) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(11);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(11,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectCharToBoolean(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(11,null,le); }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(x,o);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static boolean containsArrayItem(final Object x,final char e) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(12);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(12,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectCharToBoolean(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(12,null,le); }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(x,e);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static Character box(final char o) {
        // Slot 13 boxes a char so retainAll(Collection) can query a Collection of objects.
        CallSiteLinkage link = CallSiteLinkage.cells.get(13);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(13,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",charToCharacter(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(13,null,le); }
        try {
            return (Character) ((CallSite) link.get()).getTarget().invokeExact(o);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodType charToCharacter() { return MethodType.methodType(Character.class, char.class); }

    private static void sort(final char[] args) {
        // Slot 14 links a void(char[]) target. It takes no storage argument and works only on the
        // array it is given.
        CallSiteLinkage link = CallSiteLinkage.cells.get(14);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(14,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",charsToVoid(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(14,null,le); }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(args);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodType charsToVoid() { return MethodType.methodType(void.class, char[].class); }

    private static int binarySearch(final char[] haystack,final char needle) {
        // Slot 15 returns an int. retainAll(char[]) treats any negative value as "not present".
        CallSiteLinkage link = CallSiteLinkage.cells.get(15);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(15,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",charsCharToInt(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(15,null,le); }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(haystack,needle);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodType charsCharToInt() { return MethodType.methodType(int.class, char[].class, char.class); }

    private static void removeAt(final Object x,final int i) {
        // Slot 16 removes by slot index, taking the map and the index as arguments.
        CallSiteLinkage link = CallSiteLinkage.cells.get(16);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(16,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectIntToVoid(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(16,null,le); }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(x,i);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodType objectIntToVoid() { return MethodType.methodType(void.class, Object.class, int.class); }

    private static char unboxChar(final Object obj) {
        // Slot 17 unboxes for removeAll(Collection). It is a separate slot from slot 9 even though
        // the type is the same.
        CallSiteLinkage link = CallSiteLinkage.cells.get(17);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(17,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToChar(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(17,null,le); }
        try {
            return (char) ((CallSite) link.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static void clearStorage(final Object x) {
        // Slot 18 links a void(Object) target that clear() calls with the backing map.
        CallSiteLinkage link = CallSiteLinkage.cells.get(18);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(18,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToVoid(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(18,null,le); }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(x);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodType objectToVoid() { return MethodType.methodType(void.class, Object.class); }

    private static boolean forEach(final Object x,final Object v) {
        // Slot 19 takes the map and a procedure as plain Objects, which is the type the call site
        // is linked with.
        CallSiteLinkage link = CallSiteLinkage.cells.get(19);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(19,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBoolean(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(19,null,le); }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(x,v);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodType objectPairToBoolean() { return MethodType.methodType(boolean.class, Object.class, Object.class); }

    private static int hash(final int v) {
        // Slot 20 takes an int, so hashCode widens each char key before the call.
        CallSiteLinkage link = CallSiteLinkage.cells.get(20);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(20,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",intToInt(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(20,null,le); }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(v);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodType intToInt() { return MethodType.methodType(int.class, int.class); }

    private static boolean forEachKeyInto(final Object x,final Object v) {
        // Slot 21 feeds every key of the map to the KeyAppender built in toString.
        CallSiteLinkage link = CallSiteLinkage.cells.get(21);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(21,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBoolean(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(21,null,le); }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(x,v);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static StringBuilder appendText(final Object x,final Object v) {
        // Slot 22 appends text to the builder and returns a StringBuilder, which toString ignores
        // because it keeps its own buf reference.
        CallSiteLinkage link = CallSiteLinkage.cells.get(22);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(22,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilder(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(22,null,le); }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(x,v);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodType objectPairToBuilder() { return MethodType.methodType(StringBuilder.class, Object.class, Object.class); }

    private static String toText(final Object x) {
        // Slot 23 turns the finished builder into the String that toString returns.
        CallSiteLinkage link = CallSiteLinkage.cells.get(23);
        if(link==null)
          try {
            link = CallSiteLinkage.keep(23,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToString(),""),null);
        } catch (LinkageError le) { link = CallSiteLinkage.keep(23,null,le); }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(x);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static MethodType objectToString() { return MethodType.methodType(String.class, Object.class); }
}

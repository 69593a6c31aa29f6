/*
 * Walks the keys of a cC map as primitive doubles: next moves the superclass's index to the next
 * entry and reads the key from the map's _set array, and a simply calls next. remove checks that
 * an int read from the hash through a call site still equals the expected size, deletes the
 * current slot through further call sites, and then lowers the expected size by one. A shared
 * bootstrap handle links each call site on its first use, and a Linkage$ slot holds it for every
 * later call.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class cF extends gnu.trove.impl.hash.THashPrimitiveIterator implements gnu.trove.iterator.TDoubleIterator, gnu.trove.d.y
{
    /**
     * Supplies the keys from its _set array; the index comes from walking the hash given to the
     * superclass.
     */
    final cC d;
    
    /**
     * hash drives the walk while map supplies the keys, so each index found in hash is read from
     * map's array.
     */
    public cF(final cC map, final gnu.trove.impl.hash.TPrimitiveHash hash) {
        super(hash);
        this.d = map;
    }
    
    @Override
    public double next() {
        // Moves the index before reading, so each call returns the next entry's key, not the
        // current one.
        this.moveToNextIndex();
        return this.d._set[this._index];
    }
    
    @Override
    public double a() {
        // Uses next's cursor, so alternating calls to a and next still advance one entry per call.
        return next();
    }
    
    @Override
    public void remove() {
        // When the int that site$0 reads from the hash differs from the expected size, the
        // exception is thrown before anything is changed.
        if (this._expectedSize != site$0(this._hash)) {
            throw new ConcurrentModificationException();
        }
        // site$1 acts on the hash, then site$2 removes slot _index from d; the finally block still
        // calls site$3 with false if that removal throws.
        try {
            site$1(this._hash);
            site$2(this.d, this._index);
        }
        finally {
            site$3(this._hash, false);
        }
        // Keeps the expected size in step with the single entry just removed, so a following
        // remove passes its check; 7 becomes 6.
        final int b = this._expectedSize - 1;
        this._expectedSize = b;
    }
    
    // Decodes the packed call-site descriptor and resolves the target method handle.
    private static Object Lw(final MethodHandles.Lookup lookup, final String s, final MethodType methodType, final String s2) {
        MethodHandle asType;
        try {
            // Four 32-bit running states that start at zero and carry over from one block of eight
            // characters to the next.
            int stream0 = 0;
            int stream1 = 0;
            int stream2 = 0;
            int stream3 = 0;
            // Packs the first eight characters of s into four ints, each pair giving low then high
            // 16 bits; with fewer than eight characters an exception is thrown and reported as
            // BootstrapMethodError.
            final int[] array = new int[4];
            final char[] charArray = s.toCharArray();
            array[0] = ((charArray[1] << '\u0010') | charArray[0]);
            array[1] = ((charArray[3] << '\u0010') | charArray[2]);
            array[2] = ((charArray[5] << '\u0010') | charArray[4]);
            array[3] = ((charArray[7] << '\u0010') | charArray[6]);
            int i = 0;
            final char[] charArray2 = s2.toCharArray();
            for (int length = charArray2.length, j = 0; j < length; ++j, ++i) {
                // Fresh mixing happens before characters 0, 8, 16 and so on: 48 rounds add shifted
                // and xored states plus a key int and the round number, wrapping on overflow.
                if (i % 8 == 0) {
                    for (int k = 0; k <= 47; ++k) {
                        stream1 += stream0 + (stream0 << 6 ^ stream0 >> 8) + (array[k % 4] + k);
                        stream0 += stream1 + (stream1 << 6 ^ stream1 >> 8) + (array[k % 4] + k);
                        stream3 += stream2 + (stream2 << 6 ^ stream2 >> 8) + (array[k % 4] + k);
                        stream2 += stream3 + (stream3 << 6 ^ stream3 >> 8) + (array[k % 4] + k);
                    }
                }
                // Characters at even positions are xored with the top 16 bits of stream0 or
                // stream2, and those at odd positions with the low 16 bits of stream1 or stream3,
                // since the char cast drops the rest.
                switch (i % 8) {
                    case 0: {
                        charArray2[j] = (char)(stream0 >> 16 ^ charArray2[j]);
                        break;
                    }
                    case 1: {
                        charArray2[j] = (char)(stream1 ^ charArray2[j]);
                        break;
                    }
                    case 2: {
                        charArray2[j] = (char)(stream2 >> 16 ^ charArray2[j]);
                        break;
                    }
                    case 3: {
                        charArray2[j] = (char)(stream3 ^ charArray2[j]);
                        break;
                    }
                    case 4: {
                        charArray2[j] = (char)(stream0 >> 16 ^ charArray2[j]);
                        break;
                    }
                    case 5: {
                        charArray2[j] = (char)(stream1 ^ charArray2[j]);
                        break;
                    }
                    case 6: {
                        charArray2[j] = (char)(stream2 >> 16 ^ charArray2[j]);
                        break;
                    }
                    case 7: {
                        charArray2[j] = (char)(stream3 ^ charArray2[j]);
                        break;
                    }
                }
            }
            // Char 1 gives the class-name length n, and the name starts at 2. Char n+2 gives the
            // method-name length m, the name starts at n+3, and the descriptor fills the rest;
            // with n = 4 and m = 3 the method name is at 7 to 9 and the descriptor starts at 10.
            final Class<?> forName = Class.forName(new String(charArray2, 2, charArray2[1]));
            // Char 0 chooses between a static lookup for one value and a virtual lookup for all
            // others.
            switch (charArray2[0]) {
                case '\u00b8': {
                    asType = lookup.findStatic(forName, new String(charArray2, charArray2[1] + 3, charArray2[charArray2[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray2, charArray2[1] + charArray2[charArray2[1] + 2] + 3, charArray2.length - (charArray2[1] + charArray2[charArray2[1] + 2] + 3)), cF.class.getClassLoader()));
                    break;
                }
                default: {
                    asType = lookup.findVirtual(forName, new String(charArray2, charArray2[1] + 3, charArray2[charArray2[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray2, charArray2[1] + charArray2[charArray2[1] + 2] + 3, charArray2.length - (charArray2[1] + charArray2[charArray2[1] + 2] + 3)), cF.class.getClassLoader()));
                    break;
                }
            }
            // Converts the handle to the exact type the call site was requested with, or throws,
            // which the catch reports as a BootstrapMethodError.
            asType = asType.asType(methodType);
        }
        catch (Exception ex) {
            // No cause is attached, so the original exception is lost.
            throw new BootstrapMethodError();
        }
        // The target is fixed once this call site is created.
        return new ConstantCallSite(asType);
    }
    
    /**
     * Slot 0 caches the call site for the int read from the hash. Whatever the first link attempt
     * yields, a call site or a LinkageError, is kept, and every later call reuses it.
     */
    private static int site$0(final Object o) {
        Linkage$ callSiteLinkage = cF.Linkage$.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = cF.Linkage$.keep(0, cF.Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = cF.Linkage$.keep(0, null, error);
            }
        }
        try {
            // The (Object)int shape used here must match type$1, which site() checked against the
            // target.
            return (int)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            // Rethrows the target's exception unchanged, including checked ones.
            throw cF.Linkage$.pass(t);
        }
    }
    
    /**
     * Slot 1 caches the bootstrap handle for every site: a static method of cF whose type, from
     * type$0, is (Lookup, String, MethodType, String)Object.
     */
    private static MethodHandle handle$0() {
        Linkage$ callSiteLinkage = cF.Linkage$.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = cF.Linkage$.keep(1, MethodHandles.lookup().findStatic(cF.class, "", type$0()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup errors are turned into LinkageErrors so they can be stored in
                // the slot and rethrown on each call.
                callSiteLinkage = cF.Linkage$.keep(1, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                callSiteLinkage = cF.Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }
    
    private static MethodType type$0() {
        final Class<?>[] array = new Class[4];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        array[3] = String.class;
        return MethodType.methodType(Object.class, array);
    }
    
    private static MethodType type$1() {
        return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
    }
    
    /**
     * Slot 2 holds a call site whose target takes an Object and returns nothing; it links the same
     * way as site$0.
     */
    private static void site$1(final Object o) {
        Linkage$ callSiteLinkage = cF.Linkage$.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = cF.Linkage$.keep(2, cF.Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = cF.Linkage$.keep(2, null, error);
            }
        }
        try {
            ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw cF.Linkage$.pass(t);
        }
    }
    
    private static MethodType type$2() {
        return MethodType.methodType(Void.TYPE, new Class[] { Object.class });
    }
    
    /**
     * Slot 3; called with the map and the index of the entry being removed.
     */
    private static void site$2(final Object o, final int i) {
        Linkage$ callSiteLinkage = cF.Linkage$.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = cF.Linkage$.keep(3, cF.Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = cF.Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(o, i);
        }
        catch (Throwable t) {
            throw cF.Linkage$.pass(t);
        }
    }
    
    private static MethodType type$3() {
        return MethodType.methodType(Void.TYPE, new Class[] { Object.class, Integer.TYPE });
    }
    
    /**
     * Slot 4; called in remove's finally block with the hash and false.
     */
    private static void site$3(final Object o, final boolean b) {
        Linkage$ callSiteLinkage = cF.Linkage$.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = cF.Linkage$.keep(4, cF.Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = cF.Linkage$.keep(4, null, error);
            }
        }
        try {
            ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(o, b);
        }
        catch (Throwable t) {
            throw cF.Linkage$.pass(t);
        }
    }
    
    private static MethodType type$4() {
        return MethodType.methodType(Void.TYPE, new Class[] { Object.class, Boolean.TYPE });
    }
    
    /**
     * One cached linking result per slot: the linked object, or the LinkageError raised while
     * linking it.
     */
    private static final class Linkage$
    {
        /**
         * Indices 0, 2, 3 and 4 serve the call sites and index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells;
        final Object value;
        final LinkageError error;
        
        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * Only the first value stored into a slot sticks; a thread that loses the race returns the
         * entry already stored.
         */
        static Linkage$ keep(final int index, final Object newValue, final LinkageError newError) {
            Linkage$.cells.compareAndSet(index, null, new Linkage$(newValue, newError));
            return Linkage$.cells.get(index);
        }
        
        /**
         * A slot that cached an error throws it on every access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Calls the bootstrap with (lookup, name, type, extra) and rejects any result that is not
         * a CallSite or whose target type differs from array[2]. Errors are rethrown as they are,
         * and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Checks that the handle has at least two parameters and takes a Lookup first, calls it,
         * and runs the result through an identity handle of the class in array[2] so it comes back
         * as that type.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Returns a cause that is already a LinkageError. Otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
         * counterparts and any other type to IncompatibleClassChangeError, with the original
         * cause, or the exception itself, as the cause.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Because T is erased, the throwable leaves as is without being wrapped, even if checked;
         * callers write throw pass(t) to satisfy the compiler.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            cells = new AtomicReferenceArray<Linkage$>(5);
        }
    }
}

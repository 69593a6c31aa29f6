/*
 * Iterates the int keys and double values of a TIntDoubleHashMap by slot index, with removal
 * routed through method handles linked at run time. advance moves the inherited _index to the next
 * slot, after which key, value and setValue read or write the table's _set and _values arrays at
 * that index. remove compares the inherited _expectedSize with a count fetched through a linked
 * call site, then calls linked lock, remove-entry and unlock targets in that order, with unlock in
 * a finally block. Each linked target is built once through resolveHandle and cached in one of
 * five static CallSiteLinker slots shared by every instance.
 */
package gnu.trove.map.hash;

import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.iterator.TIntDoubleIterator;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The constructor passes map to the superclass, while key, value, setValue and removeEntry work on
 * table; nothing here requires the two to be the same object.
 */
class DoubleEntryIterator extends THashPrimitiveIterator implements TIntDoubleIterator {

    /**
     * Map whose _set and _values arrays are indexed by the inherited _index.
     */
    final TIntDoubleHashMap table;

    DoubleEntryIterator ( TIntDoubleHashMap table, TIntDoubleHashMap map ) {
        super( map );
        this.table = table;
    }

    /**
     * Must be called before key, value or setValue, since those read the slot at the _index left
     * by moveToNextIndex.
     */
    public void advance() {
        moveToNextIndex();
    }

    public int key() {
        return table._set[_index];
    }

    public double value() {
        return table._values[_index];
    }

    /**
     * Overwrites the value in place at the current slot and returns the previous one; the key and
     * the entry count are untouched, so no count check is made here.
     */
    public double setValue( double val ) {
        double old = value();
        table._values[_index] = val;
        return old;
    }

    // Bootstrap for the call sites below: decodes the encoded target descriptor and binds the method it names.
    private static Object resolveHandle ( MethodHandles.Lookup lookup, String bootstrapDescriptor, MethodType specializedMethodType, String parameters ) {
    Object callSite = null;
    int hash1 = 0;
    int hash2 = 0;
        // Runs the body at most once: state is set to 2 on entry so the loop condition fails after
        // one pass; an exception sets exceptionthrown to 1, the finally raises it to 2, and
        // control falls out to the BootstrapMethodError below.
        for ( int state = 0, exceptionthrown = 0 ; state == 0 ; ) {
            try {
                state = 2 ;
                int hash3 = 0, hash4 = 0 ;
                int [] baseHash = new int[4] ;
                char [] desc = bootstrapDescriptor.toCharArray() ;
                // Packs the first eight descriptor chars pairwise into four ints, the odd-indexed
                // char in the upper 16 bits, e.g. chars 0x41 and 0x42 give 0x00420041; a
                // descriptor under eight chars throws here and ends in BootstrapMethodError.
                baseHash[0] = ( desc[1] << 16 ) | desc[0] ;
                baseHash[1] = ( desc[3] << 16 ) | desc[2] ;
                baseHash[2] = ( desc[5] << 16 ) | desc[4] ;
                baseHash[3] = ( desc[7] << 16) | desc[6] ;
                final int payload = 48 ;
                char [] param = parameters.toCharArray() ;
                int paramLength = param.length ;
                // Decodes parameters in place by XOR with a keystream: at each eighth char the
                // four running hashes are stirred 48 more rounds, carrying over from the last
                // block rather than restarting, and the eight chars of a block then take slices
                // from them in a repeating pattern.
                for ( int i = 0 ; i < paramLength ; i++ ) {
                    if ( i % 8 == 0 ) {
                        for ( int j = 0 ; j <= payload - 1 ; j++ ) {
                            // Each round adds the partner hash, a shift-xor of it, and baseHash[j
                            // % 4] + j; int overflow wraps, so the same inputs always give the
                            // same stream.
                            hash2 += hash1 + ( ( hash1 << 6 ) ^ ( hash1 >> 8 ) ) + ( baseHash[ j % baseHash.length ] + j ) ;
                            hash1 += hash2 + ( ( hash2 << 6 ) ^ ( hash2 >> 8 ) ) + ( baseHash[ j % baseHash.length ] + j ) ;
                            hash4 += hash3 + ( (hash3 << 6) ^ ( hash3 >> 8) ) + ( baseHash[ j % baseHash.length ] + j ) ;
                            hash3 += hash4 + ( (hash4 << 6) ^ ( hash4 >> 8) ) + ( baseHash[ j % baseHash.length ] + j ) ;
                        }
                    }
                    switch ( i % 8 ) {
                        // The (char) cast keeps only the low 16 bits, so hash2 and hash4
                        // contribute their lower half while hash1 and hash3 contribute their upper
                        // half via >> 16.
                        case 0 : param[i] = ( char ) ( param[i] ^ ( hash1 >> 16 ) ) ; break ;
                        case 1 : param[i] = ( char ) ( param[i] ^ hash2 ) ; break ;
                        case 2 : param[i] = ( char ) ( param[i] ^ ( hash3 >> 16 ) ) ; break ;
                        case 3 : param[i] = ( char ) ( param[i] ^ hash4 ) ; break ;
                        case 4 : param[i] = ( char ) ( param[i] ^ ( hash1 >> 16 ) ) ; break ;
                        case 5 : param[i] = ( char ) ( param[i] ^ hash2 ) ; break ;
                        case 6 : param[i] = ( char ) ( param[i] ^ ( hash3 >> 16 ) ) ; break ;
                        case 7 : param[i] = ( char ) ( param[i] ^ hash4 ) ; break ;
                    }
                }
                // Decoded layout: char 0 picks the lookup kind, char 1 is the class-name length l,
                // chars 2 to l+1 the class name, char l+2 the method-name length, then the method
                // name, and the rest the method descriptor; with l = 5 the name length sits at
                // index 7 and the name starts at 8.
                int l = param[1] ;
                Class bootstrapClass = Class.forName( new String( param, 2, l ) ) ; ;
                MethodHandle mh = null ;
                // Only a first char of 184 takes findStatic; any other value takes findVirtual,
                // whose handle takes the receiver as an extra leading parameter.
                switch ( param[0] ) {
                    case ( char ) 184 :
                        mh = lookup.findStatic(bootstrapClass,
                        new String( param, l + 3, param[l + 2] ),
                        MethodType.fromMethodDescriptorString(
                        new String( param, l + param[l + 2] + 3, param.length - ( l + param[l + 2] + 3 ) ),
                        DoubleEntryIterator.class.getClassLoader() ) ) ;
                        break ;default : mh = lookup.findVirtual( bootstrapClass,
                        new String( param, l + 3, param[l + 2] ),
                        MethodType.fromMethodDescriptorString(
                        new String( param, l + param[l + 2] + 3, param.length - ( l + param[l + 2] + 3 ) ),
                        DoubleEntryIterator.class.getClassLoader() ) ) ;
                        break ;
                }
                // asType adapts the handle to the type the caller asked for; a conversion it
                // cannot make throws and is turned into BootstrapMethodError by the catch path.
                mh = mh.asType(specializedMethodType) ;
                // A ConstantCallSite fixes its target permanently, so the cached sites in
                // CallSiteLinker never need relinking.
                return new ConstantCallSite(mh) ;
            } catch ( Exception cause ) {
                exceptionthrown = 1 ;
            } finally {
                if ( exceptionthrown >= 1 ) {
                    try {
                        if ( exceptionthrown == 2 ) throw new BootstrapMethodError() ;
                        callSite = null ;
                    } finally {
                        exceptionthrown++ ;
                    }
                }
            }
        }
        // Reached only through the catch path, since a successful pass returns from inside the
        // try.
        throw new BootstrapMethodError() ;
    }
    /**
     * Fetches the count that remove compares with _expectedSize, through slot 0; the first call
     * links it, and a LinkageError from linking is cached so later calls rethrow that error
     * instead of retrying.
     */
    private static int modCount (Object on) {
        CallSiteLinker last = CallSiteLinker.cells.get(0) ;
        if ( null == last ) {
            try {
                last = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "" , modCountType(), ""), null ) ;
            } catch (LinkageError error) { last = CallSiteLinker.keep(0, null, error ) ; }
        }
        try {
            // invokeExact requires the call shape (Object)int exactly as in modCountType, and the
            // (int) cast is what gives the call that return type.
            return (int) ((CallSite) last.get()).getTarget().invokeExact(on);
        } catch ( Throwable cause ) { throw CallSiteLinker.pass( cause ) ; }
    }
    /**
     * Slot 1 caches the handle to the static bootstrap of type resolveType used by all four call
     * sites; a ReflectiveOperationException is converted by failure into a LinkageError and cached
     * the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker last = CallSiteLinker.cells.get(1) ;
        if ( null == last ) {
            try {
                last = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic( DoubleEntryIterator.class, "", resolveType() ), null ) ;
            } catch (ReflectiveOperationException cause) { last = CallSiteLinker.keep(1, null, CallSiteLinker.failure(cause) ) ; }
            catch (LinkageError error) { last = CallSiteLinker.keep(1, null, error ) ; }
        }
        return (MethodHandle) last.get() ;
    }
    /**
     * Mirrors resolveHandle's parameters (Lookup, String, MethodType, String) with an Object
     * result.
     */
    private static MethodType resolveType() {
        final Class<?> [] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class } ;
        return MethodType.methodType( Object.class, parameterTypes ) ;
    }
    private static MethodType modCountType() {
        final Class<?>[] parameterTypes = { Object.class} ;
        return MethodType.methodType( Integer.TYPE, parameterTypes ) ;
    }
    /**
     * Runs before removeEntry in remove, through slot 2, with the same link-once and cached-error
     * scheme as modCount.
     */
    private static void lockTable (Object on) {
        CallSiteLinker last = CallSiteLinker.cells.get(2) ;
        if ( null == last ) {
            try {
                last = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "" , lockType(), ""), null ) ;
            } catch (LinkageError error) { last = CallSiteLinker.keep(2, null, error ) ; }
        }
        try {
            ((CallSite) last.get()).getTarget().invokeExact(on);
        } catch ( Throwable cause ) { throw CallSiteLinker.pass( cause ) ; }
    }
    private static MethodType lockType() {
        final Class<?>[] parameterTypes = { Object.class} ;
        return MethodType.methodType( Void.TYPE, parameterTypes ) ;
    }
    /**
     * Slot 3; receives the target map and slot index and is invoked exactly as (Object,int)void
     * per removeType.
     */
    private static void removeEntry (Object table, int index) {
        CallSiteLinker last = CallSiteLinker.cells.get(3) ;
        if ( null == last ) {
            try {
                last = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "" , removeType(), ""), null ) ;
            } catch (LinkageError error) { last = CallSiteLinker.keep(3, null, error ) ; }
        }
        try {
            ((CallSite) last.get()).getTarget().invokeExact(table, index);
        } catch ( Throwable cause ) { throw CallSiteLinker.pass( cause ) ; }
    }
    private static MethodType removeType() {
        final Class<?>[] parameterTypes = { Object.class, int.class} ;
        return MethodType.methodType( Void.TYPE, parameterTypes ) ;
    }
    /**
     * Slot 4; remove always passes false for b and calls this from finally, so it runs even when
     * removeEntry throws.
     */
    private static void unlockTable (Object on, boolean b) {
        CallSiteLinker last = CallSiteLinker.cells.get(4) ;
        if ( null == last ) {
            try {
                last = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "" , unlockType(), ""), null ) ;
            } catch (LinkageError error) { last = CallSiteLinker.keep(4, null, error ) ; }
        }
        try {
            ((CallSite) last.get()).getTarget().invokeExact(on, b);
        } catch ( Throwable cause ) { throw CallSiteLinker.pass( cause ) ; }
    }
    private static MethodType unlockType() {
        final Class<?>[] parameterTypes = { Object.class, boolean.class} ;
        return MethodType.methodType( Void.TYPE, parameterTypes ) ;
    }


    /**
     * Throws ConcurrentModificationException, removing nothing, when the inherited _expectedSize
     * differs from the count returned by modCount for _hash.
     */
    public void remove() {
        if ( _expectedSize != DoubleEntryIterator.modCount(_hash) ) {
            throw new ConcurrentModificationException();
        } else {
            try {
                DoubleEntryIterator.lockTable( _hash ) ;
                DoubleEntryIterator.removeEntry( table, _index ) ;
            } finally {
                DoubleEntryIterator.unlockTable( _hash, false ) ;
            }
        // Decremented only after removeEntry returns normally, keeping the next remove's
        // comparison in step; if removal throws, the exception propagates and this line is
        // skipped.
        _expectedSize--;
        }
    }

    // Caches each linked call site (or the error from linking it) once per slot.
    private static final class CallSiteLinker {
        /**
         * One slot per linked target: 0 count, 1 bootstrap handle, 2 lock, 3 remove, 4 unlock;
         * static, so one set serves every instance.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<DoubleEntryIterator.CallSiteLinker>( 5 ) ;
        CallSiteLinker(Object callSite, LinkageError error) {
            this.callSite = callSite ;
            this.error = error ;
        }
        /**
         * Rethrows the cached linkage error on each call, so a failed link fails the same way
         * every time.
         */
        Object get() {
            if ( null != error ) throw error ;
            else return callSite ;
        }
        /**
         * Only the first value stored in a slot is kept; a thread losing the compareAndSet race
         * gets the winner's entry back, so all callers share one entry per slot.
         */
        static CallSiteLinker keep( int index, Object callSite, LinkageError error) {
            cells.compareAndSet( index, null, new CallSiteLinker( callSite, error ) ) ;
            return cells.get( index ) ;
        }
        /**
         * Invokes the bootstrap with (lookup, name, type, extra) and requires a CallSite whose
         * target type equals args[2], the requested type; Errors pass through and anything else is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object ... args) {
            try {
                Object callSite = handle.invokeWithArguments( args ) ;
                if ( ! (callSite instanceof CallSite) ) throw new ClassCastException();
                if ( ! ((CallSite) callSite).getTarget().type().equals( args[2]) ) throw new WrongMethodTypeException();
                return callSite ;
            } catch (Error e) { throw e ; }
            catch(Throwable e) { throw new BootstrapMethodError( e ) ; }
        }
        /**
         * Requires a handle with at least two parameters whose first is a Lookup, then returns the
         * bootstrap result passed through identity for the class in args[2], which casts it to
         * that class.
         */
        static Object constant(MethodHandle handle, Object ... args) {
            try {
                if ( handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class ) throw new BootstrapMethodError();
                return MethodHandles.identity( (Class<?>) args[2] ).invoke( handle.invokeWithArguments( args ) ) ;
            } catch (Error e) { throw e ; }
            catch (Throwable e) { throw new BootstrapMethodError( e ) ; }
        }
        /**
         * Maps a reflective failure to the matching LinkageError subtype, defaulting to
         * IncompatibleClassChangeError, e.g. NoSuchMethodException becomes NoSuchMethodError with
         * the original as cause; a LinkageError already wrapped as cause is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if ( e.getCause() instanceof LinkageError ) return (LinkageError) e.getCause() ;
            LinkageError le = new IncompatibleClassChangeError( e.getMessage() ) ;
            if ( e instanceof IllegalAccessException ) le = new IllegalAccessError( e.getMessage() ) ;
            if ( e instanceof NoSuchMethodException ) le = new NoSuchMethodError( e.getMessage() ) ;
            if ( e instanceof NoSuchFieldException ) le = new NoSuchFieldError( e.getMessage() ) ;
            le.initCause(null == e.getCause() ? e : e.getCause()) ;
            return le ;
        }
        /**
         * Rethrows any Throwable unchecked through a generic cast; the RuntimeException return
         * type is never produced and only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
        final Object callSite ;
        final LinkageError error ;
    }
}

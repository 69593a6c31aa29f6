/*
 * Cursor over an fV that reads and writes values at the position c inherited from J, and deletes
 * the current entry after checking that the inherited count b still equals modCount(a). The four
 * helpers used by remove() (modCount, beginRemove, removeAt, setRemoving) never call their targets
 * directly. Each one looks in its own slot of CallSiteLinker.cells and, on first use, builds a
 * call site through the private bootstrap method, reached by the handle that bootstrapHandle
 * caches in slot 1. Each slot keeps either the linked site or the LinkageError raised while
 * linking, so later calls reuse the first outcome. bootstrap decodes its last string argument with
 * a key taken from its name string, which yields the target class, the method name and the type
 * descriptor.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.fV;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import gnu.trove.c.a.J;
import gnu.trove.d.R;

public class fX extends J implements R {

    /**
     * Kept from the first constructor argument; every read and write in this class indexes its
     * arrays b and v at c, and remove() passes it to removeAt as the receiver.
     */
    final fV d;
    
    /**
     * The second argument goes to J's constructor and the first is stored in d; nothing here
     * checks either one for null.
     */
    public fX( fV map, fV hash ) {
        super( hash );
        this.d = map;
    }

    /**
     * Only calls the inherited b() and adds no state of its own.
     */
    @Override
    public void c() {
        b();
    }

    /**
     * Reads d.b at the current index without moving it; c must already point at a valid slot, or
     * the array access throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public int a() {
        return d.b[c];
    }

    /**
     * Same indexed read as a(), but on d.v, which holds longs.
     */
    @Override
    public long cQ_() {
        return d.v[c];
    }

    /**
     * Reads the old value through cQ_() before it writes, so the caller gets what was there: with
     * d.v[c] == 5, a(9) returns 5 and leaves 9 in the slot. Swapping the two steps would return
     * the new value.
     */
    @Override
    public long a( long val ) {
        long old = cQ_();
        d.v[c] = val;
        return old;
    }

    /**
     * Remove the entry at the currently advanced-to position in the
     * underlying map
     * 
     * @exception ConcurrentModificationException
     *                if the underlying map is modified during iteration
     */
    @Override
    public void remove() {
        // The check runs before any change, so a count mismatch throws and leaves the map
        // untouched.
        if (b != modCount(a)) {
            throw new ConcurrentModificationException();
        }
        // The finally block makes setRemoving(a, false) run even when beginRemove or removeAt
        // throws; the decrement of b below is then skipped because the exception propagates.
        try {
            beginRemove(a);
            // The receiver here is d, while the helpers before and after it act on a.
            removeAt(d, c);
        } finally {
            setRemoving(a, false);
        }
        b--; // one entry fewer after the removal
    }

    /**
     * Builds a ConstantCallSite for one helper. The first eight chars of t form four 32-bit key
     * words, and s is decoded in place into a tag char, a class name, a method name and a
     * descriptor. The handle found for them is adapted to the requested type. Any exception raised
     * on the way (short strings, unknown class, missing method, bad descriptor, a type that cannot
     * be adapted) is caught and ends in BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup caller,
                                    String t,
                                    MethodType type,
                                    String s) {
        MethodHandle mh = null;
        boolean attempted = false;
        // A single attempt is made; any failure ends in a BootstrapMethodError
        while (!attempted) {
            try {
                // Set before anything can throw, so the continue in the catch block leaves the
                // loop instead of retrying.
                attempted = true;
                // Decipher the data
                int one = 0;
                int two = 0;
                int three = 0;
                int four = 0;
                // t needs at least eight chars; a shorter one throws
                // ArrayIndexOutOfBoundsException inside the try.
                int key[] = new int[4];
                char cs[] = t.toCharArray();
                // Odd chars give the high half and even chars the low half: chars 0x0041 and
                // 0x0002 at positions 0 and 1 give key[0] == 0x00020041.
                key[0] = cs[1] << 16 | cs[0];
                key[1] = cs[3] << 16 | cs[2];
                key[2] = cs[5] << 16 | cs[4];
                key[3] = cs[7] << 16 | cs[6];
                // cs now holds the encoded payload and is overwritten char by char, so after the
                // loop it holds the decoded text.
                cs = s.toCharArray();
                for (int i = 0, e = cs.length; i < e; i++) {
                    // At i = 0, 8, 16 and so on, the 48 rounds run again from the current
                    // accumulator values, so each block of eight chars gets a new mask. The
                    // accumulators start at zero, and int overflow simply wraps.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j += 1) {
                            // The rounds step the pairs one/two and three/four independently, and
                            // each round adds key[j % 4] + j, so all four key words are used
                            // twelve times per block.
                            two += (one + (one << 6 ^ one >> 8))
                                   + (key[j % 4] + j);
                            one += (two + (two << 6 ^ two >> 8))
                                   + (key[j % 4] + j);
                            four += (three + (three << 6 ^ three >> 8))
                                    + (key[j % 4] + j);
                            three += (four + (four << 6 ^ four >> 8))
                                     + (key[j % 4] + j);
                        }
                    }
                    // Positions 0 and 4 use bits 16 to 31 of one, 1 and 5 the low 16 bits of two,
                    // 2 and 6 the high bits of three, and 3 and 7 the low bits of four; the (char)
                    // cast keeps only 16 bits of each XOR.
                    switch (i % 8) {
                        case 0: {
                            cs[i] = (char) (one >> 16 ^ cs[i]);
                            break;
                        }
                        case 1: {
                            cs[i] = (char) (two ^ cs[i]);
                            break;
                        }
                        case 2: {
                            cs[i] = (char) (three >> 16 ^ cs[i]);
                            break;
                        }
                        case 3: {
                            cs[i] = (char) (four ^ cs[i]);
                            break;
                        }
                        case 4: {
                            cs[i] = (char) (one >> 16 ^ cs[i]);
                            break;
                        }
                        case 5: {
                            cs[i] = (char) (two ^ cs[i]);
                            break;
                        }
                        case 6: {
                            cs[i] = (char) (three >> 16 ^ cs[i]);
                            break;
                        }
                        case 7: {
                            cs[i] = (char) (four ^ cs[i]);
                            break;
                        }
                    }
                }
                // Decrypt & bootstrap the call
                {
                    // Layout after decoding: cs[0] is the tag, cs[1] is the class name length n,
                    // and the name fills cs[2..n+1]. Class.forName also initializes the class it
                    // loads.
                    Class<?> cls = Class.forName(new String(cs,
                                                            2,
                                                            (int) cs[1]));
                    // With n == 5 and a method name length m == 3 stored at cs[7], the name
                    // occupies cs[8..10] and the descriptor runs from cs[11] to the end. The tag
                    // 0xB8 picks findStatic.
                    switch (cs[0]) {
                        // The descriptor is resolved against fX's class loader, and the lookup is
                        // the caller's, so access is checked from the class that asked for the
                        // link.
                        case 0xB8: {
                            mh = caller.findStatic(cls,
                                                   new String(cs,
                                                              (int) cs[1]
                                                                      + 3,
                                                              (int) cs[( (int) cs[1])
                                                                        + 2]),
                                                   MethodType.fromMethodDescriptorString(new String(cs,
                                                                                                    (int) cs[1]
                                                                                                            + (int) cs[( (int) cs[1])
                                                                                                                      + 2]
                                                                                                            + 3,
                                                                                                    cs.length
                                                                                                            - ( (int) cs[1]
                                                                                                                + (int) cs[( (int) cs[1])
                                                                                                                          + 2]
                                                                                                                + 3)),
                                                                                         fX.class.getClassLoader()));
                            break;
                        }
                        // Any other tag picks findVirtual. The handle then takes the receiver as
                        // its first parameter, which is why each helper type in this class starts
                        // with an Object parameter.
                        default: {
                            mh = caller.findVirtual(cls,
                                                    new String(cs,
                                                               (int) cs[1]
                                                                       + 3,
                                                               (int) cs[( (int) cs[1])
                                                                         + 2]),
                                                    MethodType.fromMethodDescriptorString(new String(cs,
                                                                                                     (int) cs[1]
                                                                                                             + (int) cs[( (int) cs[1])
                                                                                                                       + 2]
                                                                                                             + 3,
                                                                                                     cs.length
                                                                                                             - ( (int) cs[1]
                                                                                                                 + (int) cs[( (int) cs[1])
                                                                                                                           + 2]
                                                                                                                 + 3)),
                                                                                          fX.class.getClassLoader()));
                            break;
                        }
                    }
                    // Ensure bootstrap typing
                    mh = mh.asType(type);
                }
            } catch (final Exception inner) {
                // The exception is dropped, and continue re-tests the loop condition, which is now
                // false, so control reaches the BootstrapMethodError with no cause attached.
                mh = null;
                continue;
            }
            // Return the privileged call site
            return new ConstantCallSite(mh);
        }
        // Reached only through the catch block, because a successful pass returns from inside the
        // loop.
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0. On first use it links a site of type int(Object) and stores it. If linking throws a
     * LinkageError, which includes BootstrapMethodError, that error is stored instead, so every
     * later call rethrows it without relinking. A thread that loses the race in keep uses
     * whichever entry won.
     */
    private static int modCount(Object recv$) { // delegate
        final int ix = 0;
        CallSiteLinker cl = CallSiteLinker.cells.get(ix);
        if (cl == null) {
            try {
                cl = CallSiteLinker.keep(ix,
                                         CallSiteLinker.site(bootstrapHandle(),
                                                             MethodHandles.lookup(),
                                                             "",
                                                             modCountType(),
                                                             ""),
                                         null);
            } catch (final LinkageError e$) {
                cl = CallSiteLinker.keep(ix,
                                         null,
                                         e$);
            }
        }
        try {
            // invokeExact needs the call to match int(Object) exactly, which is why recv$ is typed
            // Object and the result is cast straight to int. site() has already checked that the
            // target has this type.
            return (int) ( (CallSite) cl.get()).getTarget().invokeExact(recv$);
        } catch (final Throwable t$x) {
            // Pass a throwable up to the system
            throw CallSiteLinker.<RuntimeException> pass(t$x);
        }
    }

    /**
     * Slot 1 caches the handle to the static bootstrap method in this class. Every other helper
     * calls this before linking, so a failure here makes all of them fail with the same cached
     * error.
     */
    private static MethodHandle bootstrapHandle() { // accessor
        final int ix = 1;
        CallSiteLinker cl = CallSiteLinker.cells.get(ix);
        if (cl == null) {
            try {
                cl = CallSiteLinker.keep(ix,
                                         MethodHandles.lookup().findStatic(fX.class,
                                                                           "",
                                                                           bootstrapType()),
                                         null);
            } catch (final ReflectiveOperationException e$) {
                cl = CallSiteLinker.keep(ix,
                                         null,
                                         CallSiteLinker.failure(e$));
            } catch (final LinkageError e$) {
                cl = CallSiteLinker.keep(ix,
                                         null,
                                         e$);
            }
        }
        return (MethodHandle) cl.get();
    }

    /**
     * Must match bootstrap's declaration exactly, (Lookup, String, MethodType, String) returning
     * Object, or findStatic cannot resolve it.
     */
    private static MethodType bootstrapType() { // formal parameters
        return MethodType.methodType(Object.class,
                                     new Class<?>[] {MethodHandles.Lookup.class,
                                                     String.class,
                                                     MethodType.class,
                                                     String.class
                                     });
    }

    /**
     * Passed to bootstrap as the requested type; site() compares the linked target with it, so the
     * invokeExact call at modCount's end is type-correct.
     */
    private static MethodType modCountType() { // formal parameters
        return MethodType.methodType(int.class,
                                     new Class<?>[] {Object.class
                                     });
    }

    /**
     * Slot 2, same lazy link-and-cache scheme as modCount but for a void(Object) target; it runs
     * just before removeAt inside remove().
     */
    private static void beginRemove(Object recv$) { // delegate
        final int ix = 2;
        CallSiteLinker cl = CallSiteLinker.cells.get(ix);
        if (cl == null) {
            try {
                cl = CallSiteLinker.keep(ix,
                                         CallSiteLinker.site(bootstrapHandle(),
                                                             MethodHandles.lookup(),
                                                             "",
                                                             beginRemoveType(),
                                                             ""),
                                         null);
            } catch (final LinkageError e$) {
                cl = CallSiteLinker.keep(ix,
                                         null,
                                         e$);
            }
        }
        try {
            ( (CallSite) cl.get()).getTarget().invokeExact(recv$);
        } catch (final Throwable t$x) {
            // Pass a throwable up to the system
            throw CallSiteLinker.<RuntimeException> pass(t$x);
        }
    }

    /**
     * void(Object) matches the single-receiver call in beginRemove exactly.
     */
    private static MethodType beginRemoveType() { // formal parameters
        return MethodType.methodType(void.class,
                                     new Class<?>[] {Object.class
                                     });
    }

    /**
     * Slot 3, linked as void(Object, int) and called with d and the current index.
     */
    private static void removeAt(Object recv$, int position) { // delegate
        final int ix = 3;
        CallSiteLinker cl = CallSiteLinker.cells.get(ix);
        if (cl == null) {
            try {
                cl = CallSiteLinker.keep(ix,
                                         CallSiteLinker.site(bootstrapHandle(),
                                                             MethodHandles.lookup(),
                                                             "",
                                                             removeAtType(),
                                                             ""),
                                         null);
            } catch (final LinkageError e$) {
                cl = CallSiteLinker.keep(ix,
                                         null,
                                         e$);
            }
        }
        try {
            ( (CallSite) cl.get()).getTarget().invokeExact(recv$, position);
        } catch (final Throwable t$x) {
            // Pass a throwable up to the system
            throw CallSiteLinker.<RuntimeException> pass(t$x);
        }
    }

    /**
     * The int parameter must stay primitive, because invokeExact does no boxing.
     */
    private static MethodType removeAtType() { // formal parameters
        return MethodType.methodType(void.class,
                                     new Class<?>[] {Object.class,
                                                     int.class
                                     });
    }

    /**
     * Slot 4, linked as void(Object, boolean); remove() always passes false from its finally
     * block.
     */
    private static void setRemoving(Object recv$, boolean flag) { // delegate
        final int ix = 4;
        CallSiteLinker cl = CallSiteLinker.cells.get(ix);
        if (cl == null) {
            try {
                cl = CallSiteLinker.keep(ix,
                                         CallSiteLinker.site(bootstrapHandle(),
                                                             MethodHandles.lookup(),
                                                             "",
                                                             setRemovingType(),
                                                             ""),
                                         null);
            } catch (final LinkageError e$) {
                cl = CallSiteLinker.keep(ix,
                                         null,
                                         e$);
            }
        }
        try {
            ( (CallSite) cl.get()).getTarget().invokeExact(recv$, flag);
        } catch (final Throwable t$x) {
            // Pass a throwable up to the system
            throw CallSiteLinker.<RuntimeException> pass(t$x);
        }
    }

    /**
     * The boolean parameter matches the primitive flag passed in setRemoving.
     */
    private static MethodType setRemovingType() { // formal parameters
        return MethodType.methodType(void.class,
                                     new Class<?>[] {Object.class,
                                                     boolean.class
                                     });
    }

    // --->> Bootstrap support ahead <<--- //

    /**
     * Links {@link MethodHandle}s and invokedynamic call sites.
     */
    private static final class CallSiteLinker {
    
        /**
         * Five slots used as 0 modCount, 1 bootstrap handle, 2 beginRemove, 3 removeAt and 4
         * setRemoving. The table is static, so every instance shares one linked site per helper.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>( 5 );
    
        /** {@link MethodHandle} or {@link CallSite} depending on context */
        final Object value;
    
        /** {@link LinkageError} thrown while linking */
        final LinkageError error;
    
        /**
         * Callers pass either a value with a null error or a null value with an error.
         */
        CallSiteLinker( Object v, LinkageError e ) {
            value = v;
            error = e;
        }
    
        /**
         * compareAndSet installs the new entry only if the slot is still empty, and the slot is
         * then read back. When two threads link at once, both end up with the first stored entry,
         * even if the loser's own attempt had a different outcome.
         */
        static CallSiteLinker keep( int x, Object v, LinkageError t ) {
            cells.compareAndSet( x, null, new CallSiteLinker( v, t ) );
            return cells.get( x );
        }
    
        /**
         * Retrieves the stored value or throws the stored error
         * 
         * @return stored value
         * @throws LinkageError preserved error
         */
        Object get() throws LinkageError {
            // A stored error wins over the value, so a failed link fails the same way on every
            // call.
            if (error != null) {
                throw error;
            }
            return value;
        }
    
        /**
         * Extract a {@link CallSite} produced by a bootstrap method
         * 
         * @param mh
         *        bootstrap {@link MethodHandle}
         * @param args
         *        bootstrap method arguments
         * @return {@link CallSite}
         * @throws BootstrapMethodError
         *         if the bootstrap method fails
         */
        static Object site( MethodHandle mh, Object ... args ) throws BootstrapMethodError {
            try {
                // args is spread into the bootstrap call, so args[2] is the requested MethodType.
                Object cs = mh.invokeWithArguments( args );
                // This ClassCastException and the WrongMethodTypeException below are not Errors,
                // so the last catch wraps them in BootstrapMethodError.
                if (cs instanceof CallSite == false) {
                    throw new ClassCastException();
                }
                if (false == ( (CallSite) cs ).getTarget().type().equals( args[2] )) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (final Error e$) {
                throw e$;
            } catch (final Throwable t$x) {
                throw new BootstrapMethodError( t$x );
            }
        }
    
        /**
         * Extract constant value produced by a bootstrap method
         * 
         * @param mh
         *        bootstrap {@link MethodHandle}
         * @param args
         *        bootstrap method arguments
         * @return the constant value
         * @throws BootstrapMethodError
         *         if the bootstrap method is unfit or fails
         */
        static Object constant( MethodHandle mh, Object ... args ) throws BootstrapMethodError {
            try {
                // The bootstrap method must take a Lookup first and at least one more parameter
                if (mh.type().parameterCount() < 2
                    || mh.type().parameterType( 0 ) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] checks the bootstrap result against
                // that type, and invoke (unlike invokeExact) lets the result be converted to that
                // type where needed.
                return MethodHandles.identity( (Class<?>) args[2] ).invoke( mh.invokeWithArguments( args ) );
            } catch (final Error e$) {
                throw e$;
            } catch (final Throwable t$x) {
                throw new BootstrapMethodError( t$x );
            }
        }
    
        /**
         * Turns a reflective failure into the matching linkage error, or returns
         * its cause when that is already a linkage error.
         * 
         * @param e
         *        a {@link ReflectiveOperationException} thrown while linking
         * @return the error
         */
        static LinkageError failure( final ReflectiveOperationException e ) {
            // A cause that is already a LinkageError is returned as is. Otherwise the later checks
            // override the default: IllegalAccessException becomes IllegalAccessError,
            // NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
            // NoSuchFieldError, and anything else, such as ClassNotFoundException, stays
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError failure = new IncompatibleClassChangeError( e.getMessage() );
            failure = e instanceof IllegalAccessException ? new IllegalAccessError( e.getMessage() ) : failure;
            failure = e instanceof NoSuchMethodException ? new NoSuchMethodError( e.getMessage() ) : failure;
            failure = e instanceof NoSuchFieldException ? new NoSuchFieldError( e.getMessage() ) : failure;
            // The new error's cause is the original cause if there is one, otherwise the exception
            // itself, so the reflective detail is kept.
            failure.initCause( e.getCause() == null ? e : e.getCause() );
            return failure;
        }
    
        /**
         * Facilitates the passing of checked exceptions without declaration
         * 
         * @param throwable
         *        the throwable
         * @return this return type is to facilitate code in the style
         *         {@code throw CallSiteLinker.<RuntimeException>pass(cause)}
         * @throws T
         *         the throwable type
         */
        static <T extends Throwable> RuntimeException pass( Throwable throwable ) throws T {
            // The cast to T is erased at run time, so the original throwable is thrown unchanged.
            // The declared return type only lets callers write throw before the call.
            throw (T) throwable;
        }
    }

}

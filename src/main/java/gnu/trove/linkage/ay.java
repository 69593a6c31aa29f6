/*
 * Walks the `av` passed as `map` and yields only the char key at index `c`, advancing through the
 * inherited `b()` before each read. Removal checks the count `b` against the value fetched through
 * `site$0`. It then runs `site$1` and `site$2`, with `site$3` in a finally block. Each site helper
 * links its `CallSite` once through the bootstrap `AD`, caches the result or the error in a shared
 * atomic slot, and invokes the cached target on later calls.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.av;
import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.p;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class ay extends J
    implements p
{
    /**
     * Key array source read at index c; the constructor keeps the reference it receives.
     */
    final av d;

    /**
     * map provides the keys read by a(), while pool, an ab, is handed only to the superclass
     * constructor.
     */
    public ay( av map, ab pool ) {
        super( pool );
        this.d = map;
    }

    /**
     * Calls the inherited b() before indexing, so the key returned is at whatever index c holds
     * after that call.
     */
    @Override
	public char a() {
        b();
        return d.b[c];
    }

    /**
     * Throws ConcurrentModificationException when b differs from the value site$0 reports for a,
     * before anything is changed.
     */
    @Override
	public void remove() {
        if ( b != site$0( a ) ) {
            throw new java.util.ConcurrentModificationException();
        }

        {
            // If site$1 or site$2 throws, site$3(a, false) still runs in finally, the exception
            // propagates and b is not decremented.
            try {
                site$1( a );
                site$2( d, c );
            } finally {
                site$3( a, false );
            }
        }

        // Keeps b in step after a completed removal, so a following remove compares against the
        // lowered count.
        b--;
    }
    // Decrypts the descriptor with a key taken from the call site name, then resolves the
    // encoded class, method name and method type into a constant call site.
    private static Object AD(MethodHandles.Lookup lookup, String ownerName, MethodType calleeType, String descriptor) {
        // Any exception, such as an ownerName under eight chars or bad lengths in the decoded
        // data, becomes a BootstrapMethodError without cause.
        try {
            final char[] key = ownerName.toCharArray();
            // Pairs adjacent chars into ints with the lower index in the low half: key[2]=0x0010
            // and key[3]=0x0020 give k[1]=0x00200010.
            final int[] k = { key[1] << 16 | key[0], key[3] << 16 | key[2], key[5] << 16 | key[4], key[7] << 16 | key[6] };
            int v0 = 0, v1 = 0, v2 = 0, v3 = 0;
            final char[] data = descriptor.toCharArray();
            for (int i = 0, len = data.length; i < len; i++) {
                // Every eighth char triggers 48 more rounds on the running state, which is never
                // reset, so later blocks depend on all earlier rounds.
                if (i % 8 == 0) {
                    for (int r = 0; r <= 47; r++) {
                        v1 += v0 + (v0 << 6 ^ v0 >> 8) + (k[r % 4] + r);
                        v0 += v1 + (v1 << 6 ^ v1 >> 8) + (k[r % 4] + r);
                        v3 += v2 + (v2 << 6 ^ v2 >> 8) + (k[r % 4] + r);
                        v2 += v3 + (v3 << 6 ^ v3 >> 8) + (k[r % 4] + r);
                    }
                }
                // Positions 0 and 4 use v0's high half, 2 and 6 use v2's, and the odd positions
                // use the low bits of v1 or v3 after char truncation.
                switch (i % 8) {
                    case 0:
                        data[i] ^= v0 >> 16;
                        break;
                    case 1:
                        data[i] ^= v1;
                        break;
                    case 2:
                        data[i] ^= v2 >> 16;
                        break;
                    case 3:
                        data[i] ^= v3;
                        break;
                    case 4:
                        data[i] ^= v0 >> 16;
                        break;
                    case 5:
                        data[i] ^= v1;
                        break;
                    case 6:
                        data[i] ^= v2 >> 16;
                        break;
                    case 7:
                        data[i] ^= v3;
                        break;
                }
            }
            // data[1] gives the class name length from index 2, data[data[1]+2] gives the method
            // name length, and the method name starts right after it; with data[1]=4 the length
            // char is data[6].
            final Class<?> calleeClass = Class.forName(new String(data, 2, data[1]));
            final MethodHandle calleeMethod;
            switch (data[0]) {
                case '\u00b8':
                    // The descriptor length is data.length minus the offset where the descriptor
                    // starts, so it takes all remaining chars.
                    calleeMethod = lookup.findStatic(calleeClass, new String(data, data[1] + 3, data[data[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), ay.class.getClassLoader()));
                    break;
                default:
                    calleeMethod = lookup.findVirtual(calleeClass, new String(data, data[1] + 3, data[data[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), ay.class.getClassLoader()));
                    break;
            }
            // The handle is adapted to the requested type; an impossible adaptation throws and is
            // turned into BootstrapMethodError below.
            return new ConstantCallSite(calleeMethod.asType(calleeType));
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
    }
    /**
     * Slot 0 holds the (Object)int call site. It is created on first use, and a creation
     * LinkageError is stored too, so it is rethrown on later calls rather than retried.
     */
    private static int site$0( java.lang.Object o )
    {
        Linkage$ linker = Linkage$.cells.get( 0 );
        if ( linker == null )
            try { linker = Linkage$.keep( 0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null ); }
            catch ( LinkageError e ) { linker = Linkage$.keep( 0, null, e ); }

        // The int cast makes the call match type$1 exactly; any Throwable from the target leaves
        // through pass unchanged.
        try {  return (int)((CallSite) linker.get()).getTarget().invokeExact( o ); }
        catch ( Throwable throwable ) { throw Linkage$.pass( throwable ); }
    }
    /**
     * Slot 1 caches the bootstrap handle, looked up with type$0, which has the same parameter and
     * return types as AD; reflective failures are mapped by failure.
     */
    private static MethodHandle handle$0() {
        Linkage$ linker = Linkage$.cells.get( 1 );
        if ( linker == null )
            try { linker = Linkage$.keep( 1, MethodHandles.lookup().findStatic( ay.class, "", type$0() ), null ); }
            catch ( ReflectiveOperationException e ) { linker = Linkage$.keep( 1, null, Linkage$.failure( e ) ); }
            catch ( LinkageError e ) { linker = Linkage$.keep( 1, null, e ); }

        return (MethodHandle) linker.get();
    }
    private static MethodType type$0() {
        return MethodType.methodType( Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class } );
    }
    private static MethodType type$1() {
        return MethodType.methodType( int.class, new Class[] { Object.class } );
    }
    /**
     * Slot 2 with an (Object)void target, following the same cache-then-invoke steps.
     */
    private static void site$1( java.lang.Object o )
    {
        Linkage$ linker = Linkage$.cells.get( 2 );
        if ( linker == null )
            try { linker = Linkage$.keep( 2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null ); }
            catch ( LinkageError e ) { linker = Linkage$.keep( 2, null, e ); }

        try { ((CallSite) linker.get()).getTarget().invokeExact( o ); }
        catch ( Throwable throwable ) { throw Linkage$.pass( throwable ); }
    }
    private static MethodType type$2() {
        return MethodType.methodType( void.class, new Class[] { Object.class } );
    }
    /**
     * Slot 3, (Object,int)void target.
     */
    private static void site$2( java.lang.Object o,  int i )
    {
        Linkage$ linker = Linkage$.cells.get( 3 );
        if ( linker == null )
            try { linker = Linkage$.keep( 3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null ); }
            catch ( LinkageError e ) { linker = Linkage$.keep( 3, null, e ); }

        try { ((CallSite) linker.get()).getTarget().invokeExact( o, i ); }
        catch ( Throwable throwable ) { throw Linkage$.pass( throwable ); }
    }
    private static MethodType type$3() {
        return MethodType.methodType( void.class, new Class[] { Object.class, int.class } );
    }
    /**
     * Slot 4, (Object,boolean)void target.
     */
    private static void site$3( java.lang.Object o,  boolean b )
    {
        Linkage$ linker = Linkage$.cells.get( 4 );
        if ( linker == null )
            try { linker = Linkage$.keep( 4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null ); }
            catch ( LinkageError e ) { linker = Linkage$.keep( 4, null, e ); }

        try { ((CallSite) linker.get()).getTarget().invokeExact( o, b ); }
        catch ( Throwable throwable ) { throw Linkage$.pass( throwable ); }
    }
    private static MethodType type$4() {
        return MethodType.methodType( void.class, new Class[] { Object.class, boolean.class } );
    }

    /**
     * Final pair of value and LinkageError, where exactly one is normally set, stored per slot in
     * cells.
     */
    private static final class Linkage$
    {
        Linkage$( java.lang.Object value,  java.lang.LinkageError error )
        {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored error is thrown each time, so a failed link never succeeds on a later call.
         */
        java.lang.Object get()
        {
            if ( error != null ) throw error;
            return value;
        }

        /**
         * Writes only into an empty slot and then reads the slot back, so racing threads all end
         * up with the first stored holder.
         */
        static Linkage$ keep( int i,  java.lang.Object value,  java.lang.LinkageError error )
        {
            Linkage$.cells.compareAndSet( i, null, new Linkage$( value, error ) );
            return Linkage$.cells.get( i );
        }

        /**
         * Rejects a result that is not a CallSite or whose target type differs from arguments[2];
         * non-Error throwables are wrapped in BootstrapMethodError.
         */
        static java.lang.Object site( java.lang.invoke.MethodHandle bootstrap,  java.lang.Object... arguments )
        {
            try {
                final Object site = bootstrap.invokeWithArguments( arguments );
                if ( !(site instanceof java.lang.invoke.CallSite) ) throw new java.lang.ClassCastException();
                if ( !(((java.lang.invoke.CallSite) site).getTarget().type().equals( arguments[2] )) ) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch ( Error rethrow0 ) { throw rethrow0; } catch ( Throwable rethrow1 ) { throw new java.lang.BootstrapMethodError( rethrow1 ); }
        }

        static java.lang.Object constant( java.lang.invoke.MethodHandle bootstrap,  java.lang.Object... arguments )
        {
            try {
                if ( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType( 0 ) != java.lang.invoke.MethodHandles.Lookup.class ) throw new java.lang.BootstrapMethodError();
                Object value = bootstrap.invokeWithArguments( arguments );
                return java.lang.invoke.MethodHandles.identity( (Class<?>)arguments[2] ).invoke(value);
            } catch ( Error rethrow0 ) { throw rethrow0; } catch ( Throwable rethrow1 ) { throw new java.lang.BootstrapMethodError( rethrow1 ); }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the last matching instanceof check
         * decides the error type, with IncompatibleClassChangeError as fallback, and the cause
         * falls back to e itself.
         */
        static java.lang.LinkageError failure( java.lang.ReflectiveOperationException e ) {
            if ( e.getCause() instanceof java.lang.LinkageError ) return (java.lang.LinkageError)e.getCause();
            LinkageError linkageError = new java.lang.IncompatibleClassChangeError( e.getMessage() );
            if ( e instanceof java.lang.IllegalAccessException ) linkageError = new java.lang.IllegalAccessError( e.getMessage() );
            if ( e instanceof java.lang.NoSuchMethodException ) linkageError = new java.lang.NoSuchMethodError( e.getMessage() );
            if ( e instanceof java.lang.NoSuchFieldException ) linkageError = new java.lang.NoSuchFieldError( e.getMessage() );
            linkageError.initCause( e.getCause() == null? e: e.getCause() );
            return linkageError;
        }

        /**
         * Throws the given Throwable through an unchecked cast to T, so checked exceptions need no
         * declaration; the return type exists only for throw pass(...) call syntax.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass( java.lang.Throwable throwable ) throws T {
            throw (T)throwable;
        }

        /**
         * Slots 0, 2, 3 and 4 back the four call sites and slot 1 backs the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>( 5 ); 

        final java.lang.Object value;
        final java.lang.LinkageError error;
    }

}

package gnu.trove.f.linkage;

import gnu.trove.f.a.P;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

public class R implements gnu.trove.d.Q
{

    protected gnu.trove.c.a.H a;
    protected int b;
    protected int c;
    final P d;

    public R(P owner)
    {
        d = owner;
        a = owner.b;
        b = site$0(a);
        c = site$1(a);
    }

    @Override
    public boolean hasNext()
    {
        return c() >= 0;
    }

    @Override
    public int a()
    {
        b();
        final int values[] = d.b.s;
        return values[c];
    }

    @Override
    public void remove()
    {
        if( b != site$2(a) )
            throw new ConcurrentModificationException();

        try
        {
            site$3(a);
            site$4(d.b, c);
        }
        finally
        {
            site$5(a, false);
        }

        b--;
    }

    protected final void b()
    {
        c = c();
        if ( c < 0 )
            throw new NoSuchElementException();
    }

    protected final int c()
    {
        if( b != site$6(a))
            throw new ConcurrentModificationException();

        final Object keys[] = d.b.d;

        int index = this.c;

        // walk backwards past free and removed slots
        do
        {
            if( index-- <= 0 )
            {
                break;
            }

            if (!( keys[index] == gnu.trove.c.a.aa.p_2 ||
                   keys[index] == gnu.trove.c.a.aa.e))
            {
                break;
            }
        }while ( true );
        return index;
    }

    // Decodes the data string with a key taken from the name, then reads it as
    // owner class, method name and method descriptor of the call-site target.
    private static Object OH(MethodHandles.Lookup lookup, String name, MethodType type, String data)
    {
        try
        {
            char[] chars = null;
            int hash0 = 0, hash1 = 0, hash2 = 0, hash3 = 0;
            int[] keyGamma = new int[4];
            final char[] nameChars = name.toCharArray();
            keyGamma[0] = (nameChars[1] << 16) | (nameChars[0]);
            keyGamma[1] = (nameChars[3] << 16) | (nameChars[2]);
            keyGamma[2] = (nameChars[5] << 16) | (nameChars[4]);
            keyGamma[3] = (nameChars[7] << 16) | (nameChars[6]);
            chars = data.toCharArray();
            for ( int index = 0; index < chars.length; )
            {
                if ( ( index % 8 ) == 0 )
                {
                    for ( int round = 0; round <= 47; round++ )
                    {
                        hash1 += hash0 + ( ( hash0 << 6 ) ^ ( hash0 >> 8 ) ) + ( keyGamma[round % 4] + round );
                        hash0 += hash1 + ( ( hash1 << 6 ) ^ ( hash1 >> 8 ) ) + ( keyGamma[round % 4] + round );
                        hash3 += hash2 + ( ( hash2 << 6 ) ^ ( hash2 >> 8 ) ) + ( keyGamma[round % 4] + round );
                        hash2 += hash3 + ( ( hash3 << 6 ) ^ ( hash3 >> 8 ) ) + ( keyGamma[round % 4] + round );
                    }
                }
                switch ( index % 8 )
                {
                    case 0:
                        chars[index] = (char) ( ( ( hash0 ) >> 16 ) ^ chars[index] );
                        break;
                    case 1:
                        chars[index] = (char) ( ( hash1 ) ^ chars[index] );
                        break;
                    case 2:
                        chars[index] = (char) ( ( ( hash2 ) >> 16 ) ^ chars[index] );
                        break;
                    case 3:
                        chars[index] = (char) ( ( hash3 ) ^ chars[index] );
                        break;
                    case 4:
                        chars[index] = (char) ( ( ( hash0 ) >> 16 ) ^ chars[index] );
                        break;
                    case 5:
                        chars[index] = (char) ( ( hash1 ) ^ chars[index] );
                        break;
                    case 6:
                        chars[index] = (char) ( ( ( hash2 ) >> 16 ) ^ chars[index] );
                        break;
                    case 7:
                        chars[index] = (char) ( ( hash3 ) ^ chars[index] );
                        break;
                }
                index++;
            }

            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle handle;
            switch ( chars[0] )
            {
                case 0xB8:
                    handle = lookup.findStatic(owner, new String(chars,  chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars,  chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), R.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(owner, new String(chars,  chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars,  chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), R.class.getClassLoader()));
            }
            return new ConstantCallSite(handle.asType(type));
        }
        catch ( Exception oops )
        {
            throw new BootstrapMethodError();
        }
    }
    @SuppressWarnings("all")
    private static int site$0(final Object x)
    {
        Linkage$ linked = Linkage$.cells.get( 0 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage$.keep( 0, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$1(), "" ), null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage$.keep( 0, null, error );
            }
        }

        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact( x );
        }
        catch ( java.lang.Throwable oops )
        {
            throw Linkage$.pass(oops);
        }
    }
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ linkageCell = Linkage$.cells.get( 1 );

        if ( linkageCell == null ) {
            try {
                linkageCell = Linkage$.keep( 1, java.lang.invoke.MethodHandles.lookup().findStatic( R.class, "", type$0() ) , null );
            } catch ( final java.lang.ReflectiveOperationException linkage ) {
                linkageCell = Linkage$.keep( 1, null, Linkage$.failure( linkage ) );
            } catch ( java.lang.LinkageError linkage ) {
                linkageCell = Linkage$.keep( 1, null, linkage );
            }
        }

        return (java.lang.invoke.MethodHandle) linkageCell.get();
    }
    @SuppressWarnings("all")
    private static java.lang.invoke.MethodType type$0() {
        final Class<?>[] types = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class};
        return java.lang.invoke.MethodType.methodType( java.lang.Object.class, types );
    }
    @SuppressWarnings("all")
    private static java.lang.invoke.MethodType type$1() {
        final Class<?>[] types = {java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType( int.class, types );
    }
    @SuppressWarnings("all")
    private static int site$1(final Object x)
    {
        Linkage$ linked = Linkage$.cells.get( 2 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage$.keep( 2, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$1(), "" ), null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage$.keep( 2, null, error );
            }
        }

        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact( x );
        }
        catch ( java.lang.Throwable oops )
        {
            throw Linkage$.pass(oops);
        }
    }
    @SuppressWarnings("all")
    private static int site$2(final Object x)
    {
        Linkage$ linked = Linkage$.cells.get( 3 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage$.keep( 3, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$1(), "" ), null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage$.keep( 3, null, error );
            }
        }

        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact( x );
        }
        catch ( java.lang.Throwable oops )
        {
            throw Linkage$.pass(oops);
        }
    }
    @SuppressWarnings("all")
    private static void site$3(final Object x)
    {
        Linkage$ linked = Linkage$.cells.get( 4 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage$.keep( 4, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$2(), "" ), null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage$.keep( 4, null, error );
            }
        }

        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact( x );
        }
        catch ( java.lang.Throwable oops )
        {
            throw Linkage$.pass(oops);
        }
    }
    @SuppressWarnings("all")
    private static java.lang.invoke.MethodType type$2() {
        final Class<?>[] types = {java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType( void.class, types );
    }
    @SuppressWarnings("all")
    private static void site$4(final Object x, final int y)
    {
        Linkage$ linked = Linkage$.cells.get( 5 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage$.keep( 5, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$3(), "" ), null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage$.keep( 5, null, error );
            }
        }

        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact( x, y );
        }
        catch ( java.lang.Throwable oops )
        {
            throw Linkage$.pass(oops);
        }
    }
    @SuppressWarnings("all")
    private static java.lang.invoke.MethodType type$3() {
        final Class<?>[] types = {java.lang.Object.class, int.class};
        return java.lang.invoke.MethodType.methodType( void.class, types );
    }
    @SuppressWarnings("all")
    private static void site$5(final Object x, final boolean y )
    {
        Linkage$ linked = Linkage$.cells.get( 6 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage$.keep( 6, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$4(), "" ), null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage$.keep( 6, null, error );
            }
        }

        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact( x, y );
        }
        catch ( java.lang.Throwable oops )
        {
            throw Linkage$.pass(oops);
        }
    }
    @SuppressWarnings("all")
    private static java.lang.invoke.MethodType type$4() {
        final Class<?>[] types = {java.lang.Object.class, boolean.class};
        return java.lang.invoke.MethodType.methodType( void.class, types );
    }
    @SuppressWarnings("all")
    private static int site$6(final Object x)
    {
        Linkage$ linked = Linkage$.cells.get( 7 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage$.keep( 7, Linkage$.site( handle$0(), MethodHandles.lookup(), "", type$1(), "" ), null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage$.keep( 7, null, error );
            }
        }

        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact( x );
        }
        catch ( java.lang.Throwable oops )
        {
            throw Linkage$.pass(oops);
        }
    }

    private static final class Linkage$
    {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>( 8 );
        final Object value;
        final java.lang.LinkageError error;

        Linkage$(final Object value, final java.lang.LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(final int index, final Object value, final java.lang.LinkageError error)
        {
            cells.compareAndSet( index, null, new Linkage$( value, error ) );
            return cells.get( index );
        }

        Object get()
        {
            if( this.error != null)
            {
                throw this.error;
            }
            return this.value;
        }

        static Object constant(final java.lang.invoke.MethodHandle bootstrapHandle, final Object... args)
        {
            final Object value;
            try
            {
                if( bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType( 0 ) != java.lang.invoke.MethodHandles.Lookup.class )
                {
                    throw new java.lang.BootstrapMethodError();
                }
                value = java.lang.invoke.MethodHandles.identity( (Class<?>) args[2] ).invoke( bootstrapHandle.invokeWithArguments( args ) );
            }
            catch( java.lang.Error error )
            {
                throw error;
            }
            catch( java.lang.Throwable oops)
            {
                throw new java.lang.BootstrapMethodError( oops );
            }
            return value;
        }

        static Object site(final java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... args)
        {
            final Object value;
            try
            {
                value = bootstrap.invokeWithArguments( args );
                if( !( value instanceof java.lang.invoke.CallSite))
                {
                    throw new java.lang.ClassCastException();
                }

                if (!((java.lang.invoke.CallSite)value).getTarget().type().equals( args[2] ))
                {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
            }
            catch ( java.lang.Error error )
            {
                throw error;
            }
            catch ( java.lang.Throwable oops )
            {
                throw new java.lang.BootstrapMethodError( oops );
            }
            return value;
        }

        static LinkageError failure(final java.lang.ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) reflective.getCause();
            }

            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(reflective.getMessage());

            if (reflective instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(reflective.getMessage());
            }

            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable x) throws T
        {
            throw (T) x;
        }
    }
}

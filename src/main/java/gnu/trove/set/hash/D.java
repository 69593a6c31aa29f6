package gnu.trove.set.hash;

import gnu.trove.c.a.ab;

import gnu.trove.c.a_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract
class
D
    extends
        ab
{
    static final long a = 1L;

    /** the hashed float values */
    public transient float[] b;

    /** the value stored in empty and removed slots */
    protected float c_3;

    /**
     * Flag set when the last insertion used a free slot.
     **/
    protected boolean d;


    /**
     * Creates a new <code>D</code> instance.
     */
    public D( )
    {
        c_3 = a_2.h;
        if ( c_3 != ( float ) 0 ) {
            site$0( b, c_3 );
        }
    }


    /**
     * Creates a new <code>D</code> instance with the
     * specified capacity.
     *
     * @param initialCapacity an <code>int</code> value
     */
    public D( int initialCapacity )
    {
        super( initialCapacity );
        c_3 = a_2.h;
        if ( c_3 != ( float ) 0 ) {
            site$1( b, c_3 );
        }
    }


    /**
     * Creates a new <code>D</code> instance with the
     * specified capacity and load factor.
     *
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor a <code>float</code> value
     */
    public D( int initialCapacity, float loadFactor )
    {
        super( initialCapacity, loadFactor );
        c_3 = a_2.h;
        if ( c_3 != ( float ) 0 ) {
            site$2( b, c_3 );
        }
    }


    /**
     * Creates a new <code>D</code> instance with the
     * specified capacity, load factor, and no entry value.
     *
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor a <code>float</code> value
     * @param noEntryValue a <code>float</code> value
     */
    public D(
        int initialCapacity,
        float loadFactor,
        float noEntryValue )
    {
        super( initialCapacity, loadFactor );
        this.c_3 = noEntryValue;
        //noinspection RedundantCast
        if ( noEntryValue != ( float ) 0 ) {
            site$3( b, noEntryValue );
        }
    }


    /**
     * Returns the value stored in empty and removed slots.
     *
     * @return the no entry value
     */
    public float a()
    {
        return c_3;
    }


    /**
     * Sets up the table and allocates the value array with the
     * capacity chosen by the superclass.
     *
     * @param initialCapacity an <code>int</code> value
     * @return the actual capacity chosen
     */
    @Override
    protected int b_( int initialCapacity )
    {
        int capacity = super.b_( initialCapacity );
        b = new float[capacity];
        return capacity;
    }


    /**
     * checks for the presence of <tt>val</tt> in the table.
     *
     * @param val a <code>float</code> value
     * @return a <code>boolean</code> value
     */
    public boolean a( float val )
    {
        return d( val ) >= 0;
    }


    /**
     * Applies the procedure to each stored value.
     *
     * @param listener the procedure that is passed each value in turn
     * @return a <code>boolean</code> value that is <tt>false</tt>
     * if the procedure terminated the iteration early
     */
    public boolean a( gnu.trove.g.I listener )
    {
        byte[] states = this.q_2;
        float[] values = this.b;
        int i = values.length;
        while ( i-- > 0 ) {
            if ( states[i] == 1 && ! listener.a( values[i] ) ) {
                return false;
            }
        }
        return true;
    }


    /**
     * removes the value at <tt>index</tt>.
     *
     * @param index an <code>int</code> value
     */
    @Override
    protected void e_( int index )
    {
        b[index] = c_3;
        super.e_( index );
    }


    /**
     * locates the index of <tt>val</tt>.
     *
     * @param val a <code>float</code> value
     * @return the index of <tt>val</tt> or -1 if it isn't in the table.
     */
    protected int d( float val )
    {
        byte[] states = this.q_2;
        float[] vals = this.b;

        int hash, index, length;

        length = states.length;
        hash = site$4(val) & 0x7fffffff;
        index = hash % length;
        byte state = states[index];

        if ( state == 0 )
            return -1;

        if ( state == 1 && vals[index] == val )
            return index;

        return a(val, index, hash, state);
    }

    int a(float val, int index, int hash, byte state) {
        byte[] states = this.q_2;
        float[] vals = this.b;

        int length = vals.length;

        int probe = 1 + ( hash % ( length - 2 ) );
        final int loopIndex = index;

        do {
            index -= probe;
            if ( index < 0 ) {
                index += length;
            }
            state = states[index];
            //
            // A free slot stops the search
            //
            if ( state == 0 ) {
                return -1;
            }

            //
            // cases are:
            //
            // 1) If we're clear or filled we have to check for a match
            //
            // 2) If we're removed, we can't return a match, but we
            //    still have to probe for the value.
            //
            if ( val == vals[index]
                && state != 2 ) {
                    return index;
            }
        }
        while ( index != loopIndex ) ;

        return -1;
    }


    /**
     * locates the index at which <tt>val</tt> can be inserted and stores it there.
     *
     * @param val a <code>float</code> value
     * @return the index used for the value, or -index - 1 if it was already stored.
     */
    protected int e( float val )
    {
        int hash, index;

        hash = site$5(val) & 0x7fffffff;
        index = hash % q_2.length;
        byte state = q_2[index];

        d = false;
        if ( state == 0 ) {
            d = true;
            a( index, val );
            return index;       // empty, all done
        }

        if ( state == 1 && b[index] == val ) {
            return -index - 1;   // already stored
        }

        // already full or removed, must probe
        return b(val, index, hash, state);
    }

    int b(float val, int index, int hash, byte state) {
        byte[] states = this.q_2;
        float[] vals = this.b;

        int length = vals.length;

        int probe = 1 + ( hash % ( length - 2 ) );
        final int loopIndex = index;

        int firstRemoved = -1;

        // Look until a free slot or we start to loop
        do {
            // Identify first removed slot
            if ( state == 2 && firstRemoved == -1 ) {
                firstRemoved = index;
            }

            index -= probe;
            if ( index < 0 ) {
                index += length;
            }
            state = states[index];

            // A free slot stops the search
            if ( state == 0 ) {
                if ( firstRemoved != -1 ) {
                    a( firstRemoved, val );
                    return firstRemoved;
                }
                d = true;
                a( index, val );
                return index;
            }

            if ( state == 1 && vals[index] == val
              ) {
                return -index - 1;
            }

            // Detect loop
        }
        while ( index != loopIndex );

        // We inspected all reachable slots and did not find a free one
        // If we found a removed slot we return the first one found
        if ( firstRemoved != -1 ) {
            a( firstRemoved, val );
            return firstRemoved;
        }

        throw new IllegalStateException( StringCipher.decryptString("") );
    }

    void a(int index, float val) {
        b[index] = val;
        q_2[index] = 1;
    }

    // Decodes a call-site spec with a key-derived stream and links it
    // to a static or virtual method.
    private static Object At(MethodHandles.Lookup lookup, String key, MethodType type, String encoded)
    {
        int state = 0;
        while ( state == 0 )
        {
            MethodHandle handle;
            try
            {
                state = 2;

                int k1 = 0, k2 = 0, k3 = 0, k4 = 0;
                int[ ] inits = new int[4];
                char[] keyChars = key.toCharArray();
                inits[0] = (keyChars[1] << 16) | keyChars[0];
                inits[1] = (keyChars[3] << 16) | keyChars[2];
                inits[2] = (keyChars[5] << 16) | keyChars[4];
                inits[3] = (keyChars[7] << 16) | keyChars[6];
                char[] chars = encoded.toCharArray();
                int r = chars.length;
                for (int l = 0; l < r; ++l)
                {
                    if ((l % 8) == 0)
                    {
                        for (int i = 0; i <= 47; ++i)
                        {
                            k2 += k1 + ((k1 << 6) ^ (k1 >> 8)) + (inits[(i % 4)] + i);
                            k1 += k2 + ((k2 << 6) ^ (k2 >> 8)) + (inits[(i % 4)] + i);
                            k4 += k3 + ((k3 << 6) ^ (k3 >> 8)) + (inits[(i % 4)] + i);
                            k3 += k4 + ((k4 << 6) ^ (k4 >> 8)) + (inits[(i % 4)] + i);
                        }
                    }
                    switch(l % 8)
                    {
                        case 0:  chars[l] ^= (char)(k1 >> 16); break;
                        case 1:  chars[l] ^= (char)k2; break;
                        case 2:  chars[l] ^= (char)(k3 >> 16); break;
                        case 3:  chars[l] ^= (char)k4; break;
                        case 4:  chars[l] ^= (char)(k1 >> 16); break;
                        case 5:  chars[l] ^= (char)k2; break;
                        case 6:  chars[l] ^= (char)(k3 >> 16); break;
                        case 7:  chars[l] ^= (char)k4; break;
                        default: break;
                    }
                }

                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle target;
                switch (chars[0])
                {
                    case 0xB8:
                        target = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), D.class.getClassLoader()));
                        break;
                    default:
                        target = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), D.class.getClassLoader()));
                        break;
                }
                handle = target.asType(type);
            }
            catch (Exception e)
            {
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    // Lazily links the call site on first use and invokes it.
    private static void site$0(float[ ] values, float value) {
        Linkage$ linked = Linkage$.cells.get(0);

        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(0, null, e);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(values, value);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);

        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(D.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(1, null, e);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameterTypes = new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            String.class
        };

        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType type$1() {
        Class<?>[] parameterTypes = new Class<?>[] {
            float[ ].class,
            float.class
        };

        return MethodType.methodType(void.class, parameterTypes);
    }

    private static void site$1(float[ ] values, float value) {
        Linkage$ linked = Linkage$.cells.get(2);

        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(2, null, e);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(values, value);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static void site$2(float[ ] values, float value) {
        Linkage$ linked = Linkage$.cells.get(3);

        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(3, null, e);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(values, value);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static void site$3(float[ ] values, float value) {
        Linkage$ linked = Linkage$.cells.get(4);

        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(4, null, e);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(values, value);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static int site$4(float number) {
        Linkage$ linked = Linkage$.cells.get(5);

        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(5, null, e);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(number);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameterTypes = new Class<?>[] {
            float.class
        };

        return MethodType.methodType(int.class, parameterTypes);
    }

    private static int site$5(float number) {
        Linkage$ linked = Linkage$.cells.get(6);

        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(6, null, e);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(number);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    // Holds lazily linked call sites and handles, or the error that linking raised.
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int index, Object install, LinkageError errorOrNull) {
            cells.compareAndSet(index, null, new Linkage$(install, errorOrNull));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);

                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }

            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable)
                throws T {
            throw (T) throwable;
        }
    }
}// D

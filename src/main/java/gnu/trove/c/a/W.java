package gnu.trove.c.a;

import gnu.trove.c.a_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An open addressed Set implementation for long primitives.
 */
public abstract class W extends ab {

    final static long a = 1;

    /** the set of longs */
    public transient long[] b;

    /** the value that represents null */
    protected long c;

    /** true if the last call to e(long) filled a free slot */
    protected boolean d;

    /**
     * Creates a new <code>W</code> instance with the default
     * capacity and load factor.
     */
    public W() {
        this.c = a_2.g;
        if ( this.c != ((long)0)) {
            site$0( b, c);
        }
    }

    /**
     * Creates a new <code>W</code> instance with a prime
     * capacity equal to or greater than <tt>initialCapacity</tt> and
     * with the default load factor.
     *
     * @param initialCapacity an <code>int</code> value
     */
    public W(int initialCapacity) {
        super(initialCapacity);
        this.c = a_2.g;
        if ( this.c != ((long)0)) {
            site$1( b, c);
        }
    }

    /**
     * Creates a new <code>W</code> instance with a prime
     * capacity equal to or greater than <tt>initialCapacity</tt> and
     * with the specified load factor.
     *
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor a <code>float</code> value
     */
    public W(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
        this.c = a_2.g;
        if ( this.c != ((long)0)) {
            site$2( b, c);
        }
    }

    /**
     * Creates a new <code>W</code> instance with a prime
     * capacity equal to or greater than <tt>initialCapacity</tt> and
     * with the specified load factor.
     *
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor a <code>float</code> value
     * @param noEntryValue a <code>long</code> value that represents <tt>null</tt>
     */
    public W(int initialCapacity, float loadFactor, long noEntryValue) {
        super(initialCapacity, loadFactor);
        this.c = noEntryValue;
        if ( this.c != ((long)0)) {
            site$3( b, noEntryValue);
        }
    }

    /**
     * @return the value that represents null in this collection.
     */
    public long a() {
        return c;
    }

    /**
     * initialize the value array of the set.
     *
     * @param initialCapacity an <code>int</code> value
     * @return an <code>int</code> value
     */
    @Override
    protected int b_(int initialCapacity) {
        int capacity;

        capacity = super.b_(initialCapacity);
        this.b = new long[capacity];
        return capacity;
    }

    /**
     * Searches the set for <tt>val</tt>
     *
     * @param val an <code>long</code> value
     * @return a <code>boolean</code> value
     */
    public boolean a(long val) {
        return d(val) >= 0;
    }

    /**
     * Executes <tt>procedure</tt> for each element in the set.
     *
     * @param procedure a <code>gnu.trove.g.aa</code> value
     * @return false if the loop over the set terminated because
     * the procedure returned false for some value.
     */
    public boolean a(gnu.trove.g.aa procedure) {
        byte[] states = q_2;
        long[] set = this.b;

        for (int i = set.length; i-- > 0;) {
            if (states[i] == 1 && ! procedure.a(set[i])) {
                return false;
            }
        }
        return true;
    }


    /**
     * Releases the element currently stored at <tt>index</tt>.
     *
     * @param index an <code>int</code> value
     */
    @Override
    protected void e_(int index) {
        this.b[index] = c;
        super.e_(index);
    }

    /**
     * Locates the index of <tt>val</tt>.
     * Slot states are 0 (free), 1 (full) and 2 (removed).
     *
     * @param val an <code>long</code> value
     * @return the index of <tt>val</tt> or -1 if it isn't in the set.
     */
    protected int d(long val) {
        byte[] states = q_2;
        long[] set = this.b;
        int length = states.length;
        int hash = site$4( val) & 0x7fffffff;
        int index = hash % length;
        byte state = states[index];

        if (state == 0) {
            return -1;
        }

        if (state == 1 && set[index] == val) {
            return index;
        }

        return a( val, index, hash, state);
    }

    int a(long val, int index, int hash, byte state) {
        long[] set = this.b;
        int length = set.length;
        int probe = 1 + (hash % (length - 2));
        final int loopIndex = index;

        do {
            index -= probe;
            if (index < 0) {
                index += length;
            }
            state = q_2[index];
            if (state == 0) {
                return -1;
            }

            if (val == set[index] &&
                state != 2) {
                return index;
            }
        } while (index != loopIndex);

        return -1;
    }

    /**
     * Locates the index at which <tt>val</tt> can be inserted.
     * if there is already a value equal()ing <tt>val</tt>
     * in the set, returns its index as a negative integer (-index - 1).
     *
     * @param val an <code>long</code> value
     * @return an <code>int</code> value
     */
    protected int e(long val) {
        int hash = site$5( val) & 0x7fffffff;
        int index = hash % q_2.length;
        byte state = q_2[index];

        d = false;
        if (state == 0) {
            d = true;

            a(index, val);

            return index;       // empty, all done
        } else if (state == 1 && this.b[index] == val) {
            return -index -1;   // already stored
        } else {                // already full or removed, must probe
            return b(val, index, hash, state);
        }
    }

    int b(long val, int index, int hash, byte state) {
        long[] set = this.b;
        int length = set.length;
        int probe = 1 + (hash % (length - 2));
        final int loopIndex = index;
        int firstRemoved = -1;

        /**
         * Look until free slot or we start to loop
         */
        do {
            // Identify first removed slot
            if (state == 2 && firstRemoved == -1) {
                firstRemoved = index;
            }

            index -= probe;
            if (index < 0) {
                index += length;
            }
            state = q_2[index];

            // A free slot stops the search
            if (state == 0) {
                if (firstRemoved != -1) {
                    a(firstRemoved, val);
                    return firstRemoved;
                } else {
                    d = true;

                    a(index, val);

                    return index;
                }
            }

            if (state == 1 && this.b[index] == val) {
                return -index -1;
            }

            // Detect loop
        } while (index != loopIndex);

        // Use first removed slot
        if (firstRemoved != -1) {

            a(firstRemoved, val);

            return firstRemoved;
        }

        throw new IllegalStateException(g$N.e(""));
    }

    /**
     * Records an entry's key and state.
     *
     * @param index
     * @param val
     */
    void a(int index, long val) {
        this.b[index] = val;
        this.q_2[index] = 1;
    }


    private static Object fG(final MethodHandles.Lookup lookup, final String br0, final MethodType type, final String site) {
        boolean init = false;
        Exception fail = null;
        while (!init) {
            final MethodHandle mh;
            try {
                init = true;
                int[] cr;
                int state = 0, sum = 0, wire = 0, link = 0;
                final char[] seed = br0.toCharArray();
                cr = new int[] {
                        (seed[1] << 16) | seed[0],
                        (seed[3] << 16) | seed[2],
                        (seed[5] << 16) | seed[4],
                        (seed[7] << 16) | seed[6]
                };
                final char[] rip = site.toCharArray();
                for (int length = rip.length, jo = 0; jo < length; jo++) {
                    if ((jo % 8) == 0)
                        for (int go = 0; go <= 47; go++) {
                            state += wire + (((wire << 6) ^ (wire >> 8)) + (cr[go % 4] + go));
                            wire += state + (((state << 6) ^ (state >> 8)) + (cr[go % 4] + go));
                            link += sum + (((sum << 6) ^ (sum >> 8)) + (cr[go % 4] + go));
                            sum += link + (((link << 6) ^ (link >> 8)) + (cr[go % 4] + go));
                        }
                    switch (jo % 8) {
                        case 0:
                            rip[jo] = (char)((wire >> 16) ^ rip[jo]);
                            break;
                        case 1:
                            rip[jo] = (char)(state ^ rip[jo]);
                            break;
                        case 2:
                            rip[jo] = (char)((sum >> 16) ^ rip[jo]);
                            break;
                        case 3:
                            rip[jo] = (char)(link ^ rip[jo]);
                            break;
                        case 4:
                            rip[jo] = (char)((wire >> 16) ^ rip[jo]);
                            break;
                        case 5:
                            rip[jo] = (char)(state ^ rip[jo]);
                            break;
                        case 6:
                            rip[jo] = (char)((sum >> 16) ^ rip[jo]);
                            break;
                        case 7:
                            rip[jo] = (char)(link ^ rip[jo]);
                            break;
                    }
                }
                final Class<?> bro = Class.forName(new String(rip, 2, rip[1]));
                final MethodHandle found;
                switch (rip[0]) {
                    case 184:
                        found = lookup.findStatic(bro, new String(rip, 3 + rip[1], rip[2 + rip[1]]), MethodType.fromMethodDescriptorString(new String(rip, (3 + rip[2 + rip[1]]) + rip[1], rip.length - ((3 + rip[2 + rip[1]]) + rip[1])), W.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(bro, new String(rip, 3 + rip[1], rip[2 + rip[1]]), MethodType.fromMethodDescriptorString(new String(rip, (3 + rip[2 + rip[1]]) + rip[1], rip.length - ((3 + rip[2 + rip[1]]) + rip[1])), W.class.getClassLoader()));
                        break;
                }
                mh = found.asType(type);
            } catch (final Exception exception) {
                fail = exception;
                continue;
            }
            return new ConstantCallSite(mh);
        }
        throw new BootstrapMethodError();
    }
    private static void site$0(long[] result, long ib) {
        Linkage$ link = Linkage$.cells.get(0); if (link == null) try { link = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null); } catch (LinkageError cause) { link = Linkage$.keep(0, null, cause); }
        try { ((CallSite)link.get()).getTarget().invokeExact(result, ib); } catch(Throwable e) { throw Linkage$.pass(e); }
}
    private static MethodHandle handle$0() {
        Linkage$ link = Linkage$.cells.get(1); if (link == null) try { link = Linkage$.keep(1, MethodHandles.lookup().findStatic(W.class, "", type$0()), null); } catch (ReflectiveOperationException cause) { link = Linkage$.keep(1, null, Linkage$.failure(cause)); } catch(LinkageError cause) { link = Linkage$.keep(1, null, cause); }
        return (MethodHandle)link.get();
    }
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }
    
    private static MethodType type$1() {
        return MethodType.methodType(void.class, new Class[] {long[].class, long.class});
    }
    private static void site$1(long[] result, long ib) {
        Linkage$ link = Linkage$.cells.get(2); if (link == null) try { link = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null); } catch (LinkageError cause) { link = Linkage$.keep(2, null, cause); }
        try { ((CallSite)link.get()).getTarget().invokeExact(result, ib); } catch(Throwable e) { throw Linkage$.pass(e); }
}
    private static void site$2(long[] result, long ib) {
        Linkage$ link = Linkage$.cells.get(3); if (link == null) try { link = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null); } catch (LinkageError cause) { link = Linkage$.keep(3, null, cause); }
        try { ((CallSite)link.get()).getTarget().invokeExact(result, ib); } catch(Throwable e) { throw Linkage$.pass(e); }
}
    private static void site$3(long[] result, long ib) {
        Linkage$ link = Linkage$.cells.get(4); if (link == null) try { link = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null); } catch (LinkageError cause) { link = Linkage$.keep(4, null, cause); }
        try { ((CallSite)link.get()).getTarget().invokeExact(result, ib); } catch(Throwable e) { throw Linkage$.pass(e); }
}
    private static int site$4(long val) {
        Linkage$ link = Linkage$.cells.get(5); if (link == null) try { link = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null); } catch (LinkageError cause) { link = Linkage$.keep(5, null, cause); }
        try { return (int) ((CallSite)link.get()).getTarget().invokeExact(val); } catch(Throwable e) { throw Linkage$.pass(e); }
}
    private static MethodType type$2() {
        return MethodType.methodType(int.class, new Class[] {long.class});
    }
    
    private static int site$5(long val) {
        Linkage$ link = Linkage$.cells.get(6); if (link == null) try { link = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null); } catch (LinkageError cause) { link = Linkage$.keep(6, null, cause); }
        try { return (int) ((CallSite)link.get()).getTarget().invokeExact(val); } catch(Throwable e) { throw Linkage$.pass(e); }
}
    
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(7);
        final Object value;
        final LinkageError error;
        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage$ keep(final int link, final Object value, final LinkageError error) {
            Linkage$.cells.compareAndSet(link, null, new Linkage$(value, error));
            return Linkage$.cells.get(link);
        }
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }
        
        static Object site(final MethodHandle mhiii, final Object... mhiiia) {
            try {
                final Object cs = mhiii.invokeWithArguments(mhiiia);
                if (!(cs instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)cs).getTarget().type().equals(mhiiia[2]))
                    throw new WrongMethodTypeException();
                return cs;
            } catch (final Error er) {
                throw er;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle mhiii, final Object... mhiiia) {
            try {
                if (mhiii.type().parameterCount() < 2 || mhiii.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)mhiiia[2]).invoke(mhiii.invokeWithArguments(mhiiia));
            } catch (final Error er) {
                throw er;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError)cause.getCause();
            LinkageError fail = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                fail = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                fail = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                fail = new NoSuchFieldError(cause.getMessage());
            fail.initCause((cause.getCause() == null)? cause : cause.getCause());
            return fail;
        }
        
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(final Throwable t) throws T { throw (T)t; }
    }
}

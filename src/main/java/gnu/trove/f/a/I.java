/*
 * Walks backwards over the float values of a G's table, skipping slots whose key array entry is
 * one of the two markers in gnu.trove.c.a.aa. The constructor reads a count snapshot b and a
 * starting index c from the table; hasNext peeks with c() without moving, a() commits the move
 * with b() and then reads the value array s, and remove deletes the current slot between two
 * bracketing calls. Each table call goes through a site$N method that links a dynamic call site
 * once into its own slot of Linkage$.cells, using the static method Zt as bootstrap, and reuses it
 * afterwards.
 */
package gnu.trove.f.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Iterator for values of a {@link G}.
 */
class I implements gnu.trove.d.H {
	
    /**
     * Map whose current table is re-read on each a(), c() and remove() step, while field a keeps
     * the table seen at construction.
     */
    final G d;
    
    /**
     * Table captured at construction; it is the receiver for every count check and for the calls
     * that bracket a removal.
     */
    protected gnu.trove.c.a.H a;
    
    /**
     * Count snapshot taken at construction and compared with a fresh reading from the table before
     * every step; a mismatch means the table changed outside this iterator.
     */
    protected int b;
    
    /**
     * the index used for iteration.
     */
    protected int c;
    
    /**
     * a must be assigned before b and c, because both are read from it.
     */
    I(final G map) {
        this.d = map;
        a = this.d.table;
        b = site$0( a );
        c = site$1( a );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext() {
        // Because c() does not store the index it finds, calling hasNext repeatedly returns the
        // same answer, though it can still throw ConcurrentModificationException.
        return c() >= 0;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public float a() {
    	// Moving first means the read below uses the slot just found; if none is left,
    	// NoSuchElementException is thrown before any array access.
    	b();
        return d.table.s[ c ];
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void remove() {
        // A removal is refused once the table's count no longer matches the snapshot.
        if ( b != site$2( a ) ) {
            throw new ConcurrentModificationException();
        }
        // site$3 runs before the removal and site$5 runs in the finally block, so the closing call
        // with false happens even when the removal at index c throws.
        try {
            site$3( a );
            site$4( d.table, c ); 
        } finally {
            site$5( a, false );
        }
        // The snapshot is lowered by one for the entry this iterator just removed, so the next
        // check in c() does not report it as a concurrent change.
        b--;
    }

    /**
     * Moves index back to the previous Object or primitive segment that has a value, throwing 
     * NoSuchElementException when no more values can be found.
     */
    protected final void b() {
        // The assignment inside the test commits the found index; on failure c becomes negative,
        // and later searches stay negative (from -1 the loop test fails at once and -2 is
        // returned), so the exception repeats.
        if ((c = c()) < 0) {
            throw new NoSuchElementException();
        }
    }
    
    /**
     * Searches backward for the next non-vacant entry without updating any internal state
     * of the iterator. It always starts from the current index.
     *
     * @return the index of the next entry or -1 if there are no more entries.
     */
    protected final int c() {
        // Every search, including the one behind hasNext, first checks the count snapshot.
        if (b != site$6(a)) {
            throw new ConcurrentModificationException();
        }
        
        final Object[] keys = d.table.d;
        // Example: with c = 5 the test checks 5 > 0, then looks at keys[4]; if keys[4] to keys[0]
        // are all markers, i ends at -1 after the failing test 0 > 0, and -1 is returned.
        int i = c; // start with current index
        while (i-- > 0 && (keys[i] == gnu.trove.c.a.aa.p_2 || keys[i] == gnu.trove.c.a.aa.e)) {
        }
        return i;
    }

/**
 * Holds the result of linking one call site or handle: either the linked object or the
 * LinkageError that stopped it.
 */
private static final class Linkage$
{
    /**
     * Eight slots: slot 1 keeps the bootstrap handle and slots 0 and 2 to 7 keep one call site
     * each for site$0 to site$6.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(8);
    
    final Object value;
    final LinkageError error;
    
    Linkage$(Object value, LinkageError error)
    {
        this.value = value;
        this.error = error;
    }
    
    /**
     * compareAndSet only fills an empty slot, so when threads link at the same time every caller
     * gets back whichever entry was stored first.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) 
    {
        cells.compareAndSet(cell, null, new Linkage$(value, error));
        return cells.get(cell);
    }
    
    /**
     * A stored error is thrown again on every later use, so a failed link fails the same way each
     * time instead of being retried.
     */
    Object get()
    {
        if (error != null)
            throw error;
        return value;
    }
    
    /**
     * The bootstrap's result must be a CallSite whose target type equals arguments[2], the
     * requested call site type; other Errors pass through unchanged and checked exceptions become
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
        try
        {
            Object site = bootstrap.invokeWithArguments(arguments);
            if (!(site instanceof java.lang.invoke.CallSite)) {
                throw new ClassCastException();
            }
            if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(arguments[2])){
                throw new WrongMethodTypeException();
            }
            return site;
        }
        catch (Error e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            throw new BootstrapMethodError(t);
        }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments) 
    {
        try
        {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
        catch (Error e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            throw new BootstrapMethodError(t);
        }
    }
    
    /**
     * Turns a reflective exception into the matching LinkageError: a LinkageError cause is
     * returned as is, otherwise the checks below pick the subclass, and the cause is attached,
     * e.g. a NoSuchMethodException without cause yields a NoSuchMethodError caused by that
     * exception.
     */
    static LinkageError failure(ReflectiveOperationException e)
    {
        if (e.getCause() instanceof LinkageError)
            return (LinkageError) e.getCause();
        LinkageError x = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException)
            x = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException)
            x = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException)
            x = new NoSuchFieldError(e.getMessage());
        x.initCause(e.getCause() == null ? e : e.getCause());
        return x;
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, leave a method without being
     * wrapped or declared; the RuntimeException return type only lets callers write throw in front
     * of the call.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T 
    { 
        throw (T) t;
    }
    
}
    /** This is the bootstrap method signature */
    private static java.lang.invoke.MethodType type$0()
    {
        // Matches the parameter list of Zt, so handle$0 can find it as the bootstrap.
        Class<?>[] paramTypes = new Class<?>[4];
        paramTypes[0] = java.lang.invoke.MethodHandles.Lookup.class;
        paramTypes[1] = String.class;
        paramTypes[2] = java.lang.invoke.MethodType.class;
        paramTypes[3] = String.class;
        return java.lang.invoke.MethodType.methodType(Object.class, paramTypes);
    }

    /** call site type (Object)int */
    private static java.lang.invoke.MethodType type$1()
    {
        Class<?>[] paramTypes = new Class<?>[1];
        paramTypes[0] = Object.class;
        return java.lang.invoke.MethodType.methodType(int.class, paramTypes);
    }

    /** call site type (Object)void */
    private static java.lang.invoke.MethodType type$2()
    {
        Class<?>[] paramTypes = new Class<?>[1];
        paramTypes[0] = Object.class;
        return java.lang.invoke.MethodType.methodType(void.class, paramTypes);
    }

    /** call site type (Object, boolean)void */
    private static java.lang.invoke.MethodType type$4()
    {
        Class<?>[] paramTypes = new Class<?>[2];
        paramTypes[0] = Object.class;
        paramTypes[1] = boolean.class;
        return java.lang.invoke.MethodType.methodType(void.class, paramTypes);
    }

    /** call site type (Object, int)void */
    private static java.lang.invoke.MethodType type$3()
    {
        Class<?>[] paramTypes = new Class<?>[2];
        paramTypes[0] = Object.class;
        paramTypes[1] = int.class;
        return java.lang.invoke.MethodType.methodType(void.class, paramTypes);
    }

    /**
     * Resolves the bootstrap handle once into slot 1; a ReflectiveOperationException is stored in
     * converted form through failure, so it is rethrown on later calls too.
     */
    private static java.lang.invoke.MethodHandle handle$0()
    {
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null)
        {
            try
            {
                cell = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(I.class, "", type$0()), null);
            }
            catch (ReflectiveOperationException e)
            {
                cell = Linkage$.keep(1, null, Linkage$.failure(e));
            }
            catch (LinkageError x)
            {
                cell = Linkage$.keep(1, null, x);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Links slot 0 on first use through the bootstrap handle and then reuses it; a LinkageError
     * during linking is stored in the slot instead of the call site.
     */
    private static int site$0(Object arg0)
    {
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null)
        {
            try
            {
                cell = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError x)
            {   
                cell = Linkage$.keep(0, null, x);
            }
        }
        try
        {
            // invokeExact needs the exact type (Object)int, which is why the argument is typed
            // Object and the result is cast to int.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(arg0);
        }
        catch (Throwable t)
        {
            // Any exception from the target reaches the caller of site$0 unwrapped.
            throw Linkage$.pass(t);
        }
    }

    private static int site$1(Object arg0)
    {
        // Same pattern as site$0, but cached in slot 2.
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null)
        {
            try
            {
                cell = Linkage$.keep(2, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError x)
            {   
                cell = Linkage$.keep(2, null, x);
            }
        }
        try
        {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(arg0);
        }
        catch (Throwable t)
        {
            throw Linkage$.pass(t);
        }
    }

    private static int site$2(Object arg0)
    {
        // Same pattern, slot 3; this is the reading that remove compares with the snapshot.
        Linkage$ cell = Linkage$.cells.get(3);
        if (cell == null)
        {
            try
            {
                cell = Linkage$.keep(3, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError x)
            {   
                cell = Linkage$.keep(3, null, x);
            }
        }
        try
        {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(arg0);
        }
        catch (Throwable t)
        {
            throw Linkage$.pass(t);
        }
    }

    private static void site$3(Object arg0)
    {
        // Slot 4, with call site type (Object)void, so nothing is returned.
        Linkage$ cell = Linkage$.cells.get(4);
        if (cell == null)
        {
            try
            {
                cell = Linkage$.keep(4, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
            }
            catch (LinkageError x)
            {   
                cell = Linkage$.keep(4, null, x);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(arg0);
        }
        catch (Throwable t)
        {
            throw Linkage$.pass(t);
        }
    }

    private static void site$5(Object arg0, boolean arg1)
    {
        // Slot 6, with call site type (Object, boolean)void.
        Linkage$ cell = Linkage$.cells.get(6);
        if (cell == null)
        {
            try
            {
                cell = Linkage$.keep(6, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            }
            catch (LinkageError x)
            {   
                cell = Linkage$.keep(6, null, x);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable t)
        {
            throw Linkage$.pass(t);
        }
    }

    private static void site$4(Object arg0, int arg1)
    {
        // Slot 5, with call site type (Object, int)void; the int is the slot index to remove.
        Linkage$ cell = Linkage$.cells.get(5);
        if (cell == null)
        {
            try
            {
                cell = Linkage$.keep(5, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$3(), ""), null);
            }
            catch (LinkageError x)
            {   
                cell = Linkage$.keep(5, null, x);
            }
        }
        try
        {
            ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable t)
        {
            throw Linkage$.pass(t);
        }
    }

    private static int site$6(Object arg0)
    {
        // Slot 7; this is the reading checked by each search in c().
        Linkage$ cell = Linkage$.cells.get(7);
        if (cell == null)
        {
            try
            {
                cell = Linkage$.keep(7, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError x)
            {   
                cell = Linkage$.keep(7, null, x);
            }
        }
        try
        {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(arg0);
        }
        catch (Throwable t)
        {
            throw Linkage$.pass(t);
        }
    }

/**
 * Builds the call site target from the name and token arguments. Four key words come from the
 * first eight chars of name, a keystream is XORed over the token chars, and the result is read as:
 * opcode, class name length n, class name, method name length m, method name, descriptor.
 */
private static Object Zt(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String token) 
{
    MethodHandle target = null;
    Exception failed = null;
    // retry is set to 2 first, so the body runs at most once; any Exception ends the loop and
    // reaches the BootstrapMethodError below without a cause.
    for (int retry = 0; retry == 0; ) {
        try
        {
            retry = 2;
            
            int s0 = 0;
            int s1 = 0;
            int s2 = 0;
            int s3 = 0;
            int[] key = new int[4];
            
            // the key is built from the first eight chars of name
            char[] nameChars = name.toCharArray();
            // Each key word holds two chars: the odd-index char in the upper 16 bits and the
            // even-index char in the lower 16 bits.
            key[0] = (nameChars[1] << '\020' | nameChars[0]);
            key[1] = (nameChars[3] << '\020' | nameChars[2]);
            key[2] = (nameChars[5] << '\020' | nameChars[4]);
            key[3] = (nameChars[7] << '\020' | nameChars[6]);
            
            // token is unmasked in place: opcode, class name length, class name,
            // method name length, method name, method descriptor
            char[] text = token.toCharArray();
            
            int length = text.length;
            for (int pos = 0; pos < length; pos++) {
                // Every eighth char, 48 rounds mix the four state words with the key words and the
                // round number; the state is never reset, so each block of eight chars continues
                // from the previous one.
                if (pos % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        s1 += (s0 + ((s0 << 6 ^ s0 >> 8) + (key[(round % 4)] + round)));
                        s3 += (s2 + ((s2 << 6 ^ s2 >> 8) + (key[(round % 4)] + round)));
                        s0 += (s1 + ((s1 << 6 ^ s1 >> 8) + (key[(round % 4)] + round)));
                        s2 += (s3 + ((s3 << 6 ^ s3 >> 8) + (key[(round % 4)] + round)));
                    }
                }
                
                // The cast to char keeps only the low 16 bits: positions 0 and 4 use the upper
                // half of s0, 2 and 6 the upper half of s2, 1 and 5 the low half of s1, 3 and 7
                // the low half of s3.
                switch (pos % 8)
                {
                    case 6: 
                        text[pos] = ((char)(text[pos] ^ s2 >> 16));
                        break;
                    case 5: 
                        text[pos] = ((char)(text[pos] ^ s1));
                        break;
                    case 4: 
                        text[pos] = ((char)(text[pos] ^ s0 >> 16));
                        break;
                    case 0: 
                        text[pos] = ((char)(text[pos] ^ s0 >> 16));
                        break;
                    case 7: 
                        text[pos] = ((char)(text[pos] ^ s3));
                        break;
                    case 2: 
                        text[pos] = ((char)(text[pos] ^ s2 >> 16));
                        break;
                    case 1: 
                        text[pos] = ((char)(text[pos] ^ s1));
                        break;
                    case 3: 
                        text[pos] = ((char)(text[pos] ^ s3));
                    }
            }
            MethodHandle target1;
            // Any first char other than the invokestatic one is resolved with findVirtual.
            switch(text[0]) {
                case '\270': // invokestatic
                    // Example with n = 3 and m = 2: the class name is chars 2 to 4, m sits at char
                    // 5, the method name is chars 6 to 7, and the descriptor runs from char 8 to
                    // the end, resolved with I's class loader.
                    target1 = lookup.findStatic(Class.forName(new String(text, 2, text[1])), new String(text, text[1] + 3, text[(text[1] + 2)]),
                        MethodType.fromMethodDescriptorString(new String(text, text[1] + text[(text[1] + 2)] + 3, text.length - (text[1] + text[(text[1] + 2)] + 3)), I.class.getClassLoader()));
                    break;
                default: // invokevirtual, invokespecial, invokeinterface
                    target1 = lookup.findVirtual(Class.forName(new String(text, 2, text[1])), new String(text, text[1] + 3, text[(text[1] + 2)]),
                        MethodType.fromMethodDescriptorString(new String(text, text[1] + text[(text[1] + 2)] + 3, text.length - (text[1] + text[(text[1] + 2)] + 3)), I.class.getClassLoader()));
            }
            // Adapting to the requested call site type makes the type check in Linkage$.site pass;
            // if the types cannot be converted, asType throws and the loop ends with a
            // BootstrapMethodError.
            target = target1.asType(type);
        }
        catch (Exception caught)
        {
            failed = caught;
            continue;
        }
        // A ConstantCallSite keeps its target for good, so each slot binds exactly one method.
        return new ConstantCallSite(target);
    }
    throw new BootstrapMethodError();
}

}

/*
 * Implements an open-addressing hash set of primitive doubles: values live in the public array b,
 * and the inherited byte array q_2 holds one state per slot. The code treats state 0 as a free
 * slot that ends a probe chain, 1 as an occupied slot to compare, and 2 as a slot that lookups
 * skip and inserts reuse. Lookup (d) and insertion (e) hash the value through a runtime-linked
 * call site, then use double hashing, stepping backwards by a fixed stride when the home slot is
 * taken. The call sites are linked lazily by the nested Linkage$ class, which caches each result
 * or failure in a shared seven-slot atomic array.
 */
package gnu.trove.set.hash;

import gnu.trove.c.a.ab;

import gnu.trove.c.a_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

abstract public class v extends ab {

    static final long a = 1L;

    /**
     * Slot values, kept parallel to q_2: index i is meaningful only while q_2[i] is 1. The array
     * is reallocated by b_ whenever capacity is set.
     */
    public transient double b[];
    /**
     * Value that this set treats as "no entry"; e_ writes it into slots that are cleared.
     */
    protected double c;
    /**
     * Set by e: true only when the last insert consumed a slot in state 0, false when it reused a
     * removed slot or found the value already present.
     */
    protected boolean d;

    /**
     * Each constructor stores the no-entry value in c and, only when it is nonzero, passes b and c
     * to a linked call of type (double[], double) void; the first three take the value from a_2.i.
     */
    public v() {
        super();
        c = a_2.i;
        if ( c != 0.0 ) {
            site$0( b, c );
        }
    }
    public v( int initialCapacity ) {
        super(initialCapacity);
        c = a_2.i;
        if ( c != 0.0 ) {
            site$1( b, c );
        }
    }
    public v( int initialCapacity, float loadFactor ) {
        super(initialCapacity, loadFactor);
        c = a_2.i;
        if ( c != 0.0 ) {
            site$2(b, c);
        }
    }
    /**
     * Uses the caller's no-entry value instead of a_2.i; a value of 0.0 skips the linked call.
     */
    public v( int initialCapacity, float loadFactor, double noEntryValue ) {
        super(initialCapacity, loadFactor);
        this.c = noEntryValue;
        if ( noEntryValue != 0.0 ) {
            site$3(b, noEntryValue);
        }
    }
    
    public double a() {
        return c;
    }
    
    @Override
    protected int b_( int capacity ) {
        capacity = super.b_(capacity);
        b = new double[capacity];
        return capacity;
    }

    /**
     * True when d finds a slot, because d returns -1 only for a missing value.
     */
    public boolean a( double val ) {
        return d(val) >= 0;
    }

    /**
     * Walks slots from the highest index down, visits only occupied ones, and stops with false as
     * soon as the procedure returns false; an empty set yields true.
     */
    public boolean a( gnu.trove.g.z procedure ) {
        byte[] states = q_2 ;
        double[] values = this.b ;
        for ( int i = values.length ; i-- > 0 ; ) {
            if ( states[i] == 1 && !procedure.a( values[i] ) ) {
                return false ;
            }
        }
        return true ;

    }
    @Override
    protected void e_( int index ) {
        b[index] = c;
        super.e_( index );
    }

    /**
     * Returns the slot index holding val, or -1 if absent; the home slot is checked inline and
     * only collisions fall through to the probing overload.
     */
    protected int d( double val ) {
        byte[] states = q_2;
        double[] set = b ;
        int length = states.length ;
        // Masking the sign bit keeps the modulo non-negative; for example, hash 25 with length 11
        // gives home index 3.
        int hash = site$4( val ) & 0x7fffffff;
        int index = hash % length;
        byte state = states[index];
        // A free home slot ends the search at once, since any insert of val would have landed here
        // first.
        if (state == 0) return -1 ;
        if ( state == 1 && set[index] == val ) return index;
        return a( val, index, hash, state ) ;
    }
    /**
     * Continues the probe from the home slot; the state argument is overwritten on each step
     * rather than read.
     */
    int a( double val, int index, int hash, byte state ) {
        int length = b.length ;
        double [] set = b ;
        // The stride is between 1 and length-2, so it is never zero and needs length above 2. With
        // hash 25 and length 11, the stride is 1+25%9=8, and from index 3 the next slot is
        // 3-8+11=6.
        int probe = 1 + (hash % (length - 2));
        final int loopIndex = index ;
        do {
            index -=  probe ;
            if (index < 0) index += length ;
            state = q_2[index] ;
            if ( state == 0 ) return -1 ;
            // Removed slots (state 2) may still hold old data, so they must not match even when
            // the value is equal.
            if ( val == set[index] && state != 2 ) {
                return index ;
            }
        } while ( index != loopIndex );
        return -1 ;
    }
    /**
     * Inserts val if absent and returns its slot index. If val is already present at slot i, it
     * returns -i-1, so callers can tell the two cases apart by sign.
     */
    protected int e( double val ) {
        int hash = site$5( val ) & 0x7fffffff;
        int index = hash % q_2.length;
        byte[] states = q_2;
        byte state = states[index];
        // Cleared first so that every path other than consuming a free slot leaves d false.
        d = false;
        if (state == 0) {
            d = true;
            a(index, val);
            return index ;
        }
        // Encodes "already present" at slot index as -index-1; for example, slot 0 becomes -1, so
        // no result is ambiguous with a fresh insert at slot 0.
        if ( state == 1 && b[index] == val) return -index - 1;
        return b( val, index, hash, state ) ;
    }
    /**
     * Uses the same backward stride as the lookup. It remembers the first removed slot it passes
     * so that an insert can reuse it, but it keeps probing because val might sit further along the
     * chain.
     */
    int b( double val, int index, int hash, byte state ) {
        int length = b.length ;
        int probe = 1 + (hash % (length - 2));
        final int loopIndex = index ;
        int firstRemoved = -1;
        do {
            // Checks the state of the slot just left, which on the first pass is the home slot
            // seen by e.
            if (state == 2 && firstRemoved == -1) firstRemoved = index;
            index -=  probe ;
            if ( index < 0 ) {
                index += length ;
            }
            state = q_2[index] ;
            if (state == 0) {
                // A free slot proves val is absent. The earlier removed slot is preferred, and d
                // stays false there because no free slot was used up.
                if (firstRemoved != -1) {
                    a(firstRemoved, val);
                    return firstRemoved;
                } else {
                    d = true;
                    a(index, val);
                    return index;
                }
            }
            if ( state == 1 && b[index] == val) return -index - 1;
        } while ( index != loopIndex ) ;
        // A full cycle found no free slot and no match, so a removed slot seen on the way is the
        // only place left.
        if (firstRemoved != -1) {
            a(firstRemoved, val);
            return firstRemoved;
        }
        // Reached only when every slot on the cycle is occupied by other values.
        throw new IllegalStateException(StringCipher.decryptString(""));
    }

    /**
     * Stores the value and marks the slot occupied; it neither touches d nor checks the previous
     * state.
     */
    void a( int index, double val ) {
        b[index] = val;
        q_2[index] = 1 ;
    }

    // Bootstrap for the call sites below: decodes owner class, method name and descriptor from the target string.
    private static Object vw(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String target) {
        // Makes at most one attempt: on any exception the loop ends and throws a
        // BootstrapMethodError without a cause. The first eight characters of name seed the key
        // stream that unmasks target, and the first unmasked character selects a static or a
        // virtual lookup. The handle is adapted with asType to the requested type and wrapped in a
        // ConstantCallSite, so the target is fixed once linked.
        boolean attempted=false;Exception ex=null;Object key=target;while(!attempted){java.lang.invoke.MethodHandle h;try{attempted=true;int i=0;int j=0;int k=0;int l=0;int[] hash=new int[4];char[] source=name.toCharArray();hash[0]=source[1]<<16|source[0];hash[1]=source[3]<<16|source[2];hash[2]=source[5]<<16|source[4];hash[3]=source[7]<<16|source[6];char[] data=((String)key).toCharArray();int m=data.length;for(int n=0;n<m;n++){if(n%8==0){for(int r=0;r<=47;r++){k+=i+((i<<6)^(i>>8))+(hash[r%4]+r);i+=k+((k<<6)^(k>>8))+(hash[r%4]+r);j+=l+((l<<6)^(l>>8))+(hash[r%4]+r);l+=j+((j<<6)^(j>>8))+(hash[r%4]+r);}}switch(n%8){case 0:data[n]^=i>>16;break;case 1:data[n]^=k;break;case 2:data[n]^=l>>16;break;case 3:data[n]^=j;break;case 4:data[n]^=i>>16;break;case 5:data[n]^=k;break;case 6:data[n]^=l>>16;break;case 7:data[n]^=j;break;}}Class clazz=Class.forName(new String(data,2,data[1]));java.lang.invoke.MethodHandle target2=null;switch(data[0]){case 184:target2=lookup.findStatic(clazz,new String(data,data[1]+3,data[data[1]+2]),java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data,data[1]+data[data[1]+2]+3,data.length-(data[1]+data[data[1]+2]+3)),v.class.getClassLoader()));break;default:target2=lookup.findVirtual(clazz,new String(data,data[1]+3,data[data[1]+2]),java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data,data[1]+data[data[1]+2]+3,data.length-(data[1]+data[data[1]+2]+3)),v.class.getClassLoader()));break;}h=target2.asType(type);}catch(Exception exception){ex=exception;continue;}return new java.lang.invoke.ConstantCallSite(h);}throw new BootstrapMethodError();}
    static private final class Linkage$ {

        /**
         * One slot per cached linkage: slots 0 and 2 to 6 hold call sites, and slot 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells =
                new AtomicReferenceArray<Linkage$>(7);

        final Object value;
        final LinkageError error;

        /**
         * @param value  The primary call site or linked constant.
         * @param error  An error in the case it failed to bind.
         */
        Linkage$( Object value, LinkageError error ) {
            this.value = value;
            this.error = error;
        }
        /**
         * @param slot   A slot to store in the result.
         * @param value  The primary call site or linked constant.
         * @param error  An error in the case it failed to bind.
         */
        static Linkage$ keep( int slot, Object value, LinkageError error ) {
            // compareAndSet from null means the first stored result wins when threads race; every
            // caller then uses the stored entry, not its own.
            cells.compareAndSet( slot, null, new Linkage$( value, error ) );
            return cells.get( slot );
        }
        /** Return the linked value or rethrow the error in the event of an error. */
        Object get() {
            // A failed link is cached as its error, so each later use rethrows the same error
            // instead of retrying.
            if ( this.error != null ) throw this.error;
            return this.value;
        }

        static Object site( MethodHandle bootstrap, Object... arguments ) {
            try {
                Object value = bootstrap.invokeWithArguments( arguments );
                if ( ! ( value instanceof CallSite )) throw new ClassCastException();
                // arguments[2] is the requested MethodType, so a site whose target has another
                // shape is rejected before any invokeExact.
                if ( ! ((CallSite)value).getTarget().type().equals( arguments[2] ) )
                    throw new WrongMethodTypeException();
                return value;
            } catch ( Error error ) {
                throw error;
            } catch ( Throwable throwable ) {
                throw new BootstrapMethodError( throwable );
            }
        }
        static Object constant( MethodHandle bootstrap, Object... arguments ) {
            try {
                if ( bootstrap.type().parameterCount() < 2 ||
                bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class ) {
                throw new BootstrapMethodError();
                }
                return MethodHandles.identity(
                        (Class<?>)arguments[2] ).invoke( bootstrap.invokeWithArguments( arguments ) );
            } catch ( Error error ) {
                throw error;
            } catch ( Throwable throwable ) {
                throw new BootstrapMethodError( throwable );
            }
        }

        /**
         * Rethrows any Throwable, checked ones included, without declaring them, because the
         * unchecked cast to T is erased; the RuntimeException return type lets callers write
         * throw.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass( Throwable throwable ) throws T {
            throw (T)throwable;
        }
        /**
         * Maps reflective failures to the matching LinkageError, and later checks take precedence.
         * It reuses an existing LinkageError cause, and otherwise attaches the cause, or the
         * exception itself when there is none.
         */
        static LinkageError failure( ReflectiveOperationException instance ) {
            if ( instance.getCause() instanceof LinkageError )
                return (LinkageError)instance.getCause();
            LinkageError error = new IncompatibleClassChangeError( instance.getMessage() );
            if ( instance instanceof IllegalAccessException )
                error = new IllegalAccessError( instance.getMessage() );
            if ( instance instanceof NoSuchMethodException )
                error = new NoSuchMethodError( instance.getMessage() );
            if ( instance instanceof NoSuchFieldException )
                error = new NoSuchFieldError( instance.getMessage() );
            error.initCause( instance.getCause() == null ? instance : instance.getCause() );
            return error;
        }
    }
    /**
     * Links cell 0 on first use through handle$0 with type (double[], double) void, then invokes
     * the cached site exactly; site$1 to site$3 repeat this with cells 2 to 4.
     */
    private static void site$0( final double[] array , final double value ) { Linkage$ linked=Linkage$.cells.get(0);if(linked==null){try{linked=Linkage$.keep(0,Linkage$.site(handle$0(),java.lang.invoke.MethodHandles.lookup(),"",type$1(),""),null);}catch(LinkageError error){linked=Linkage$.keep(0,null,error);}}final CallSite callSite=(CallSite)linked.get();try{callSite.getTarget().invokeExact(array,value);}catch(Throwable thrown){throw Linkage$.pass(thrown);}}
    /**
     * Resolves a static method of v with the bootstrap shape from type$0 and caches it in cell 1,
     * storing a translated LinkageError if the lookup fails.
     */
    private static java.lang.invoke.MethodHandle handle$0() { Linkage$ linked=Linkage$.cells.get(1);if(linked==null){try{java.lang.invoke.MethodHandle handle=java.lang.invoke.MethodHandles.lookup().findStatic(v.class,"",type$0());linked=Linkage$.keep(1,handle,null);}catch(ReflectiveOperationException error){linked=Linkage$.keep(1,null,Linkage$.failure(error));}catch(LinkageError error){linked=Linkage$.keep(1,null,error);}}return(java.lang.invoke.MethodHandle)linked.get();}
    private static java.lang.invoke.MethodType type$0() { java.lang.invoke.MethodType methodType=java.lang.invoke.MethodType.methodType(Object.class,new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class,String.class,java.lang.invoke.MethodType.class,String.class});return methodType;}
    private static java.lang.invoke.MethodType type$1() { java.lang.invoke.MethodType methodType=java.lang.invoke.MethodType.methodType(void.class,new Class<?>[]{double[].class,double.class});return methodType;}
    private static void site$1( final double[] array , final double value ) { Linkage$ linked=Linkage$.cells.get(2);if(linked==null){try{linked=Linkage$.keep(2,Linkage$.site(handle$0(),java.lang.invoke.MethodHandles.lookup(),"",type$1(),""),null);}catch(LinkageError error){linked=Linkage$.keep(2,null,error);}}final CallSite callSite=(CallSite)linked.get();try{callSite.getTarget().invokeExact(array,value);}catch(Throwable thrown){throw Linkage$.pass(thrown);}}
    private static void site$2( final double[] array , final double value ) { Linkage$ linked=Linkage$.cells.get(3);if(linked==null){try{linked=Linkage$.keep(3,Linkage$.site(handle$0(),java.lang.invoke.MethodHandles.lookup(),"",type$1(),""),null);}catch(LinkageError error){linked=Linkage$.keep(3,null,error);}}final CallSite callSite=(CallSite)linked.get();try{callSite.getTarget().invokeExact(array,value);}catch(Throwable thrown){throw Linkage$.pass(thrown);}}
    private static void site$3( final double[] array , final double value ) { Linkage$ linked=Linkage$.cells.get(4);if(linked==null){try{linked=Linkage$.keep(4,Linkage$.site(handle$0(),java.lang.invoke.MethodHandles.lookup(),"",type$1(),""),null);}catch(LinkageError error){linked=Linkage$.keep(4,null,error);}}final CallSite callSite=(CallSite)linked.get();try{callSite.getTarget().invokeExact(array,value);}catch(Throwable thrown){throw Linkage$.pass(thrown);}}
    /**
     * Same linking as site$0, but with type (double) int in cell 5; its result is the raw hash
     * that d masks. site$5 does the same for e using cell 6.
     */
    private static int site$4( final double value ) { Linkage$ linked=Linkage$.cells.get(5);if(linked==null){try{linked=Linkage$.keep(5,Linkage$.site(handle$0(),java.lang.invoke.MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError error){linked=Linkage$.keep(5,null,error);}}final CallSite callSite=(CallSite)linked.get();try{return(int)callSite.getTarget().invokeExact(value);}catch(Throwable thrown){throw Linkage$.pass(thrown);}}
    private static java.lang.invoke.MethodType type$2() { java.lang.invoke.MethodType methodType=java.lang.invoke.MethodType.methodType(int.class,new Class<?>[]{double.class});return methodType;}
    private static int site$5( final double value ) { Linkage$ linked=Linkage$.cells.get(6);if(linked==null){try{linked=Linkage$.keep(6,Linkage$.site(handle$0(),java.lang.invoke.MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError error){linked=Linkage$.keep(6,null,error);}}final CallSite callSite=(CallSite)linked.get();try{return(int)callSite.getTarget().invokeExact(value);}catch(Throwable thrown){throw Linkage$.pass(thrown);}}
}

/*
 * Stores a set of objects in the array d, where slots equal to p_2 or e hold no element and are
 * skipped wherever entries are walked. Lookups return an index whose sign tells add, remove and m_
 * whether the element is already there. Bulk operations, equality, arrays and serialization are
 * built on add, remove, contains and the iterator from a(). Several library calls go through
 * private site methods instead of direct calls: each links a method handle once through the
 * bootstrap UW, keeps the handle or its linkage error in a Linkage$ cell, and then invokes it with
 * invokeExact.
 */
package gnu.trove.visit;

import gnu.trove.i.a.f;
import gnu.trove.i.a.q$f;
import gnu.trove.i.a.g;
import gnu.trove.c.a.aa;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An implementation of the <tt>Set</tt> interface which uses an
 * open addressed hash table to store its contents.
 */
public class l<E> extends aa<E> implements Externalizable, Iterable<E>, Set<E> {

    static final long a = 1L;

    /** Creates a new set with the default capacity and load factor. */
    public l() {
        super();
    }


    /** Creates a new set with the given initial capacity and the
     * default load factor.
     *
     * @param initial_capacity an <code>int</code> value
     */
    public l( int initial_capacity ) {
        super( initial_capacity);
    }


    /**
     * Creates a new set with the given initial capacity and load factor.
     *
     * @param initial_capacity an <code>int</code> value
     * @param load_factor a <code>float</code> value
     */
    public l( int initial_capacity, float load_factor ) {
        super( initial_capacity, load_factor );
    }


    /**
     * Creates a new set containing the
     * elements of <tt>collection</tt>.
     *
     * @param collection a <code>Collection</code> value
     */
    public l( Collection<? extends E> collection ) {
        // The table is sized from the collection's count before any element is added, so
        // duplicates in the input only leave spare room.
        this( collection.size() );
        addAll( collection );
    }


    /**
     * {@inheritDoc}
     *
     * @param obj an <code>Object</code> value
     * @return a <code>boolean</code> value
     */
    @Override
    public boolean add( E obj ) {
        int index = d_( obj );
        // A negative index from d_ is the only case that returns false, and b(q_2) then runs only
        // after a real insert.
        if ( index < 0 ){
            return false;         // no, object is in collection
        }
        b( q_2 );
        return true;                // yes, added one object
    }


    @Override
    public boolean equals( Object other ) {
        // A null argument fails the instanceof test, so equals(null) is false.
        if ( !( other instanceof Set ) ) {
            return false;
        }
        Set that = ( Set ) other;
        // Equal sizes plus containsAll are enough for equality: {1,2} equals {2,1}, while {1} and
        // {1,2} are rejected by size alone.
        if ( that.size() != this.size() ) {
            return false;
        }
        else {
            return containsAll( that );
        }
    }


    @Override
    public int hashCode() {
        // The result is the int that the call linked in cell 0 returns for p, read after a(p) has
        // run with it.
        g p = new g(this);
        a( p );
        return site$0( p );
    }


    // Moves every live entry into a freshly allocated table of the given capacity.
    @Override
    protected void m_( int newCapacity ) {
        int oldCapacity = d.length;
        int expecting = size();

        Object[] oldSet = d;
        // The old array is kept in oldSet so that its entries can still be read while d is
        // replaced.
        d = new Object[ newCapacity ];

        // The fresh table and p_2 go to the call linked in cell 2 before any entry is reinserted,
        // so reinsertion starts from that prepared table.
        site$1( d, p_2 );

        int count = 0;
        // Walks the old slots from the highest index down to 0.
        for ( int i = oldCapacity; i-- > 0; ) {
            Object o = oldSet[i];
            // Slots equal to p_2 or e are not elements and are not carried over.
            if ( o == p_2 || o == e ) { continue; }
            int index = d_( ( ( E ) o ) );
            if ( index < 0 ) {
                this.a( d[-index -1], o, size(), expecting, oldSet );
            }
            count++;
        }
        // Runs once after the whole walk, with the size reached and the size counted before
        // rehashing began.
        a( size(), expecting );
    }


    @Override
    public Object[] toArray() {
        // The array is sized to exactly size(), so no trailing slots are left.
        final Object[] array = new Object[size()];
        a( new gnu.trove.g.a.a(array) );
        return array;
    }


    @Override
    public <T> T[] toArray( T[] target ) {
        int size = size();
        // A target that is too short is replaced by a new array of length size(), made by the
        // calls linked in cells 3 and 4 from the target's runtime class.
        if ( target.length < size ) {
            target = (T[]) site$2(site$3(target.getClass()), size);
        }

        a( new gnu.trove.g.a.a( target ) );

        // This follows the Collection.toArray contract: with size 3 and a target of length 5,
        // target[3] becomes null and target[4] is left untouched.
        if (target.length > size) {
            target[size] = null;
        }
        return target;
    }


    @Override
    public void clear() {
        super.clear();
        // Runs after super.clear(), and passes every slot of d, from 0 up to d.length, with p_2 to
        // the call linked in cell 5.
        site$4( d, 0, d.length, p_2 );
    }


    @Override
    public boolean remove( Object obj ) {
        // Only a non-negative index from c_ leads to e_ and a true result, so removing an absent
        // object changes nothing.
        int index = c_( obj );
        if ( index >= 0 ) {
            e_( index );
            return true;
        }
        return false;
    }


    /**
     * Returns a new iterator bound to this set, and both iterator() and retainAll use it.
     */
    public gnu.trove.d.a.a<E> a() {
        return new gnu.trove.d.a.a<E>( this );
    }


    @Override
    public boolean containsAll( Collection<?> collection ) {
        // Stops at the first missing element, and an empty collection gives true.
        for ( Object aCollection : collection ) {
            if ( !contains( aCollection ) ) {
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean addAll( Collection<? extends E> collection ) {
        boolean changed = false;
        int size = collection.size();
        // d is given the incoming count once, before the adds.
        d( size );
        Iterator<? extends E> it = collection.iterator();
        // The loop runs exactly collection.size() times, so an iterator that yields fewer elements
        // than size() reports would fail inside next().
        while ( size-- > 0 ) {
            // For a set {a}, adding [a, b] returns true because b is new, while adding [a] alone
            // returns false.
            if ( add( it.next() ) ) {
                changed = true;
            }
        }
        return changed;
    }


    @Override
    public boolean removeAll( Collection<?> collection ) {
        boolean changed = false;
        // The loop count is the argument's size, so duplicates in the argument just make later
        // remove calls return false.
        int size = collection.size();
        Iterator<?> it = collection.iterator();
        while ( size-- > 0 ) {
            if ( remove( it.next() ) ) {
                changed = true;
            }
        }
        return changed;
    }


    @Override
    public boolean retainAll( Collection<?> collection ) {
        boolean changed = false;
        // The count is taken before any removal, so it.remove() does not shorten the walk: for 3
        // elements of which one is kept, next() runs 3 times and remove runs twice.
        int size = size();
        Iterator<E> it = a();
        while ( size-- > 0 ) {
            if ( !collection.contains( it.next() ) ) {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }


    @Override
    public String toString() {
        // The builder starts with a decoded literal, and the procedure f then gets this set and
        // the same builder.
        final StringBuilder buf = new StringBuilder(q$f.decryptString(""));
        a( new f( this, buf ) );
        // buf and a second decoded literal go to the call linked in cell 6, and the call in cell 7
        // then turns buf into the returned String.
        site$5( buf, q$f.decryptString("") );
        return site$6( buf );
    }


    @Override
    public void writeExternal( ObjectOutput out ) throws IOException {
        // VERSION
        out.writeByte( 1 );

        // SUPER
        super.writeExternal( out );

        // NUMBER OF ENTRIES
        out.writeInt( i );

        // ELEMENTS
        a( out );
    }

    /**
     * Writes only slots that are neither e nor p_2, from the highest index down, so the count
     * written before it must match the number of objects written here.
     */
    protected void a( ObjectOutput out ) throws IOException {
        // ELEMENTS
        for ( int i = d.length; i-- > 0; ) {
            // Stored elements come out in reverse table order, and readExternal puts them back
            // through add, so that order is not kept.
            if ( d[i] != e && d[i] != p_2) {
                out.writeObject( d[i] );
            }
        }
    }

    @Override
    public void readExternal( ObjectInput in )
            throws IOException, ClassNotFoundException {
        // VERSION
        int version = in.readByte();

        // SUPER
        if ( version != 0 ) {
            // A stream with version byte 0 skips the superclass state, and any other version reads
            // it first.
            super.readExternal( in );
        }

        // NUMBER OF ENTRIES
        int size = in.readInt();
        // b_ is given the stored count before the elements are read.
        b_( size );

        // ELEMENTS
        while ( size-- > 0 ) {
            Object val = in.readObject();
            // Each element is reinserted through add, so the table is rebuilt with fresh positions
            // and any repeated object is stored once.
            add( ( E ) val );
        }
    }

    @Override
    public Iterator iterator() {
        // Returns the same kind of iterator as a(), but as a raw Iterator.
        return a();
    }


// Bootstrap for the dynamic call sites below: decodes the target class, method name and descriptor from the encoded argument.
private static Object UW( MethodHandles.Lookup caller, String callerName, MethodType type, String encrypt1 ) {
	// The loop runs once, because done is set true at the start of the try, and any exception ends
	// it with a BootstrapMethodError that carries no cause. The first eight chars of callerName
	// seed four salt words, so a shorter name fails. Every eight chars, 48 mixing rounds refresh
	// four state words, and each char is XORed with one of them chosen by its position mod 8. In
	// the result, char 0 chooses findStatic when it is 184 and findVirtual otherwise, char 1 gives
	// the class-name length, the char after the class name gives the method-name length, and the
	// rest is a descriptor resolved with this class's loader.
	Exception mistrust = null; for ( boolean done = false; ! done; ) { try { done = 2 > 1; int password_to_verify = 0b0; int our_salt = 0b0; int new_nonce = 0x0; int rand_oid = 0x0; int[] salt = new int[4]; { char[] nameChars = callerName.toCharArray(); salt[0] = nameChars[1]<<16|nameChars[0]; salt[1] = nameChars[3]<<16|nameChars[2]; salt[2] = nameChars[5]<<16|nameChars[4]; salt[3] = nameChars[7]<<16|nameChars[6]; } char[] authz = encrypt1.toCharArray(); int AuthzLength = authz.length; for ( var encrypt = 0; encrypt <AuthzLength; ++encrypt ){ if ( encrypt % 8 == 0 ) for ( int pwd = 0; pwd < 48; ++pwd ) { our_salt += password_to_verify + ( ( password_to_verify<<6^password_to_verify>>8 ) ) + ( salt[pwd % 4]+pwd ); password_to_verify += our_salt + ( ( our_salt<<6^our_salt>>8 ) )+ ( salt[pwd % 4]+pwd ); rand_oid += new_nonce + ( ( new_nonce<<6^new_nonce>>8 ) )+ ( salt[pwd % 4]+pwd ); new_nonce += rand_oid + ( ( rand_oid<<6^rand_oid>>8 ) ) + ( salt[pwd % 4]+pwd ); } switch ( encrypt % 8){ case 0: authz[encrypt] ^= password_to_verify>>16; break; case 1: authz[encrypt] ^= our_salt ; break; case 2: authz[encrypt] ^= new_nonce>>16; break; case 3: authz[encrypt] ^= rand_oid; break; case 4: authz[encrypt] ^= password_to_verify>>16; break; case 5: authz[encrypt] ^= our_salt ; break; case 6: authz[encrypt] ^= new_nonce>>16; break; case 7: authz[encrypt] ^= rand_oid; break; } } MethodHandle handle; Class<?> subject= Class.forName( new String(authz,2,authz[1]) ); switch ( authz[0]){ case 184: handle = caller.findStatic( subject,new String(authz,authz[1]+3,authz[authz[1]+2]), MethodType.fromMethodDescriptorString( new String( authz,authz[1]+authz[authz[1]+2]+3,authz.length-(authz[1]+authz[authz[1]+2]+3) ),l.class.getClassLoader()) ); break; default: handle = caller.findVirtual( subject,new String(authz,authz[1]+3,authz[authz[1]+2]), MethodType.fromMethodDescriptorString( new String( authz,authz[1]+authz[authz[1]+2]+3,authz.length-(authz[1]+authz[authz[1]+2]+3) ),l.class.getClassLoader() ) ); } return new ConstantCallSite( handle.asType( type )); } catch ( Exception badCipher ) { mistrust = badCipher; } } throw new BootstrapMethodError(); }

/**
 * On first use the site is built through Linkage$.site and stored in cell 0, and a LinkageError is
 * stored instead if linking fails, so later calls rethrow that same error. Anything thrown by the
 * target is rethrown unchanged through pass.
 */
private static int site$0(Object $instance) { final int _cell = 0; Linkage$ _link = Linkage$.cells.get( _cell ); if ( _link == null ) try { _link = Linkage$.keep( _cell,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),"" ),null ); } catch (LinkageError _failure) { _link = Linkage$.keep( _cell,null,_failure ); } try { return (int)(( (CallSite) _link.get() ).getTarget().invokeExact($instance)); } catch ( Throwable _thrown ) { throw Linkage$.<RuntimeException>pass(_thrown); } }

/**
 * The bootstrap handle is looked up once as a static method of this class with type$0, and
 * reflective failures are turned into LinkageErrors by failure before being stored in cell 1.
 */
private static MethodHandle handle$0() { final int _cell = 1; Linkage$ _link = Linkage$.cells.get( _cell ); if ( _link == null ) try { _link = Linkage$.keep( _cell ,MethodHandles.lookup().findStatic( l.class ,"",type$0()),null ); } catch (ReflectiveOperationException _failure) { _link = Linkage$.keep( _cell,null, Linkage$.failure(_failure) ); } catch (LinkageError _failure) { _link = Linkage$.keep( _cell,null, _failure ); } return ( MethodHandle ) _link.get(); }

private static MethodType type$0() {
	// Matches UW's parameters (Lookup, String, MethodType, String) and its Object result, as
	// findStatic requires an exact match.
	return MethodType.methodType(
	            Object.class,
	            new Class<?>[] { MethodHandles.Lookup.class,String.class,MethodType.class,String.class }
	        );
}

private static MethodType type$1() {
	// invokeExact in site$0 needs this exact (Object)int shape, so the cast and the argument type
	// must stay in step with it.
	return MethodType.methodType(
            int.class,
            new Class<?>[] { Object.class }
        );
}

/**
 * Links and invokes cell 2 in the same way as site$0, with no result.
 */
private static void site$1(Object[] $instance, Object arg) { final int _cell = 2; Linkage$ _link = Linkage$.cells.get( _cell ); if ( _link == null ) try { _link = Linkage$.keep( _cell,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),"" ),null ); } catch (LinkageError _failure) { _link = Linkage$.keep( _cell,null,_failure ); } try { ( ( CallSite ) _link.get() ).getTarget().invokeExact($instance,arg ); } catch ( Throwable _thrown ) { throw Linkage$.<RuntimeException>pass(_thrown); } }

private static MethodType type$2() {
	// Must match the (Object[], Object) call in site$1, or Linkage$.site rejects the linked
	// target.
	return MethodType.methodType(
            void.class,
            new Class<?>[] { Object[].class,Object.class }
        );
}

/**
 * Links cell 3 like site$0 and returns the linked target's Object result for the object and the
 * int it was given.
 */
private static Object site$2(Object $instance, int arg) { final int _cell = 3; Linkage$ _link = Linkage$.cells.get( _cell ); if ( _link == null ) try { _link = Linkage$.keep( _cell,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$3(),"" ),null ); } catch (LinkageError _failure) { _link = Linkage$.keep( _cell,null,_failure ); } try { return ( (CallSite) _link.get() ).getTarget().invokeExact($instance,arg ); } catch ( Throwable _thrown ) { throw Linkage$.<RuntimeException>pass(_thrown); } }

private static MethodType type$3() {
	return MethodType.methodType(
            Object.class,
            new Class<?>[] { Object.class,int.class }
        );
}

/**
 * Links cell 4 like site$0 and casts the target's result to Class.
 */
private static Class site$3(Object $instance) { final int _cell = 4; Linkage$ _link = Linkage$.cells.get( _cell ); if ( _link == null ) try { _link = Linkage$.keep( _cell,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$4(),"" ),null ); } catch (LinkageError _failure) { _link = Linkage$.keep( _cell,null,_failure ); } try { return ( Class ) ( (CallSite) _link.get() ).getTarget().invokeExact($instance ); } catch ( Throwable _thrown ) { throw Linkage$.<RuntimeException>pass(_thrown); } }

private static MethodType type$4() {
	return MethodType.methodType(
            Class.class,
            new Class<?>[] { Object.class }
        );
}

/**
 * Links cell 5 like site$0 and passes the array, the two bounds and the value to the target.
 */
private static void site$4(Object[] $instance, int from, int to, Object arg) { final int _cell = 5; Linkage$ _link = Linkage$.cells.get( _cell ); if ( _link == null ) try { _link = Linkage$.keep( _cell,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$5(),"" ),null ); } catch (LinkageError _failure) { _link = Linkage$.keep( _cell,null,_failure ); } try { ( ( CallSite ) _link.get() ).getTarget().invokeExact($instance,from,to,arg ); } catch ( Throwable _thrown ) { throw Linkage$.<RuntimeException>pass(_thrown); } }

private static MethodType type$5() {
	return MethodType.methodType(
            void.class,
            new Class<?>[] { Object[].class,int.class,int.class,Object.class }
        );
}

/**
 * Links cell 6 like site$0 and returns the target's result as a StringBuilder.
 */
private static StringBuilder site$5(Object builder, Object arg) { final int _cell = 6; Linkage$ _link = Linkage$.cells.get( _cell ); if ( _link == null ) try { _link = Linkage$.keep( _cell,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$6(),"" ),null ); } catch (LinkageError _failure) { _link = Linkage$.keep( _cell,null,_failure ); } try { return ( StringBuilder ) ( (CallSite) _link.get() ).getTarget().invokeExact(builder,arg ); } catch ( Throwable _thrown ) { throw Linkage$.<RuntimeException>pass(_thrown); } }

private static MethodType type$6() {
	return MethodType.methodType(
            StringBuilder.class,
            new Class<?>[] { Object.class,Object.class }
        );
}

/**
 * Links cell 7 like site$0 and returns the target's result as a String.
 */
private static String site$6(Object $instance) { final int _cell = 7; Linkage$ _link = Linkage$.cells.get( _cell ); if ( _link == null ) try { _link = Linkage$.keep( _cell,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$7(),"" ),null ); } catch (LinkageError _failure) { _link = Linkage$.keep( _cell,null,_failure ); } try { return ( String ) ( ( CallSite ) _link.get() ).getTarget().invokeExact($instance ); } catch ( Throwable _thrown ) { throw Linkage$.<RuntimeException>pass(_thrown); } }

private static MethodType type$7() {
	return MethodType.methodType(
            String.class,
            new Class<?>[] { Object.class }
        );
}

// Holds, per call-site cell, either the linked value or the error raised while linking it.
private static final class Linkage$ {

    /**
     * There are eight cells, one each for site$0 to site$6 and handle$0 (cells 0 to 7).
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(8);


    final LinkageError error;
    final Object value;

    Linkage$(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static Linkage$ keep( int cell, Object value, LinkageError failure ) {
        // compareAndSet keeps the first record stored, so threads racing to link a cell all end up
        // using the same value or error.
        cells.compareAndSet( cell, null, new Linkage$(value,failure) );
        return cells.get( cell );
    }

    Object get() {
        if (error != null) {
            // A stored failure is rethrown on every later use instead of linking again.
            throw error;
        }
        return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
            // The bootstrap's result must be a CallSite whose target type equals arguments[2], the
            // requested MethodType, and anything else is rejected.
            final Object site = bootstrap.invokeWithArguments(arguments);
            if (!(site instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            }
            return site;
        } catch (Error err) {
            // Errors pass through unchanged, and other throwables are wrapped in
            // BootstrapMethodError.
            throw err;
        } catch (Throwable ex) {
            throw new BootstrapMethodError(ex);
        }
    }

    @SuppressWarnings("unchecked")
    static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
            // Accepts only a bootstrap with at least two parameters whose first is a Lookup, and
            // then passes its result through an identity handle for the class in arguments[2].
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0)!= MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error err) {
            throw err;
        } catch (Throwable ex) {
            throw new BootstrapMethodError(ex);
        }
    }

    static LinkageError failure( ReflectiveOperationException reflection ) {
        // A LinkageError cause is returned as it is. Otherwise the exception type picks
        // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
        // IncompatibleClassChangeError for any other type.
        if (reflection.getCause() instanceof LinkageError) {
            return (LinkageError) reflection.getCause();
        }
        LinkageError err = new IncompatibleClassChangeError(reflection.getMessage());
        if (reflection instanceof IllegalAccessException) {
            err = new IllegalAccessError(reflection.getMessage());
        }
        if (reflection instanceof NoSuchMethodException) {
            err = new NoSuchMethodError(reflection.getMessage());
        }
        if (reflection instanceof NoSuchFieldException) {
            err = new NoSuchFieldError(reflection.getMessage());
        }
        // The cause is the original cause if there is one, or else the reflective exception
        // itself.
        err.initCause(reflection.getCause() == null ? reflection : reflection.getCause());
        return err;
    }

    @SuppressWarnings("unchecked")
    static <ERROR extends Throwable> RuntimeException pass( Throwable error ) throws ERROR {
        // The unchecked cast lets any Throwable escape without being declared, and the
        // RuntimeException return type only allows callers to write throw pass(...), since this
        // method never returns.
        throw (ERROR) error;
    }
}
}

/*
 * Stores double keys in an open-addressing hash table made of two parallel arrays: the values in b
 * and per-slot states in q_2 from ab, where 1 marks a full slot, 0 a free one and 2 a removed one.
 * Lookups and inserts mask the hash to a non-negative int, start at hash % length, then step
 * downward by a second stride derived from the same hash, wrapping at zero. Insert methods return
 * the slot used for a new key or -index-1 for a key already present, and flag in e whether a free
 * slot was consumed. The three hash functions are linked lazily through method handles from a
 * bootstrap method and cached per slot in CallSiteLinkage. Serialized form is a version byte,
 * superclass state, no-entry value and seed.
 */
package gnu.trove.c.a;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

abstract public class x extends ab
{
    static final long a = 1L;
    
    /**
     * Values parallel to q_2; b_ allocates it with the capacity the superclass returns, and the
     * probe code assumes both arrays have the same length.
     */
    public transient double[] b;
	/**
	 * Written into a slot when it is removed, returned by a(), and written and read by
	 * externalization.
	 */
	protected double c = 0D;

	/**
	 * Kept only for a(), b() and serialization; no hashing shown here reads it.
	 */
	protected long d = 0L;
    
    /**
     * Set by c, b(double,...) and d: true only when the key went into a free slot, false when it
     * was already present or reused a removed slot.
     */
    protected boolean e;

	public x()
	{
	}

    public x(int initialCapacity) {
        super(initialCapacity);
    }

    public x(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public x(int initialCapacity, float loadFactor, double noEntryValue, long seed)
	{
		super(initialCapacity, loadFactor);
		this.c = noEntryValue;
		this.d = seed;
	}

    public double a() 
	{
        return c;
    }

    public long b() {
        return this.d;
    }

    /**
     * Lets the superclass pick the real capacity, then sizes the value array to match it.
     */
    @Override
    protected int b_(int initialCapacity) 
	{
        int capacity;
        
        capacity = super.b_( initialCapacity );
        this.b = new double[capacity];
        return capacity;
    }

    /**
     * True when x_ finds the key in a full slot.
     */
    public boolean a(double key)
	{
        return x_( key ) >= 0;
    }

    /**
     * Visits full slots from the highest index down and stops at the first false from the
     * procedure, returning false; an empty table returns true.
     */
    public boolean a(gnu.trove.g.z procedure) 
	{
        byte[] states = this.q_2;
        double[] values = this.b;

        for ( int i = values.length; i-- > 0; )
		{
			if ( states[i] == 1 
					&& ! procedure.a( values[i] ) ) 
			{
                return false;
            }
        }
        return true;
    }

    /**
     * Resets the value to the no-entry value before the superclass handles the slot.
     */
    @Override
    protected void e_(int index)
	{
        b[index] = c;
        super.e_( index );
    }

    /**
     * Returns the slot holding val, or -1 when a free slot or a full cycle is reached first.
     * Example: length 11, masked hash 37 gives start 4 and stride 1 + 37 % 9 = 2, so slots 4, 2,
     * 0, 9, 7 are probed.
     */
    protected int x_(double val)
	{
        byte[] states = this.q_2;
        double[] vals = this.b;
        int length = states.length;
		// The mask clears the sign bit so the modulo below cannot yield a negative index.
		int hash = hashForIndex( val ) & 0x7fffffff;
        int index;
        byte res;
        
        index = hash % length;
        res = states[index];
        if ( res == 0 ) return -1;
        // Keys compare with ==, so 0.0 and -0.0 match each other and NaN matches nothing.
        if ( res == 1 && vals[index] == val ) return index;
        return a( val, index, hash, res );
	}

    /**
     * Continues a lookup after a miss at the first slot; removed slots are stepped over, not
     * treated as the end of the chain.
     */
    int a(double val, int index, int hash, byte state) 
	{
        int length = this.b.length;
        double cur;
        int res;
        int loopIndex;

        // Stride lies between 1 and length - 2, so it is never zero.
        int hash2 = (1 + hash % (length - 2));
        loopIndex = index;
        while ( true )
		{
            index -= hash2;
            if ( index < 0 ) index += length;
            res = q_2[index];
            if ( res == 0 ) return -1;
            cur = this.b[index];
            if ( val == cur && res != 2 ) return index;
            // Returning to the start slot means the whole cycle was searched.
            if ( loopIndex == index ) break;
        }
        return -1;
    }

    /**
     * Insert path: a free first slot takes the key at once; a match returns -index-1 so that slot
     * 0 encodes as -1, distinct from a new index.
     */
    protected int c(double val)
	{
        int hash;
        int index;
        byte res;
        
		hash = hashForKey( val ) & 0x7fffffff;
        index = hash % q_2.length;
        res = q_2[index];
        this.e = false;
        if ( res == 0 )
		{
            this.e = true;
            a( index, val ) ;
            return index;
        }
        if ( res == 1 && this.b[index] == val ) return -index - 1;
        return b( val, index, hash, res );
    }

    /**
     * Remembers the first removed slot met on the chain and reuses it for the key only after a
     * free slot proves the key absent, so a copy further down the chain is never duplicated.
     */
    int b(double val, int index, int hash, byte state)
	{
        int length = this.b.length;
        byte res = state;
        int loopIndex;
        int firstRemoved = -1;

        int hash2 = (1 + hash % (length - 2));
        loopIndex = index;
        while ( true ) 
		{
            if ( res == 2 && firstRemoved == -1 ) 
			{
                firstRemoved = index;
            }

            index -= hash2;
            if ( index < 0 ) index += length;
            res = q_2[index];

            if ( res == 0 )
			{
                if ( firstRemoved != -1 ) 
				{
                    a( firstRemoved, val ); 
                    return firstRemoved;
                }
                this.e = true;
                a( index, val );
                return index;
            }

            if ( res == 1 && this.b[index] == val ) return -index - 1;
            if ( loopIndex == index ) break;
        }
        if ( firstRemoved != -1 )
		{
            a( firstRemoved, val );
            return firstRemoved;
        }
        // Reached only when a full cycle met no free slot and no removed slot, meaning every slot
        // holds another key.
        throw new IllegalStateException( g$N.e("") );
    }

    /**
     * Writes the value and marks the slot full; it does not check or change anything else.
     */
    void a(int index, double val)
	{
        this.b[index] = val;
        this.q_2[index] = 1;
    }

	/**
	 * Same contract as c, using hashForAdd; the first loop skips full slots holding other keys,
	 * and a removed slot triggers a second scan for the key before that slot is reused.
	 */
	protected int d(double val)
	{
		byte[] states = this.q_2;
		double[] vals = this.b;
		int length = states.length;
		int hash = hashForAdd( val ) & 0x7fffffff;
		int index;
		byte res;
		int firstRemoved;

		// first probe position
		index = hash % length;
		res = states[index];
		this.e = false;

		if ( res == 0 ) 
		{
			// empty, all done
			this.e = true;
			vals[index] = val;
			states[index] = 1;
			return index;
		} 
		
		if ( res == 1 && vals[index] == val ) 
		{
			// already contained, all done
			return -index - 1;
		}
		
		// already filled, must probe
		int hash2 = (1 + hash % (length - 2));

		// A removed first slot skips the first loop and goes straight to the removed-slot scan.
		if (res != 2)
		{
			while ( true )
			{
				index -= hash2;
				if ( index < 0 ) index += length;
				res = states[index];
				if ( res != 1 || vals[index] == val ) 
					break;
			}
		}
		// a REMOVED slot was reached: look further for the double before
		// inserting anything
		if ( res == 2 ) 
		{
			firstRemoved = index;
			while ( true )
			{
				index -= hash2;
				if ( index < 0 ) index += length;
				res = states[index];
				if ( res == 0 )
				{
					// empty, so the set couldn't contain the double
					break;
				} 
				else if ( res == 1 && vals[index] == val )
				{
					// already contained
					return -index - 1;
				}
			}
			// the double goes into the first REMOVED slot, whose index
			// is returned
			vals[firstRemoved] = val;
			states[firstRemoved] = 1;
			return firstRemoved;
		} 
		else if ( res == 1 ) 
		{
			// the set already contained the double, all done
			return -index - 1;
		}
		// if we get to here, the state is 0 (empty), so just use the slot we found
		this.e = true;
		vals[index] = val;
		states[index] = 1;
		
		return index;
    }
    
	/**
	 * Fields are written in the order readExternal reads them; changing one side needs the same
	 * change on the other.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// VERSION
		out.writeByte( 0 );
		// SUPER
		super.writeExternal( out );
		// NO_ENTRY_VALUE
		out.writeDouble( c );
		out.writeLong( d );
	}

	/**
	 * The version byte is read and ignored.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// VERSION
		in.readByte();
		// SUPER
		super.readExternal( in );
		// NO_ENTRY_VALUE
		c = in.readDouble();
		d = in.readLong();
	}

	/**
	 * Derives four seed ints from the first eight chars of the name, XORs every char of D with a
	 * keystream refreshed every eight chars, then reads the result as: a flag char choosing a
	 * static or virtual lookup, a class-name length and name, a method-name length and name, and a
	 * method descriptor. The found handle is adapted to type C; any exception becomes
	 * BootstrapMethodError.
	 */
	private static Object bootstrap(final MethodHandles.Lookup A, final String B, final MethodType C, final String D) {
		try {
			int p = 0, p0 = 0, p2 = 0, p3 = 0, i = 0;
			int[] S = new int[4];
			char[] a = B.toCharArray();
			S[0] = a[1] << 16 | a[0];
			S[1] = a[3] << 16 | a[2];
			S[2] = a[5] << 16 | a[4];
			S[3] = a[7] << 16 | a[6];
			a = D.toCharArray();
			for (int len = a.length; i < len; i++) {
				if (i % 8 == 0) {
					for (int q = 0; q <= 47; q++) {
						p += p0 + (p0 << 6 ^ p0 >> 8) + (S[q % 4] + q);
						p0 += p + (p << 6 ^ p >> 8) + (S[q % 4] + q);
						p3 += p2 + (p2 << 6 ^ p2 >> 8) + (S[q % 4] + q);
						p2 += p3 + (p3 << 6 ^ p3 >> 8) + (S[q % 4] + q);
					}
				}
				switch (i % 8) {
					case 0: a[i] ^= p0 >> 16; break;
					case 1: a[i] ^= p; break;
					case 2: a[i] ^= p2 >> 16; break;
					case 3: a[i] ^= p3; break;
					case 4: a[i] ^= p0 >> 16; break;
					case 5: a[i] ^= p; break;
					case 6: a[i] ^= p2 >> 16; break;
					case 7: a[i] ^= p3; break;
				}
			}
			Class clazz = Class.forName(new String(a, 2, a[1]));
			return new ConstantCallSite((a[0] == '\u00b8'
					? A.findStatic(clazz, new String(a, a[1] + 3, a[a[1] + 2]), MethodType.fromMethodDescriptorString(new String(a, a[1] + a[a[1] + 2] + 3, a.length - (a[1] + a[a[1] + 2] + 3)), x.class.getClassLoader()))
					: A.findVirtual(clazz, new String(a, a[1] + 3, a[a[1] + 2]), MethodType.fromMethodDescriptorString(new String(a, a[1] + a[a[1] + 2] + 3, a.length - (a[1] + a[a[1] + 2] + 3)), x.class.getClassLoader()))).asType(C));
		} catch (Exception E) {
			// any failure ends in the BootstrapMethodError below
		}
		throw new BootstrapMethodError();
	}
	/**
	 * Links once into cell 0 and reuses it; a LinkageError is cached, so every later call rethrows
	 * the same error.
	 */
	private static int hashForIndex(double value) {
CallSiteLinkage S = CallSiteLinkage.cells.get(0); if (S == null) try { S = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""), null); } catch (LinkageError E0) { S = CallSiteLinkage.keep(0, null, E0); } 
try { 
return (int)((CallSite)S.get()).getTarget().invokeExact(value); 
}catch (Throwable T) {
  throw CallSiteLinkage.<RuntimeException>pass(T);
}  
	

}

/**
 * Cell 1 holds the bootstrap handle shared by all three hash call sites; reflective failures are
 * converted to LinkageError before caching.
 */
private static MethodHandle bootstrapHandle() { 
CallSiteLinkage S = CallSiteLinkage.cells.get(1); if (S == null) try { S = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(x.class, "", bootstrapType()), null);} catch (final ReflectiveOperationException E1) { S = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(E1)); }catch (final LinkageError E1) { S = CallSiteLinkage.keep(1, null, E1); }  
return (MethodHandle)S.get(); } private static MethodType bootstrapType() { return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);}  private static MethodType hashType() { return MethodType.methodType(int.class, double.class);}
	private static int hashForKey(double value) {
CallSiteLinkage S = CallSiteLinkage.cells.get(2); if (S == null) try { S = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""), null); } catch (LinkageError E0) { S = CallSiteLinkage.keep(2, null, E0); } 
try { 
return (int)((CallSite)S.get()).getTarget().invokeExact(value); 
}catch (Throwable T) {
  throw CallSiteLinkage.<RuntimeException>pass(T);
}  
	

}

	private static int hashForAdd(double value) {
CallSiteLinkage S = CallSiteLinkage.cells.get(3); if (S == null) try { S = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""), null); } catch (LinkageError E0) { S = CallSiteLinkage.keep(3, null, E0); } 
try { 
return (int)((CallSite)S.get()).getTarget().invokeExact(value); 
}catch (Throwable T) {
  throw CallSiteLinkage.<RuntimeException>pass(T);
}  
	

}

	/**
	 * Caches either a linked object or the error from linking it, so a link is attempted at most
	 * once per cell that is stored.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;
		CallSiteLinkage(final Object o, final LinkageError e) {
			this.value = o;
			this.error = e;
		}
		/**
		 * compareAndSet keeps whichever result was stored first when threads race, and every
		 * caller gets that stored result.
		 */
		static CallSiteLinkage keep(final int i, final Object E, final LinkageError E0) {
			cells.compareAndSet(i, null, new CallSiteLinkage(E, E0));
			return cells.get(i);
		}
		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}
		/**
		 * Invokes the bootstrap and accepts only a CallSite whose target type equals the requested
		 * type in E[2]; errors pass through unchanged and other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(final MethodHandle H, final Object... E) {
			try {
				Object o;
				if ((o = H.invokeWithArguments(E)) instanceof CallSite) {
					if (!(((CallSite)o).getTarget().type().equals(E[2])))
						throw new WrongMethodTypeException();
				} else
					throw new ClassCastException();
				return o;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(final MethodHandle H, final Object... E) {
			try {
				if (H.type().parameterCount() < 2 || H.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)E[2]).invoke(H.invokeWithArguments(E));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * Maps a reflective exception to the matching LinkageError subtype, returning the cause
		 * itself when it is already a LinkageError.
		 */
		static LinkageError failure(final ReflectiveOperationException E) {
			if (E.getCause() instanceof LinkageError)
				return (LinkageError)E.getCause();
			LinkageError e = new IncompatibleClassChangeError(E.getMessage());
			if (E instanceof IllegalAccessException)
				e = new IllegalAccessError(E.getMessage());
			if (E instanceof NoSuchMethodException)
				e = new NoSuchMethodError(E.getMessage());
			if (E instanceof NoSuchFieldException)
				e = new NoSuchFieldError(E.getMessage());
			e.initCause(E.getCause() == null ? E : E.getCause());
			return e;
		}
		/**
		 * The cast to T is erased, so t is rethrown unchanged without being declared; the return
		 * type lets callers write throw.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T)t;
		}
	}
}

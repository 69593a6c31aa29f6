/*
 * Presents the short values of a go table as a TShortCollection that supports lookup, removal and
 * traversal but no addition, since every add and addAll overload throws
 * UnsupportedOperationException. All state is the table reference b, so removals through this view
 * change that table directly. remove and the short[] retainAll read the table's v and q_2 arrays
 * as parallel slots, while the other operations call private static helpers. On its first call
 * each helper links a method handle through bootstrap, stores it or its LinkageError in its own
 * slot of CallSiteLinker.cells, and then calls it with invokeExact.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.gw;
import gnu.trove.f.b.go;
import gnu.trove.TShortCollection;
import gnu.trove.iterator.TShortIterator;
import gnu.trove.procedure.TShortProcedure;

import java.util.Collection;

/**
 * Every read or removal passes the table b into a helper or scans its arrays, and nothing here
 * keeps a copy of the values.
 */
public class gv implements TShortCollection {

	/**
	 * This is the only instance state. It is not copied, so the view and the table always reflect
	 * the same slots.
	 */
	final go b;

	/**
	 * The reference is stored without a null check, so a null table fails only when a method first
	 * uses it.
	 */
	public gv(final go table) {
		this.b = table;
	}

	/**
	 * The two Collection-based retainAll overloads depend on this iterator's remove to drop slots
	 * while they walk the view.
	 */
	@Override
	public TShortIterator iterator() {
		return new gs(b, b);
	}

	@Override
	public short getNoEntryValue() {
		return noEntryValue(b);
	}

	@Override
	public int size() {
		return size(b);
	}

	@Override
	public boolean isEmpty() {
		// Emptiness is checked through count, which uses slot 3, not through size, which uses slot
		// 2. Both helpers are linked with the same int-returning type.
		return 0 == count(b);
	}

	@Override
	public boolean contains(final short entry) {
		return contains(b, entry);
	}

	@Override
	public short[] toArray() {
		return toArray(b);
	}

	@Override
	public short[] toArray(final short[] dest) {
		return toArray(b, dest);
	}

	@Override
	public boolean add(final short entry) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(final short entry) {
		// values and states are indexed together, so the loop assumes q_2 is at least as long as
		// v.
		final short[] values = b.v;
		final byte[] states = b.q_2;
		// The scan runs from the highest slot down and skips states 0 and 2. It returns after the
		// first match, so one call drops at most one slot. With values {5,7,5} all in state 1,
		// remove(5) clears index 2 and leaves index 0.
		for (int i = values.length; i-- > 0;) {
			if (states[i] != 0 && states[i] != 2 &&
					entry == values[i]) {
				removeAt(b, i);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsAll(final Collection<?> collection) {
		// An empty collection yields true. Any element that is not a Short, including null, ends
		// the check with false at once.
		for (final Object element : collection) {
			if (element instanceof Short) {
				final short c = unbox((Short) element);
				if (!hasValue(b, c)) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean containsAll(final TShortCollection collection) {
		// The other collection's iterator drives the check, which stops at the first value that
		// includes reports missing. This overload uses slot 10, while the Collection overload uses
		// hasValue at slot 9 and the array overload uses hasEntry at slot 11.
		final TShortIterator iter = collection.iterator();
		while (iter.hasNext()) {
			if (!includes(b, iter.next())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean containsAll(final short[] array) {
		// An empty array yields true, and a null array throws NullPointerException from the
		// for-each loop.
		for (final short entry : array) {
			if (!hasEntry(b, entry)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean addAll(final Collection<? extends Short> collection) {
		// Like the other add methods, this throws even for an empty argument.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(final TShortCollection collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(final short[] array) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(final Collection<?> collection) {
		boolean modified = false;
		// Each value is boxed through box before the argument's contains sees it, and a missing
		// value is dropped with iter.remove at the iterator's current position.
		final TShortIterator iter = iterator();
		while (iter.hasNext()) {
			if (!collection.contains(box(iter.next()))) {
				iter.remove();
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean retainAll(final TShortCollection collection) {
		// When the collection is this view, every value is present and nothing would be removed,
		// so false is returned without walking.
		if (this == collection) {
			return false;
		}
		boolean modified = false;
		final TShortIterator iter = iterator();
		while (iter.hasNext()) {
			if (!collection.contains(iter.next())) {
				iter.remove();
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean retainAll(final short[] array) {
		boolean modified = false;
		// The caller's array goes to sort before any lookup. indexOf later receives the same array
		// reference, so the lookups search whatever order sort leaves behind.
		sort(array);
		final short[] values = b.v;
		final byte[] flags = b.q_2;
		// Only slots whose flag is exactly 1 are tested, and misses go through deleteAt at slot 15
		// rather than removeAt. Example: array {3} and values {3,4} both flagged 1 gives
		// deleteAt(b,1) for 4, keeps index 0, and returns true.
		for (int i = values.length; i-- > 0;) {
			if (flags[i] == 1 &&
					indexOf(array, values[i]) < 0) {
				deleteAt(b, i);
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean removeAll(final Collection<?> collection) {
		boolean modified = false;
		// Elements that are not Short are skipped silently here, whereas containsAll returns false
		// for them. Each Short removes at most one slot, so a collection holding 5 twice can clear
		// two slots holding 5.
		for (final Object element : collection) {
			if (element instanceof Short) {
				final short c = unboxValue((Short) element);
				if (remove(c)) {
					modified = true;
				}
			}
		}
		return modified;
	}

	@Override
	public boolean removeAll(final TShortCollection collection) {
		// When this view is passed to itself, the table is cleared in one step and the call
		// reports a change.
		if (this == collection) {
			clear();
			return true;
		}
		boolean modified = false;
		// The argument's iterator supplies the values, and each successful remove sets modified.
		final TShortIterator iter = collection.iterator();
		while (iter.hasNext()) {
			final short element = iter.next();
			if (remove(element)) {
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean removeAll(final short[] array) {
		boolean changed = false;
		// The array is walked from its last element to its first, and each element drops at most
		// one matching slot.
		for (int i = array.length; i-- > 0;) {
			if (remove(array[i])) {
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public void clear() {
		clearTable(b);
	}

	@Override
	public boolean forEach(final TShortProcedure procedure) {
		// The helper's boolean is returned unchanged to the caller.
		return forEach(b, procedure);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// The builder starts from one y result. visit then fills it using a gw made from this view
		// and the builder, a second y result is appended, and text turns the builder into the
		// returned String.
		final StringBuilder buf = new StringBuilder(bX$dz.y(""));
		visit(b, new gw(this, buf));
		append(buf, bX$dz.y(""));
		return text(buf);
	}

	// Decrypts str with a key stream seeded from name; the result holds the call kind,
	// the owner class, the method name and its descriptor.
private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup,String name,java.lang.invoke.MethodType type,String str)
	{
		java.lang.Exception last = null;
		int i=0,k,l,m,n;
		int[] x;
		java.util.concurrent.atomic.AtomicBoolean b=new java.util.concurrent.atomic.AtomicBoolean();
		b.set(false);
		java.lang.Object o=null;
		// The local b shadows the field and is set true at the start of the attempt, so the body
		// runs once. A caught exception leaves o null, and the method then throws
		// BootstrapMethodError.
		while(!b.get()){
		try
		{
			b.set(true);
		    k = 0; l = 0; m = 0; n = 0;
		    x = new int[4];
		    char[] key = name.toCharArray();
		    // The first eight chars of name are packed in pairs into four ints, with the
		    // odd-indexed char in the high half. A name shorter than eight chars throws inside the
		    // try and ends in BootstrapMethodError.
		    x[0] = ((int)key[1] << 16) | key[0];
		    x[1] = ((int)key[3] << 16) | key[2];
		    x[2] = ((int)key[5] << 16) | key[4];
		    x[3] = ((int)key[7] << 16) | key[6];
		    char[] chars = str.toCharArray();
		    for(int pos=0,len=chars.length;pos < len;pos++){
		            // At positions 0, 8, 16 and so on, the four accumulators are stirred for 48
		            // rounds that cycle through x. They are never reset, so each block depends on
		            // all earlier blocks.
		            if(pos %8 == 0)
			    {
			        for(int i1=0;i1 <= 47;i1++)
			        {
					        l += k + (k << 6 ^ k >> 8) + (x[i1 % 4] + i1);
					        k += l + (l << 6 ^ l >> 8) + (x[i1 % 4] + i1);
					        n += m + (m << 6 ^ m >> 8) + (x[i1 % 4] + i1);
					        m += n + (n << 6 ^ n >> 8) + (x[i1 % 4] + i1);
			        }
			    }
			    // The compound ^= narrows the result to char, so only the low 16 bits count. k and
			    // m contribute their upper halves through >> 16, l and n their lower halves, and
			    // positions 4 to 7 repeat the pattern of 0 to 3.
			    switch(pos %8)
				{
					case 0:
						chars[pos] ^= (k >> 16);
						break;
					case 1:
						chars[pos] ^= (l);
						break;
					case 2:
						chars[pos] ^= (m >> 16);
						break;
					case 3:
						chars[pos] ^= (n);
						break;
					case 4:
						chars[pos] ^= (k >> 16);
						break;
					case 5:
						chars[pos] ^= (l);
						break;
					case 6:
						chars[pos] ^= (m >> 16);
						break;
					case 7:
						chars[pos] ^= (n);
						break;
				}
			}
		    // The decoded layout is: chars[0] is the call kind, chars[1] is the owner name length
		    // L, and the owner name fills chars[2..L+1]. chars[L+2] is the method name length N,
		    // the name follows from L+3, and the descriptor runs from L+N+3 to the end. For L=5
		    // and N=3, the name is 8..10 and the descriptor starts at 11.
		    java.lang.Class owner = java.lang.Class.forName(new String(chars,2,chars[1]));
			java.lang.invoke.MethodHandle handle;
			// The '\270' kind selects findStatic and any other kind selects findVirtual. In both
			// cases the descriptor is resolved with gv's class loader.
			switch(chars[0])
			{
				case (char)'\270':
				
					handle = lookup.findStatic(owner,new String(chars,chars[1] + 3,chars[chars[1] + 2]),java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars,chars[1] + chars[chars[1] + 2] + 3,chars.length - (chars[1] + chars[chars[1] + 2] + 3)),gv.class.getClassLoader()));
					break;
				default:
					handle = lookup.findVirtual(owner,new String(chars,chars[1] + 3,chars[chars[1] + 2]),java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars,chars[1] + chars[chars[1] + 2] + 3,chars.length - (chars[1] + chars[chars[1] + 2] + 3)),gv.class.getClassLoader()));
					break;
			}
			    // asType adapts the handle to the type requested by the helper, and the
			    // ConstantCallSite fixes that target for good.
			    handle = handle.asType(type);
			o=new java.lang.invoke.ConstantCallSite(handle);
		}
		catch (java.lang.Exception e)
		{
			last = e;
		}
	}
	    if(o!=null) return o;
		throw new BootstrapMethodError();
	}
	/**
	 * This is the shared pattern of every helper. Read its slot, and if empty, link once through
	 * site() and store either the call site or the LinkageError. get() rethrows a stored error on
	 * every later call. invokeExact needs the Object argument and the (short) cast to match
	 * objectToShort exactly, so changing either gives WrongMethodTypeException.
	 */
	private static short noEntryValue(Object i)
	{
	    CallSiteLinker site = CallSiteLinker.cells.get(0);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(0,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectToShort(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(0,null,cle);
	        }
	    }
	    try {
	        // Any Throwable from the target is rethrown unchanged through pass, without wrapping.
	        return (short)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

	}
	/**
	 * Slot 1 caches a handle to a static method of gv with bootstrapType. A reflective lookup
	 * failure is converted by failure and cached, so later calls rethrow the same LinkageError.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle()
	{
	    CallSiteLinker site = CallSiteLinker.cells.get(1);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(gv.class,"",bootstrapType()), null);
	        } catch(java.lang.ReflectiveOperationException re){
	            site = CallSiteLinker.keep(1,null,CallSiteLinker.failure(re));
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(1,null,cle);
	        }
	    }
		return (java.lang.invoke.MethodHandle)site.get();
	}
	/**
	 * This must match bootstrap's parameters (Lookup, String, MethodType, String) and its Object
	 * result, or findStatic fails.
	 */
	private static java.lang.invoke.MethodType bootstrapType()
	{
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class,new java.lang.Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class,String.class,java.lang.invoke.MethodType.class,String.class});
	}
	/**
	 * This type serves slots 0, 8 and 16, and it matches their (short) casts on an Object
	 * argument.
	 */
	private static java.lang.invoke.MethodType objectToShort()
	{
	    return java.lang.invoke.MethodType.methodType(java.lang.Short.TYPE,new java.lang.Class<?>[]{java.lang.Object.class});
	}
    private static int size(Object i)
    {
	    CallSiteLinker site = CallSiteLinker.cells.get(2);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(2,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectToInt(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(2,null,cle);
	        }
	    }
	    try {
	        return (int)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

    }
	/**
	 * This type serves slots 2 and 3 and matches their (int) casts.
	 */
	private static java.lang.invoke.MethodType objectToInt()
	{
	    return java.lang.invoke.MethodType.methodType(java.lang.Integer.TYPE,new java.lang.Class<?>[]{java.lang.Object.class});
	}
    private static int count(Object i)
    {
	    CallSiteLinker site = CallSiteLinker.cells.get(3);
	    if (site == null) {
	        try {
			site = CallSiteLinker.keep(3,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectToInt(),
								""),null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(3,null,cle);
	        }
	    }
	    try {
	        return (int)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

    }
    private static boolean contains(Object i,short a)
    {
	    CallSiteLinker site = CallSiteLinker.cells.get(4);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(4,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectShortToBoolean(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(4,null,cle);
	        }
	    }
	    try {
	        return (boolean)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i, a);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

    }
	/**
	 * This type serves slots 4, 9, 10 and 11, all called with an Object and a short and cast to
	 * boolean.
	 */
	private static java.lang.invoke.MethodType objectShortToBoolean()
	{
	    return java.lang.invoke.MethodType.methodType(java.lang.Boolean.TYPE,new java.lang.Class<?>[]{java.lang.Object.class, java.lang.Short.TYPE});
	}
    private static short[] toArray(Object i)
    {
	    CallSiteLinker site = CallSiteLinker.cells.get(5);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(5,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectToShortArray(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(5,null,cle);
	        }
	    }
	    try {
	        return (short[])((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

    }
	private static java.lang.invoke.MethodType objectToShortArray()
	{
	    return java.lang.invoke.MethodType.methodType(short[].class,new java.lang.Class<?>[]{java.lang.Object.class});
	}
	private static short[] toArray(Object i,short[] x)
    {
	    CallSiteLinker site = CallSiteLinker.cells.get(6);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(6,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectShortArrayToShortArray(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(6,null,cle);
	        }
	    }
	    try {
	        return (short[])((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i, x);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

    }
	private static java.lang.invoke.MethodType objectShortArrayToShortArray()
	{
	    return java.lang.invoke.MethodType.methodType(short[].class,new java.lang.Class<?>[]{java.lang.Object.class,short[].class});
	}
    /**
     * invokeExact is used as a statement, so its symbolic return is void and it matches
     * objectIntToVoid. Adding a cast or using the result would break the exact match.
     */
    private static void removeAt(Object i,int a)
    {
	    CallSiteLinker site = CallSiteLinker.cells.get(7);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(7,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectIntToVoid(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(7,null,cle);
	        }
	    }
	    try {
	        ((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i, a);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

    }
	private static java.lang.invoke.MethodType objectIntToVoid()
	{
	    return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE,new java.lang.Class<?>[]{java.lang.Object.class,java.lang.Integer.TYPE});
	}
    private static short unbox(Object i)
    {
	    CallSiteLinker site = CallSiteLinker.cells.get(8);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(8,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectToShort(),
								""),null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(8,null,cle);
	        }
	    }
	    try {
	        return (short)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

    }
    private static boolean hasValue(Object i,short a)
    {
	    CallSiteLinker site = CallSiteLinker.cells.get(9);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(9,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectShortToBoolean(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(9,null,cle);
	        }
	    }
	    try {
	        return (boolean)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i, a);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

    }
    private static boolean includes(Object i,short a)
    {
	    CallSiteLinker site = CallSiteLinker.cells.get(10);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(10,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectShortToBoolean(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(10,null,cle);
	        }
	    }
	    try {
	        return (boolean)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i, a);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

    }
    private static boolean hasEntry(Object i,short a)
    {
	    CallSiteLinker site = CallSiteLinker.cells.get(11);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(11,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectShortToBoolean(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(11,null,cle);
	        }
	    }
	    try {
	        return (boolean)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i, a);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

    }
    /**
     * The parameter is declared short, so the call shape (short)Short matches shortToShortObject.
     */
    private static java.lang.Short box(short i)
    {
	    CallSiteLinker site = CallSiteLinker.cells.get(12);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(12,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",shortToShortObject(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(12,null,cle);
	        }
	    }
	    try {
	        return (java.lang.Short)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

    }
	private static java.lang.invoke.MethodType shortToShortObject()
	{
	    return java.lang.invoke.MethodType.methodType(java.lang.Short.class,new java.lang.Class<?>[]{java.lang.Short.TYPE});
	}
	/**
	 * Slot 13 takes the array alone and returns nothing, matching shortArrayToVoid.
	 */
	private static void sort(short[] i)
	{
	    CallSiteLinker site = CallSiteLinker.cells.get(13);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(13,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
		"",shortArrayToVoid(),
		""),null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(13,null,cle);
	        }
	    }
	    try {
	        ((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

	}
	private static java.lang.invoke.MethodType shortArrayToVoid()
	{
	    return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE,new java.lang.Class<?>[]{short[].class});
	}
	/**
	 * Slot 14 returns an int, which retainAll treats as absent when it is negative.
	 */
	private static int indexOf(short[] i,short a)
	{
	    CallSiteLinker site = CallSiteLinker.cells.get(14);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(14,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",shortArrayShortToInt(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(14,null,cle);
	        }
	    }
	    try {
	        return (int)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i, a);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

	}
	private static java.lang.invoke.MethodType shortArrayShortToInt()
	{
	    return java.lang.invoke.MethodType.methodType(java.lang.Integer.TYPE,new java.lang.Class<?>[]{short[].class,java.lang.Short.TYPE});
	}
	/**
	 * This is the same call shape as removeAt, but it is cached separately in slot 15.
	 */
	private static void deleteAt(Object i,int a)
	{
	    CallSiteLinker site = CallSiteLinker.cells.get(15);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(15,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectIntToVoid(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(15,null,cle);
	        }
	    }
	    try {
	        ((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i, a);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

	}
    private static short unboxValue(Object i)
    {
	    CallSiteLinker site = CallSiteLinker.cells.get(16);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(16,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectToShort(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(16,null,cle);
	        }
	    }
	    try {
	        return (short)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

    }
	private static void clearTable(Object i)
	{
	    CallSiteLinker site = CallSiteLinker.cells.get(17);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(17,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectToVoid(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(17,null,cle);
	        }
	    }
	    try {
	        ((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

	}
	private static java.lang.invoke.MethodType objectToVoid()
	{
	    return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE,new java.lang.Class<?>[]{java.lang.Object.class});
	}
	/**
	 * The procedure is passed as Object so the call matches objectPairToBoolean. visit at slot 19
	 * shares this type.
	 */
	private static boolean forEach(Object i,Object a)
	{
	    CallSiteLinker site = CallSiteLinker.cells.get(18);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(18,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectPairToBoolean(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(18,null,cle);
	        }
	    }
	    try {
	        return (boolean)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i, a);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

	}
	private static java.lang.invoke.MethodType objectPairToBoolean()
	{
	    return java.lang.invoke.MethodType.methodType(java.lang.Boolean.TYPE,new java.lang.Class<?>[]{java.lang.Object.class,java.lang.Object.class});
	}
	private static boolean visit(Object i,Object a)
	{
	    CallSiteLinker site = CallSiteLinker.cells.get(19);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(19,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectPairToBoolean(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(19,null,cle);
	        }
	    }
	    try {
	        return (boolean)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i, a);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

	}
	/**
	 * The returned builder is ignored in toString, but the (StringBuilder) cast must stay for
	 * invokeExact to match.
	 */
	private static java.lang.StringBuilder append(Object i,Object a)
	{
	    CallSiteLinker site = CallSiteLinker.cells.get(20);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(20,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectPairToStringBuilder(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(20,null,cle);
	        }
	    }
	    try {
	        return (java.lang.StringBuilder)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i, a);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

	}
	private static java.lang.invoke.MethodType objectPairToStringBuilder()
	{
	    return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class,new java.lang.Class<?>[]{java.lang.Object.class,java.lang.Object.class});
	}
	/**
	 * Slot 21 is the last of the 22 slots that cells provides.
	 */
	private static String text(Object i)
	{
	    CallSiteLinker site = CallSiteLinker.cells.get(21);
	    if (site == null) {
	        try {
	            site = CallSiteLinker.keep(21,CallSiteLinker.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),
								"",objectToString(),
								""),
								null);
	        } catch(LinkageError cle){
	            site = CallSiteLinker.keep(21,null,cle);
	        }
	    }
	    try {
	        return (String)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(i);
	    }
		catch (Throwable z) { throw CallSiteLinker.pass(z);}

	}
	private static java.lang.invoke.MethodType objectToString()
	{
	    return java.lang.invoke.MethodType.methodType(java.lang.String.class,new java.lang.Class<?>[]{java.lang.Object.class});
	}
	/**
	 * Each cell holds either a linked value or the LinkageError raised while linking it. Indices 0
	 * to 21 belong to one helper each.
	 */
	private static final class CallSiteLinker {
	    final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(22);
	    final Object value;
	    final LinkageError error;
	    CallSiteLinker(Object value,LinkageError error) { this.value = value; this.error = error; }
	    /**
	     * compareAndSet writes only into an empty cell, so when threads race, every one of them
	     * reads back the first stored entry. Losers may have run linking too, but their result is
	     * discarded.
	     */
	    static CallSiteLinker keep(int index,Object value,LinkageError error) {
	    	cells.compareAndSet(index,null,new CallSiteLinker(value,error));
	        return cells.get(index);
	    }
	    /**
	     * A stored error is thrown again on every call, so a failed link is never retried.
	     */
	    Object get() {
	    	if (error != null) throw error;
	    	return value;
	    }
	    /**
	     * args[2] is the MethodType that the helper passed. The result must be a CallSite whose
	     * target type equals it exactly. Errors pass through, and anything else is wrapped in
	     * BootstrapMethodError, which is a LinkageError and so gets cached by the helper.
	     */
	    static Object site(java.lang.invoke.MethodHandle bootstrapMethod,Object... args) {
	        try {
	            Object site = bootstrapMethod.invokeWithArguments(args);
	            if(!(site instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
	            if(!(((java.lang.invoke.CallSite)site).getTarget()).type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
	            return site;
			}catch(Error e) {throw e;}
	        catch(Throwable t) {throw new BootstrapMethodError(t);}
	    }
	    static Object constant(java.lang.invoke.MethodHandle bootstrapMethod,Object... args) {
	        try {
				if(bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
			}catch(Error e) {throw e;}
	        catch(Throwable t) {throw new BootstrapMethodError(t);}
	    }
	    /**
	     * A LinkageError cause is returned as is. Otherwise the subclass follows the exception
	     * type, defaulting to IncompatibleClassChangeError. For example, a NoSuchMethodException
	     * with no cause becomes a NoSuchMethodError whose cause is that exception.
	     */
	    static LinkageError failure(java.lang.ReflectiveOperationException roe) {
	        if(roe.getCause() instanceof LinkageError) return (LinkageError)roe.getCause();
	        LinkageError ret = new java.lang.IncompatibleClassChangeError(roe.getMessage());
	        if(roe instanceof java.lang.IllegalAccessException) ret = new java.lang.IllegalAccessError(roe.getMessage());
	        if(roe instanceof java.lang.NoSuchMethodException) ret = new java.lang.NoSuchMethodError(roe.getMessage());
	        if(roe instanceof java.lang.NoSuchFieldException) ret = new java.lang.NoSuchFieldError(roe.getMessage());
	        ret.initCause(roe.getCause() == null ? roe : roe.getCause());
	        return ret;
	    }
	    /**
	     * T is inferred as RuntimeException at each call, so checked Throwables escape without
	     * being declared. The declared return type lets callers write throw pass(z).
	     */
	    static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T)x; }
	}
}

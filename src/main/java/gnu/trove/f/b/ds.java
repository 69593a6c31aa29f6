/*
 * Presents the double keys of a dn map as a set view that can be read and shrunk but never grown:
 * every add method throws UnsupportedOperationException, while lookups, removals and bulk
 * operations are forwarded to the map. Most forwarding goes through private static helpers. Each
 * helper lazily builds a call site through the bootstrap method, caches it in a fixed slot of
 * Linkage.cells, and then invokes its target with the map as first argument. Bulk retain and
 * hashing also read the map's key array b and state array q_2 directly, treating state 1 as an
 * occupied slot. No state of its own is kept beyond the map reference, so any change made through
 * the view or the map shows up in the other.
 */
package gnu.trove.f.b;

import gnu.trove.e_2;
import gnu.trove.d.y;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * View of the double keys of a {@link dn}; keys can be removed through it but not added.
 */
public class ds implements gnu.trove.i.c_2{

    /** the map that houses the keys for this set. */
    final dn map;

    /**
     * Stores only the reference, so the view reads the live map rather than a snapshot; a null map
     * is accepted here and fails on first use.
     */
    protected ds(dn _map)
    {
        this.map = _map;
    }
    /**
     * Builds a dq over this view's map, passed twice; both retain methods depend on its remove()
     * to delete the current key from the map.
     */
    public y b()
    {
        return new dq(this.map, this.map);
    }

    /**
     * Forwards the map to the call site in slot 0, typed (Object)double, and returns its result
     * unchanged.
     */
    public double a()
    {
        return first(this.map);
    }

    /** {@inheritDoc} */
    public int size()
    {
        // Forwards to slot 2 with type (Object)int; this is the count equals() compares between
        // sets.
        return size(this.map);
    }


    public boolean isEmpty()
    {
        // Uses slot 3, not the slot-2 call behind size(), and reports empty only when that count
        // is exactly 0.
        return 0 == 	count(this.map);
    }

    /**
     * {@inheritDoc}
     */
    public boolean a(double entry)
    {
        // Membership test for one key, answered by the slot-4 call on the map.
        return containsKey(this.map,entry);
    }

    /**
     * {@inheritDoc}
     */
    public double[] c()
    {
        // Returns the array produced by slot 5 as is; this method makes no copy of its own.
        return 		keysArray(this.map);
    }

    /**
     * {@inheritDoc}
     */
    public double[] a(double[] dest)
    {
        // Hands the caller's array to slot 6 together with the map and returns whatever array that
        // call yields, which may or may not be dest.
        return fillKeys(this.map,dest);
    }

    /**
     * {@inheritDoc}
     */
    public boolean b(double entry)
    {
        // The view can only remove, so single-key add always throws, whatever the key.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public boolean c(double entry)
    {
        // Removal reports change by comparing two shorts: the slot-8 result for this key against
        // the slot-7 value for the map. For example, if slot 7 yields 0 and slot 8 yields 4, the
        // result is true; equal values give false.
        return freeValue(this.map) != putValue(this.map,entry);
    }

    /** {@inheritDoc} */
    public boolean a(Collection<?> collection)
    {
        // Succeeds trivially on an empty collection; the first element that is not a Double,
        // including null, fails the whole test at once.
        for ( Object element : collection ) {
            if ( element instanceof Double ) {
                // Each boxed value is unboxed through slot 9 before the slot-10 key check.
                double ele = unbox((Double) element);
                if (!hasKeyOne(this.map,ele))
                {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    public boolean a(e_2 collection)
    {
        // Walks the other primitive collection through its own iterator and stops at the first key
        // this map lacks; an empty source gives true.
        y iter = collection.b();
        while ( iter.hasNext() )
        {
            if (!hasKeyIter(this.map,iter.a()))
            {
                return false;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    public boolean b(double[] array)
    {
        // Same short-circuit check over a plain array through slot 12; an empty array gives true
        // and duplicates are just checked again.
        for ( double element : array )
        {
            if (!hasKeyArr(this.map,element))
            {
                return false;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    public boolean b(Collection<? extends Double> collection)
    {
        // Bulk add from a boxed collection is refused like every other add.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    public boolean b(e_2 collection)
    {
        // Bulk add from another primitive collection is likewise refused.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    public boolean c(double[] array)
    {
        // Bulk add from an array is refused too, even when the array is empty.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    public boolean c(Collection<?> collection)
    {
        // Retains only keys the collection contains: each own key is boxed through slot 13 and
        // looked up with the collection's contains(), so its equality rules decide. Misses are
        // removed through the iterator.
        boolean changed = false;
        y iter = b();
        while (iter.hasNext())
        {
            if (! collection.contains(boxDouble(iter.a())))
            {
                iter.remove();
                // Becomes true on the first removal and stays true, so the result means at least
                // one key was dropped.
                changed = true;
            }
        }
        return changed;
    }

    /** {@inheritDoc} */
    public boolean c(e_2 collection)
    {
        // Retaining against itself can drop nothing, so this returns false before any iteration.
        if (this == collection)
        {
            return false;
        }
        boolean changed = false;
        y iter = b();
        while (iter.hasNext())
        {
            if (!collection.a(iter.a()) )
            {
                iter.remove();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * {@inheritDoc}
     */
    public boolean d(double[] array)
    {
        // Retains only keys found in the array. The slot-14 call runs on the caller's array itself
        // before any search, so whatever it does to that array stays visible to the caller
        // afterwards.
        boolean changed = false;
        sortKeys(array);
        // Reads the map's key and state arrays directly; the two are indexed in step, so slot i of
        // q_2 describes key b[i].
        double[] set = this.map.b;
        byte[] states = this.map.q_2;

        // Walks slots from the highest index down to 0 and skips any slot whose state is not 1. An
        // occupied key whose slot-15 search result is negative counts as absent and is removed by
        // index through slot 16. For example, with array {1.0, 3.0} and occupied keys 2.0 and 3.0,
        // only 2.0 gets a negative result and is removed.
        for (int i = set.length; i-- > 0;) {
            if (states[i] ==  1
                    && binarySearch(array, set[i]) < 0) {
                removeAt(this.map,i);
                changed = true;
            }
        }
        return changed;
    }

    /** {@inheritDoc} */
    public boolean d(Collection<?> collection)
    {
        // Removes each boxed Double through c(double). Elements of any other type, and nulls, are
        // skipped silently rather than failing, unlike the containment check above.
        boolean changed = false;
        Iterator<?> it = collection.iterator();
        while ( it.hasNext() )
        {
            Object element = it.next();
            if ( element instanceof Double)
            {
                double c = unboxKey((Double) element);
                // A duplicate element finds its key already gone on the second call, so it cannot
                // turn a false result into true.
                if ( c(c))
                {
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** {@inheritDoc} */
    public boolean d(e_2 collection)
    {
        // Removing everything in itself empties the map and returns true, even if the set was
        // already empty.
        if (this == collection) {
            clear();
            return true;
        }
        boolean changed = false;
        y iter = collection.b();
        while (iter.hasNext()) {
            // Each key is removed independently; keys the map lacks do not affect the result.
            double element = iter.a();
            if (c(element)) {
                changed = true;
            }
        }
        return changed;
    }

    /** {@inheritDoc} */
    public boolean e(double[] array)
    {
        boolean changed = false;
        // Goes over the array from the last index down to 0; the order matters only to the
        // sequence of removals, not to the result.
        for ( int i = array.length; i-- > 0; ) {
            if ( c(array[i]) ) {
                changed = true;
            }
        }
        return changed;
    }

    /** {@inheritDoc} */
    public void clear()
    {
        // Empties the whole backing map through slot 18, so the map loses its values as well as
        // its keys.
        clearMap(this.map);
    }




    /** {@inheritDoc} */
    public boolean a(gnu.trove.g.z procedure) {
        // Passes the procedure and the map to slot 19 and returns that call's boolean as the
        // result.
        return forEachProcedure(this.map,procedure);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object other)
    {
        // Equality holds against any c_2 of the same size that contains every occupied key of this
        // map, tested with that.a(double); the other set's concrete class does not matter.
        if (!(other instanceof gnu.trove.i.c_2))
        {
            return false;
        }
        gnu.trove.i.c_2 that = (gnu.trove.i.c_2) other;
        // Equal sizes plus one-way containment is what lets the loop below skip the reverse check.
        if (that.size() != this.size())
        {
            return false;
        }
        // Scans every state slot, so the cost follows the map's capacity rather than its size.
        for (int i = this.map.q_2.length; i-- > 0;)
        {
            if (this.map.q_2[i] == 1 &&
                    !that.a(this.map.b[i]) )
            {
                return false;
            }
        }
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Sums the slot-20 value of each occupied key. Addition makes the result independent of
        // slot order: key hashes 5 and 7 give 12 in any layout. Overflow wraps silently under int
        // arithmetic.
        int hashcode = 0;
        byte[] states = this.map.q_2;

        for ( int i = states.length; i-- > 0; ) {
            if ( states[i]== 1 ) {
                hashcode += hashOf( this.map.b[i] );
            }
        }
        return hashcode;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Starts the buffer with the text returned by bX$dz.y(""). A dt built from this view and
        // the buffer is then passed with the map to slot 21, and the text from a second y call is
        // appended before slot 23 turns the buffer into the string.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        forEach(this.map, new dt(this, buf));
        append(buf, bX$dz.y(""));
        return toText(buf);
    }

    /**
     * Resolves an encoded call site: the payload, unmasked with a key taken from the site name,
     * carries the owner class, the method name and the method descriptor.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String arg1, MethodType type, String payload) {
        // The loop body runs at most once: attempted is set at the start of the first pass, so a
        // caught exception continues into a false loop test and falls through to the error.
        boolean attempted = false;
        Exception failure = null;
        while (!attempted) {
            MethodHandle target;
            try {
                attempted = true;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                int[] key = new int[4];
                // Packs the first eight chars of the site name into four ints, two chars each with
                // the earlier char in the low 16 bits. A shorter name throws
                // StringIndexOutOfBoundsException, which is caught and ends in
                // BootstrapMethodError.
                key[0] = arg1.charAt(0) | arg1.charAt(1) << 16;
                key[1] = arg1.charAt(2) | arg1.charAt(3) << 16;
                key[2] = arg1.charAt(4) | arg1.charAt(5) << 16;
                key[3] = arg1.charAt(6) | arg1.charAt(7) << 16;
                char[] cArray = payload.toCharArray();
                // Before every block of eight chars, the four state ints run 48 mixing rounds
                // keyed by key[round % 4] plus the round number. The state carries over between
                // blocks, so chars 0 to 7 share one refresh and char 8 triggers the next.
                for (int i = 0; i < cArray.length; i++) {
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of each block take the high half of s0 and positions 2 and
                    // 6 the high half of s2. Positions 1, 5, 3 and 7 take the low halves of s1 and
                    // s3. The char cast keeps only the low 16 bits of each result.
                    switch (i % 8) {
                        case 0: {
                            cArray[i] = (char)(s0 >> 16 ^ cArray[i]);
                            break;
                        }
                        case 1: {
                            cArray[i] = (char)(s1 ^ cArray[i]);
                            break;
                        }
                        case 2: {
                            cArray[i] = (char)(s2 >> 16 ^ cArray[i]);
                            break;
                        }
                        case 3: {
                            cArray[i] = (char)(s3 ^ cArray[i]);
                            break;
                        }
                        case 4: {
                            cArray[i] = (char)(s0 >> 16 ^ cArray[i]);
                            break;
                        }
                        case 5: {
                            cArray[i] = (char)(s1 ^ cArray[i]);
                            break;
                        }
                        case 6: {
                            cArray[i] = (char)(s2 >> 16 ^ cArray[i]);
                            break;
                        }
                        case 7: {
                            cArray[i] = (char)(s3 ^ cArray[i]);
                            break;
                        }
                        // Unreachable, since i is never negative and i % 8 is then always 0 to 7.
                        default:
                            break;
                    }
                }
                // The unmasked layout is: char 0 picks the lookup kind, char 1 holds the
                // class-name length n, and chars 2 to n+1 hold the class name. Char n+2 holds the
                // method-name length m, the method name follows, and the descriptor takes
                // everything after. For example, with n = 5 the name length sits at index 7 and
                // the name starts at index 8.
                Class<?> clazz = Class.forName(new String(cArray, 2, cArray[1]));
                int nameStart = cArray[1] + 3;
                String methodName = new String(cArray, nameStart, cArray[cArray[1] + 2]);
                int descriptorStart = nameStart + cArray[cArray[1] + 2];
                MethodType methodType = MethodType.fromMethodDescriptorString(
                        new String(cArray, descriptorStart, cArray.length - descriptorStart), ds.class.getClassLoader());
                MethodHandle found;
                // 0xb8 is the invokestatic opcode
                if (cArray[0] == '\u00b8') {
                    found = lookup.findStatic(clazz, methodName, methodType);
                } else {
                    found = lookup.findVirtual(clazz, methodName, methodType);
                }
                // Adapts the found handle to the call site's requested type; an incompatible type
                // throws, is caught above and ends as BootstrapMethodError.
                target = found.asType(type);
            }
            catch (Exception exception) {
                failure = exception;
                continue;
            }
            // A constant call site fixes the target, so each slot resolves its method once and
            // keeps it.
            return new ConstantCallSite(target);
        }
        Exception exception = failure;
        // Every failure ends here as a BootstrapMethodError that carries no cause.
        throw new BootstrapMethodError();
    }

    /**
     * Each helper from here down follows one pattern. It reads its own cell, and on a miss it
     * builds a call site through the slot-1 bootstrap handle and stores it with keep. A
     * LinkageError is stored in place of the site, so a failed link rethrows that same error on
     * every later call instead of retrying.
     */
    private static double first(Object object) {
        Linkage linkage2 = Linkage.cells.get(0);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(0, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectToDouble(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(0, null, linkageError2);
            }
        }
        try {
            // invokeExact needs the call's static type to match the site exactly, which is why the
            // result is cast to double here; any throwable from the target is rethrown unchanged
            // through pass.
            return (double)((CallSite)linkage2.get()).getTarget().invokeExact(object);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the handle to this class's own bootstrap method, found with findStatic under
     * bootstrapType(). Reflective lookup failures are turned into LinkageErrors so they can be
     * cached like any other link error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage2 = Linkage.cells.get(1);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(1, MethodHandles.lookup().findStatic(ds.class, (String)"", ds.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException2) {
                linkage2 = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException2));
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(1, null, linkageError2);
            }
        }
        return (MethodHandle)linkage2.get();
    }

    /**
     * Matches bootstrap's signature exactly: Lookup, String, MethodType and String in, Object out.
     */
    private static MethodType bootstrapType() {
        Class[] clazzArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, (Class[])clazzArray);
    }

    /**
     * Call type (Object)double, shared by slots 0, 9 and 17.
     */
    private static MethodType bootstrapTypeObjectToDouble() {
        Class[] clazzArray = new Class[]{Object.class};
        return MethodType.methodType(Double.TYPE, (Class[])clazzArray);
    }

    /**
     * Slot 2, typed (Object)int; backs size().
     */
    private static int size(Object object) {
        Linkage linkage2 = Linkage.cells.get(2);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(2, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectToInt(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(2, null, linkageError2);
            }
        }
        try {
            return (int)((CallSite)linkage2.get()).getTarget().invokeExact(object);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Call type (Object)int, shared by slots 2 and 3.
     */
    private static MethodType bootstrapTypeObjectToInt() {
        Class[] clazzArray = new Class[]{Object.class};
        return MethodType.methodType(Integer.TYPE, (Class[])clazzArray);
    }

    /**
     * Slot 3, with the same type as slot 2 but a separate site; backs isEmpty().
     */
    private static int count(Object object) {
        Linkage linkage2 = Linkage.cells.get(3);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(3, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectToInt(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(3, null, linkageError2);
            }
        }
        try {
            return (int)((CallSite)linkage2.get()).getTarget().invokeExact(object);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 4, typed (Object, double)boolean; backs the single-key membership test.
     */
    private static boolean containsKey(Object object, double d2) {
        Linkage linkage2 = Linkage.cells.get(4);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(4, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectDoubleToBoolean(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(4, null, linkageError2);
            }
        }
        try {
            return (boolean)((CallSite)linkage2.get()).getTarget().invokeExact(object, d2);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Call type (Object, double)boolean, shared by slots 4, 10, 11 and 12.
     */
    private static MethodType bootstrapTypeObjectDoubleToBoolean() {
        Class[] clazzArray = new Class[]{Object.class, Double.TYPE};
        return MethodType.methodType(Boolean.TYPE, (Class[])clazzArray);
    }

    /**
     * Slot 5, typed (Object)double[]; backs the no-argument array method.
     */
    private static double[] keysArray(Object object) {
        Linkage linkage2 = Linkage.cells.get(5);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(5, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectToDoubles(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(5, null, linkageError2);
            }
        }
        try {
            return (double[])((CallSite)linkage2.get()).getTarget().invokeExact(object);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType bootstrapTypeObjectToDoubles() {
        Class[] clazzArray = new Class[]{Object.class};
        return MethodType.methodType(double[].class, (Class[])clazzArray);
    }

    /**
     * Slot 6, taking the map and the caller's array; the array passes through untouched by this
     * helper.
     */
    private static double[] fillKeys(Object object, double[] dArray) {
        Linkage linkage2 = Linkage.cells.get(6);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(6, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectDoublesToDoubles(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(6, null, linkageError2);
            }
        }
        try {
            return (double[])((CallSite)linkage2.get()).getTarget().invokeExact(object, dArray);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType bootstrapTypeObjectDoublesToDoubles() {
        Class[] clazzArray = new Class[]{Object.class, double[].class};
        return MethodType.methodType(double[].class, (Class[])clazzArray);
    }

    /**
     * Slot 7, typed (Object)short; its value is the baseline that c(double) compares against.
     */
    private static short freeValue(Object object) {
        Linkage linkage2 = Linkage.cells.get(7);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(7, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectToShort(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(7, null, linkageError2);
            }
        }
        try {
            return (short)((CallSite)linkage2.get()).getTarget().invokeExact(object);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType bootstrapTypeObjectToShort() {
        Class[] clazzArray = new Class[]{Object.class};
        return MethodType.methodType(Short.TYPE, (Class[])clazzArray);
    }

    /**
     * Slot 8, typed (Object, double)short; its result against slot 7 decides whether c(double)
     * reports a change.
     */
    private static short putValue(Object object, double d2) {
        Linkage linkage2 = Linkage.cells.get(8);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(8, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectDoubleToShort(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(8, null, linkageError2);
            }
        }
        try {
            return (short)((CallSite)linkage2.get()).getTarget().invokeExact(object, d2);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType bootstrapTypeObjectDoubleToShort() {
        Class[] clazzArray = new Class[]{Object.class, Double.TYPE};
        return MethodType.methodType(Short.TYPE, (Class[])clazzArray);
    }

    /**
     * Slot 9; unboxes elements for the boxed containment check.
     */
    private static double unbox(Object object) {
        Linkage linkage2 = Linkage.cells.get(9);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(9, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectToDouble(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(9, null, linkageError2);
            }
        }
        try {
            return (double)((CallSite)linkage2.get()).getTarget().invokeExact(object);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 10; key check for boxed elements.
     */
    private static boolean hasKeyOne(Object object, double d2) {
        Linkage linkage2 = Linkage.cells.get(10);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(10, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectDoubleToBoolean(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(10, null, linkageError2);
            }
        }
        try {
            return (boolean)((CallSite)linkage2.get()).getTarget().invokeExact(object, d2);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 11; key check for keys read from another primitive collection.
     */
    private static boolean hasKeyIter(Object object, double d2) {
        Linkage linkage2 = Linkage.cells.get(11);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(11, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectDoubleToBoolean(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(11, null, linkageError2);
            }
        }
        try {
            return (boolean)((CallSite)linkage2.get()).getTarget().invokeExact(object, d2);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 12; key check for array elements. Each containment method has its own site even when
     * the types match.
     */
    private static boolean hasKeyArr(Object object, double d2) {
        Linkage linkage2 = Linkage.cells.get(12);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(12, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectDoubleToBoolean(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(12, null, linkageError2);
            }
        }
        try {
            return (boolean)((CallSite)linkage2.get()).getTarget().invokeExact(object, d2);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 13, typed (double)Double; boxes own keys before the collection's contains() sees them.
     */
    private static Double boxDouble(double d2) {
        Linkage linkage2 = Linkage.cells.get(13);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(13, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeDoubleToDouble(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(13, null, linkageError2);
            }
        }
        try {
            return (Double)((CallSite)linkage2.get()).getTarget().invokeExact(d2);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType bootstrapTypeDoubleToDouble() {
        Class[] clazzArray = new Class[]{Double.TYPE};
        return MethodType.methodType(Double.class, (Class[])clazzArray);
    }

    /**
     * Slot 14, typed (double[])void, so its only effect on d(double[]) is through the array it
     * receives.
     */
    private static void sortKeys(double[] dArray) {
        Linkage linkage2 = Linkage.cells.get(14);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(14, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeDoublesToVoid(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(14, null, linkageError2);
            }
        }
        try {
            ((CallSite)linkage2.get()).getTarget().invokeExact(dArray);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType bootstrapTypeDoublesToVoid() {
        Class[] clazzArray = new Class[]{double[].class};
        return MethodType.methodType(Void.TYPE, (Class[])clazzArray);
    }

    /**
     * Slot 15, typed (double[], double)int; d(double[]) treats any negative result as not found.
     */
    private static int binarySearch(double[] dArray, double d2) {
        Linkage linkage2 = Linkage.cells.get(15);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(15, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeDoublesDoubleToInt(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(15, null, linkageError2);
            }
        }
        try {
            return (int)((CallSite)linkage2.get()).getTarget().invokeExact(dArray, d2);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType bootstrapTypeDoublesDoubleToInt() {
        Class[] clazzArray = new Class[]{double[].class, Double.TYPE};
        return MethodType.methodType(Integer.TYPE, (Class[])clazzArray);
    }

    /**
     * Slot 16, typed (Object, int)void; removes by slot index rather than by key.
     */
    private static void removeAt(Object object, int n) {
        Linkage linkage2 = Linkage.cells.get(16);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(16, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectIntToVoid(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(16, null, linkageError2);
            }
        }
        try {
            ((CallSite)linkage2.get()).getTarget().invokeExact(object, n);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType bootstrapTypeObjectIntToVoid() {
        Class[] clazzArray = new Class[]{Object.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, (Class[])clazzArray);
    }

    /**
     * Slot 17; unboxes elements for the boxed removal method.
     */
    private static double unboxKey(Object object) {
        Linkage linkage2 = Linkage.cells.get(17);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(17, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectToDouble(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(17, null, linkageError2);
            }
        }
        try {
            return (double)((CallSite)linkage2.get()).getTarget().invokeExact(object);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 18, typed (Object)void; backs clear().
     */
    private static void clearMap(Object object) {
        Linkage linkage2 = Linkage.cells.get(18);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(18, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectToVoid(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(18, null, linkageError2);
            }
        }
        try {
            ((CallSite)linkage2.get()).getTarget().invokeExact(object);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType bootstrapTypeObjectToVoid() {
        Class[] clazzArray = new Class[]{Object.class};
        return MethodType.methodType(Void.TYPE, (Class[])clazzArray);
    }

    /**
     * Slot 19, typed (Object, Object)boolean, taking the map and the procedure.
     */
    private static boolean forEachProcedure(Object object, Object object2) {
        Linkage linkage2 = Linkage.cells.get(19);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(19, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectObjectToBoolean(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(19, null, linkageError2);
            }
        }
        try {
            return (boolean)((CallSite)linkage2.get()).getTarget().invokeExact(object, object2);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType bootstrapTypeObjectObjectToBoolean() {
        Class[] clazzArray = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Boolean.TYPE, (Class[])clazzArray);
    }

    /**
     * Slot 20, typed (double)int; gives each key's share of hashCode().
     */
    private static int hashOf(double d2) {
        Linkage linkage2 = Linkage.cells.get(20);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(20, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeDoubleToInt(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(20, null, linkageError2);
            }
        }
        try {
            return (int)((CallSite)linkage2.get()).getTarget().invokeExact(d2);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType bootstrapTypeDoubleToInt() {
        Class[] clazzArray = new Class[]{Double.TYPE};
        return MethodType.methodType(Integer.TYPE, (Class[])clazzArray);
    }

    /**
     * Slot 21, with the same type as slot 19 but its own site; used only by toString.
     */
    private static boolean forEach(Object object, Object object2) {
        Linkage linkage2 = Linkage.cells.get(21);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(21, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectObjectToBoolean(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(21, null, linkageError2);
            }
        }
        try {
            return (boolean)((CallSite)linkage2.get()).getTarget().invokeExact(object, object2);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 22, typed (Object, Object)StringBuilder; its returned builder is ignored by toString.
     */
    private static StringBuilder append(Object object, Object object2) {
        Linkage linkage2 = Linkage.cells.get(22);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(22, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectObjectToStringBuilder(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(22, null, linkageError2);
            }
        }
        try {
            return (StringBuilder)((CallSite)linkage2.get()).getTarget().invokeExact(object, object2);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType bootstrapTypeObjectObjectToStringBuilder() {
        Class[] clazzArray = new Class[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, (Class[])clazzArray);
    }

    /**
     * Slot 23, typed (Object)String; produces toString's final text from the buffer.
     */
    private static String toText(Object object) {
        Linkage linkage2 = Linkage.cells.get(23);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(23, Linkage.site(ds.bootstrapHandle(), MethodHandles.lookup(), (String)"", ds.bootstrapTypeObjectToString(), (String)""), null);
            }
            catch (LinkageError linkageError2) {
                linkage2 = Linkage.keep(23, null, linkageError2);
            }
        }
        try {
            return (String)((CallSite)linkage2.get()).getTarget().invokeExact(object);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType bootstrapTypeObjectToString() {
        Class[] clazzArray = new Class[]{Object.class};
        return MethodType.methodType(String.class, (Class[])clazzArray);
    }

    /**
     * Holds one linked value or one link error per slot; get() either returns the value or throws
     * the stored error.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty cell, and the re-read returns
         * whichever entry won. Threads racing on a first call therefore all use the same site or
         * error, and later stores are dropped.
         */
        static Linkage keep(int n, Object value, LinkageError linkageError) {
            cells.compareAndSet(n, null, new Linkage(value, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap handle on the given arguments and accepts the result only if it is a
         * CallSite whose target type equals objectArray[2], the requested MethodType. Errors pass
         * through as is; other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object r = methodHandle.invokeWithArguments(objectArray);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)r).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable r) {
                throw new BootstrapMethodError(r);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first, then passes its
         * result through identity for the class in objectArray[2]. The identity call checks that
         * the result fits that class.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)((Class)objectArray[2])).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable r) {
                throw new BootstrapMethodError(r);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError is the
         * default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match
         * the exception type. The cause points at the original cause when there is one, else at
         * the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException r) {
            if (r.getCause() instanceof LinkageError) {
                return (LinkageError)r.getCause();
            }
            LinkageError linkageError2 = new IncompatibleClassChangeError(r.getMessage());
            if (r instanceof IllegalAccessException) {
                linkageError2 = new IllegalAccessError(r.getMessage());
            }
            if (r instanceof NoSuchMethodException) {
                linkageError2 = new NoSuchMethodError(r.getMessage());
            }
            if (r instanceof NoSuchFieldException) {
                linkageError2 = new NoSuchFieldError(r.getMessage());
            }
            linkageError2.initCause(r.getCause() == null ? r : r.getCause());
            return linkageError2;
        }

        /**
         * The unchecked cast lets any throwable, checked ones included, escape without a throws
         * clause. It never returns, and its RuntimeException return type only lets callers write
         * throw before it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        static {
            // Twenty-four cells cover slots 0 to 23, one per helper plus slot 1 for the bootstrap
            // handle.
            cells = new AtomicReferenceArray<>(24);
        }
    }

}

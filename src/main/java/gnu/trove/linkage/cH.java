/*
 * Presents the keys of a backing cC map as a double set. Every add method throws
 * UnsupportedOperationException, while queries and removals go to the map. Public set methods
 * delegate to short-named counterparts, which reach the map either through site$N helpers or by
 * scanning its _set and _states arrays directly, counting a slot as live only when its state is 1.
 * Each site$N helper links its call on first use through Linkage$ and the FV bootstrap, caches the
 * call site or the linking error in one shared cell, and invokes it exactly with the type its
 * type$N helper builds.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.cI;
import gnu.trove.f.b.cF;
import gnu.trove.f.b.cC;
import gnu.trove.e_2;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds no state of its own: every query reads field b, so changes made to the map show up here
 * and removals made here change the map.
 */
public class cH implements gnu.trove.i.c_2, gnu.trove.set.TDoubleSet
{
    /**
     * Backing map, never reassigned; d(double[]), equals and hashCode read its _set and _states
     * arrays directly instead of going through a call site.
     */
    final cC b;

    public cH(cC map)
    {
        this.b = map;
    }

    @Override
    public gnu.trove.d.y b()
    {
        // Passes the backing map as both cF arguments, since inside this class the bare name b in
        // an expression denotes the field, not this method.
        return new cF(this.b, b);
    }

    @Override
    public double a()
    {
        // Result comes from the call site in cell 0, invoked with the map; getNoEntryValue returns
        // the same value.
        return site$0(this.b);
    }

    @Override
    public int size()
    {
        // Count comes from the call site in cell 2, invoked with the map.
        return site$1(this.b);
    }

    @Override
    public boolean isEmpty()
    {
        // Empty exactly when the call site in cell 3 returns 0 for the map; it is linked
        // separately from the cell 2 that size uses.
        return 0 == site$2(b);
    }

    @Override
    public boolean a(double element)
    {
        // Membership comes from cell 4; contains(double) delegates here.
        return site$3(b, element);
    }

    @Override
    public double[] c()
    {
        return (double[]) site$4(b);
    }

    @Override
    public double[] a(double dest[])
    {
        // The caller's dest array is passed unchanged to cell 6, and whatever array that call
        // returns is the result.
        return (double[]) site$5(b, dest);
    }

    @Override
    public boolean b(double element)
    {
        // Adding is refused on every path: add, and addAll of a Collection, a TDoubleCollection or
        // an array, all end in this or an equivalent throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(double element)
    {
        // Reports a removal when the float from cell 8, called with the map and the key, differs
        // from the float cell 7 returns for the map alone. For example, if cell 7 yields 0.0f and
        // cell 8 yields 3.5f the result is true, and equal values give false. Java evaluates the
        // left operand first, so cell 7 runs before cell 8.
        return site$6(b) != site$7(b, element);
    }

    @Override
    public boolean a(Collection<?> collection)
    {
        // An empty collection yields true; the loop stops at the first element that is not a
        // Double or that the cell 10 lookup rejects.
        for(Object object : collection)
        {
            // A null element, or any other non-Double, ends the check with false instead of being
            // skipped.
            if(object instanceof Double)
            {
                // Unboxed through cell 9 before the lookup, so the map is always asked about a
                // primitive double.
                double double_value = site$8((Double) object);

                if(!site$9(b, double_value))
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean a(e_2 collection)
    {
        // Walks the other collection with its own iterator. The first value that cell 11 rejects
        // ends the walk with false, and an exhausted iterator gives true.
        gnu.trove.d.y iterator = collection.b();

        while(iterator.hasNext())
        {
            if(!site$10(b, iterator.a()))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean b(double array[])
    {
        // Checks the elements in array order through cell 12. An empty array gives true, and a
        // null array throws NullPointerException from the enhanced for.
        for(double element : array)
        {
            if(!site$11(b, element))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean b(Collection<? extends Double> collection)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(e_2 collection)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(double[] array)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection)
    {
        // Each key is boxed through cell 13 so that the Collection's contains, which works on
        // objects, can be asked about it. Keys it does not find are removed through the iterator's
        // remove, and modified becomes true.
        boolean modified = false;
        gnu.trove.d.y iter = b();

        while(iter.hasNext())
        {
            if(!collection.contains(site$12(iter.a())))
            {
                iter.remove();
                modified = true;
            }
        }

        return modified;
    }

    @Override
    public boolean c(e_2 collection)
    {
        // Retaining against itself cannot drop anything, so it returns false without walking.
        if(this == collection)
        {
            return false;
        }

        boolean modified = false;
        gnu.trove.d.y iter = b();

        while(iter.hasNext())
        {
            // Membership is asked through the other collection's a(double); a key it rejects is
            // removed through this set's iterator.
            if(!collection.a(iter.a()))
            {
                iter.remove();
                modified = true;
            }
        }

        return modified;
    }

    @Override
    public boolean d(double[] array)
    {
        boolean modified = false;
        // Cell 14 runs once on the caller's array, before the scan; every live key is then tested
        // against that same array through cell 15.
        site$13(array);

        // Reads the map's slot arrays directly: keys[i] counts only where states[i] is 1, the same
        // test that equals and hashCode use.
        double[] keys = this.b._set;
        byte[] states = this.b._states;

        // Walks slot indices from keys.length - 1 down to 0 over the arrays read above; for
        // example, with 8 slots i takes the values 7 through 0.
        for(int i = keys.length; i-- > 0; )
        {
            // Only live slots whose key gives a negative result from cell 15 are removed, by slot
            // index, through cell 16.
            if(states[i] == 1 && site$14(array, keys[i]) < 0)
            {
                site$15(this.b, i);
                modified = true;
            }
        }

        return modified;
    }

    @Override
    public boolean d(Collection<?> collection)
    {
        boolean modified = false;

        // Non-Double elements, null included, are skipped rather than failing. Each Double is
        // unboxed through cell 17 and removed with c(double), so modified is true if any single
        // removal reported a change.
        for(Object element : collection)
        {
            if(element instanceof Double)
            {
                double c = site$16((Double) element);

                if(c(c))
                {
                    modified = true;
                }
            }
        }

        return modified;
    }

    @Override
    public boolean d(e_2 collection)
    {
        // Removing a set from itself empties it and returns true, even when it was already empty,
        // without walking the collection that is being emptied.
        if(this == collection)
        {
            clear();
            return true;
        }

        boolean changed = false;

        // Otherwise each value from the other collection's iterator is passed to c(double), and
        // the result records whether any call reported a removal.
        gnu.trove.d.y iter = collection.b();

        while(iter.hasNext())
        {
            if(c(iter.a()))
            {
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean e(double[] array)
    {
        boolean changed = false;

        // Walks the array from its last element to its first. Each value, repeats included, is
        // passed to c(double), and the result is true if any call reported a removal.
        for(int i = array.length; i-- > 0; )
        {
            if(c(array[i]))
            {
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public void clear()
    {
        // Emptying is left to the call site in cell 18, invoked with the map.
        site$17(b);
    }

    @Override
    public boolean a(gnu.trove.g.z procedure)
    {
        // Hands the procedure to cell 19 together with the map; forEach uses the same cell, and
        // the result is whatever that call returns.
        return site$18(b, procedure);
    }

    @Override
    public boolean equals(Object other)
    {
        // Any object implementing c_2 can compare equal, whatever class backs it; sizes are
        // compared first, so a set of a different size fails without any scan.
        if(!(other instanceof gnu.trove.i.c_2))
        {
            return false;
        }
        gnu.trove.i.c_2 that = (gnu.trove.i.c_2) other;
        if(that.size() != this.size())
        {
            return false;
        }

        // With the sizes equal, each live key here must be found by that.a; the first missing key
        // gives false.
        for(int i = b._states.length; i-- > 0; )
        {
            if(b._states[i] == 1)
            {
                if(!that.a(b._set[i]))
                {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Sums cell 20's int for each live key. Addition does not depend on order, so the slot
        // layout does not change the result, and the sum wraps silently on int overflow.
        int hashcode = 0;

        for(int i = b._states.length; i-- > 0; )
        {
            if(b._states[i] == 1)
            {
                hashcode += site$19(b._set[i]);
            }
        }

        return hashcode;
    }

    @Override
    public gnu.trove.iterator.TDoubleIterator iterator()
    {
        // Builds the same cF over the map that b() builds.
        return new cF(this.b, b);
    }

    @Override
    public double getNoEntryValue()
    {
        return a();
    }

    @Override
    public boolean contains(double element)
    {
        return a(element);
    }

    @Override
    public double[] toArray()
    {
        return c();
    }

    @Override
    public double[] toArray(double dest[])
    {
        return a(dest);
    }

    @Override
    public boolean add(double element)
    {
        return b(element);
    }

    @Override
    public boolean remove(double element)
    {
        return c(element);
    }

    @Override
    public boolean containsAll(Collection<?> collection)
    {
        return a(collection);
    }

    @Override
    public boolean containsAll(gnu.trove.TDoubleCollection collection)
    {
        // Copies the other collection to an array first and checks that array through b(double[]),
        // rather than iterating the collection as a(e_2) does.
        return b(collection.toArray());
    }

    @Override
    public boolean containsAll(double array[])
    {
        return b(array);
    }

    @Override
    public boolean addAll(Collection<? extends Double> collection)
    {
        // Delegates to b(Collection), which throws, so this call always fails.
        return b(collection);
    }

    @Override
    public boolean addAll(gnu.trove.TDoubleCollection collection)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(double[] array)
    {
        // Delegates to c(double[]), which throws UnsupportedOperationException.
        return c(array);
    }

    @Override
    public boolean retainAll(Collection<?> collection)
    {
        return c(collection);
    }

    @Override
    public boolean retainAll(gnu.trove.TDoubleCollection collection)
    {
        // Retains against the array toArray returned, so cell 14 runs on that array and not on the
        // caller's collection.
        return d(collection.toArray());
    }

    @Override
    public boolean retainAll(double[] array)
    {
        return d(array);
    }

    @Override
    public boolean removeAll(Collection<?> collection)
    {
        return d(collection);
    }

    @Override
    public boolean removeAll(gnu.trove.TDoubleCollection collection)
    {
        // Same self-removal rule as d(e_2): the set is cleared and true is returned.
        if(this == collection)
        {
            clear();
            return true;
        }
        return e(collection.toArray());
    }

    @Override
    public boolean removeAll(double[] array)
    {
        return e(array);
    }

    @Override
    public boolean forEach(gnu.trove.procedure.TDoubleProcedure procedure)
    {
        // Uses the same call site as a(procedure), cell 19.
        return site$18(b, procedure);
    }

    @Override
    public String toString()
    {
        // The builder starts from a text that bX$dz.y produces. cI is given this set and the
        // builder and is driven over the map by cell 21; cell 22 then appends a second text, and
        // cell 23 turns the builder into the result.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));

        site$20(b, new cI(this, buf));
        site$21(buf, bX$dz.y(""));

        return site$22(buf);
    }

    // Bootstrap for the call sites below: the invoked name gives the key, the token is
    // decoded into the owner class, the method name and the method descriptor.
    private static java.lang.Object FV(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String invokedName, java.lang.invoke.MethodType invokedType, java.lang.String s)
    {
        // The loop runs at most once: initialized is set to true at the top of the try, so a
        // caught exception ends the loop and the method throws a BootstrapMethodError with no
        // cause.
        boolean initialized = false;
        java.lang.invoke.MethodHandle methodHandle = null;
        java.lang.Class<?> clazz;
        java.lang.Exception ex = null;
        int[] key = new int[4];
        int keyIndex = 0;
        int a = 0, b = 0, c = 0, d = 0;
        while(!initialized)
        {
            try
            {
                initialized = true;


                // Packs the first eight chars of the invoked name into four ints, with the
                // odd-indexed char in the high 16 bits; for example, key[0] is (char1 << 16) |
                // char0. A name shorter than eight chars throws here and ends in the
                // BootstrapMethodError.
                key[0] = invokedName.toCharArray()[1] << 16 | invokedName.toCharArray()[0];
                key[1] = invokedName.toCharArray()[3] << 16 | invokedName.toCharArray()[2];
                key[2] = invokedName.toCharArray()[5] << 16 | invokedName.toCharArray()[4];
                key[3] = invokedName.toCharArray()[7] << 16 | invokedName.toCharArray()[6];

                int charIndex = 0;

                char[] token = s.toCharArray();

                for(charIndex = 0; charIndex < token.length; charIndex++)
                {
                    // Before each block of eight chars (index 0, 8, 16 and so on), the words a, b,
                    // c and d are stirred through 48 rounds, with the key word chosen in turn by
                    // cycle % 4. The words carry over from block to block and are never reset, so
                    // each block depends on every earlier one.
                    if(charIndex % 8 == 0)
                    {
                        for(int cycle = 0; cycle <= 47; cycle++)
                        {
                            keyIndex = cycle % 4;
                            b += (a + (a << 6 ^ a >> 8)) + (key[keyIndex] + (cycle));
                            a += (b + (b << 6 ^ b >> 8)) + (key[keyIndex] + (cycle));
                            d += (c + (c << 6 ^ c >> 8)) + (key[keyIndex] + (cycle));
                            c += (d + (d << 6 ^ d >> 8)) + (key[keyIndex] + (cycle));
                        }
                    }
                    // Each char is XORed with one word: positions 0 and 4 use a >> 16, 1 and 5 use
                    // b, 2 and 6 use c >> 16, and 3 and 7 use d. The cast to char keeps only the
                    // low 16 bits, and the default branch is never taken because charIndex % 8 is
                    // never negative here.
                    switch(charIndex % 8)
                    {
                        case 0:
                            token[charIndex] = (char) (a >> 16 ^ token[charIndex]);
                            break;

                        case 1:
                            token[charIndex] = (char) (b ^ token[charIndex]);
                            break;

                        case 2:
                            token[charIndex] = (char) (c >> 16 ^ token[charIndex]);
                            break;

                        case 3:
                            token[charIndex] = (char) (d ^ token[charIndex]);
                            break;

                        case 4:
                            token[charIndex] = (char) (a >> 16 ^ token[charIndex]);
                            break;

                        case 5:
                            token[charIndex] = (char) (b ^ token[charIndex]);
                            break;

                        case 6:
                            token[charIndex] = (char) (c >> 16 ^ token[charIndex]);
                            break;

                        case 7:
                            token[charIndex] = (char) (d ^ token[charIndex]);
                            break;

                        default:
                            break;
                    }
                }

                // Layout of the decoded chars: token[0] picks the lookup kind, token[1] is the
                // class-name length n with the name at 2..n+1, and token[n+2] is the method-name
                // length m with the name starting at n+3; the descriptor fills the rest. For
                // example, with n = 3, m = 2 and 12 chars, the class is chars 2–4, the name is
                // chars 6–7 and the descriptor is chars 8–11.
                clazz = java.lang.Class.forName(new java.lang.String(token, 2, (int) token[1]));

                // The value 184 selects findStatic; any other value selects findVirtual, whose
                // handle takes the receiver as an extra first parameter.
                switch(token[0])
                {
                    case (char) 184:
                        // The descriptor is resolved with cH's class loader, while the owner class
                        // came from Class.forName with its default loader.
                        methodHandle = lookup.findStatic(clazz, new java.lang.String(token, ((int) token[1]) + 3, (int) token[((int) token[1]) + 2]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(token, ((int) token[1]) + ((int) token[((int)
                                token[1]) + 2]) + 3, token.length - (((int) token[1]) + ((int) token[((int) token[1]) + 2]) + 3)), cH.class.getClassLoader()));
                        break;

                    default:
                        methodHandle = lookup.findVirtual(clazz, new java.lang.String(token, ((int) token[1]) + 3, (int) token[((int) token[1]) + 2]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(token, ((int) token[1]) + ((int) token[((int)
                                token[1]) + 2]) + 3, token.length - (((int) token[1]) + ((int) token[((int) token[1]) + 2]) + 3)), cH.class.getClassLoader()));
                        break;

                }

                // asType adapts the found handle to the type the call site was requested with; an
                // incompatible pair throws and ends in the BootstrapMethodError. The site is
                // constant, so its target never changes after linking.
                methodHandle = methodHandle.asType(invokedType);

                return new java.lang.invoke.ConstantCallSite(methodHandle);
            } catch(java.lang.Exception ex0)
            {
                ex = ex0;
            }
        }
        throw new java.lang.BootstrapMethodError();
    }

    private static double site$0(Object map)
    {
        // Cell 0 is read without locking. When it is empty the call site is linked and stored
        // through keep, which keeps whichever entry reached the cell first, so concurrent first
        // callers all end up invoking the same site.
        Linkage$ linked = Linkage$.cells.get(0);
        if(linked == null)
        {
            try
            {
                // The bootstrap receives, in FV's parameter order, a lookup made in this class, an
                // invoked name, the type from type$1 and a token; Linkage$.site checks that the
                // resulting target has exactly the type$1 type.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                // A linking failure is cached as well, so every later call rethrows the same error
                // instead of linking again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try
        {
            // invokeExact needs the static types to match type$1 exactly, an Object argument and a
            // double result, which the cast supplies; any other cast would throw
            // WrongMethodTypeException.
            return (double) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map);
        }
        catch(Throwable error)
        {
            // Anything the target throws, checked exceptions included, leaves unchanged through
            // pass rather than wrapped.
            throw Linkage$.pass(error);
        }
    }

    private static java.lang.invoke.MethodHandle handle$0()
    {
        // Cell 1 holds the bootstrap handle itself, shared by every site$N helper. It is looked up
        // as a static method of cH with type$0's shape, which matches FV's four parameters and its
        // Object result.
        Linkage$ linked = Linkage$.cells.get(1);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(cH.class, "", type$0()), null);
            }
            catch(java.lang.ReflectiveOperationException error)
            {
                // Reflective failures are turned into the matching LinkageError before caching, so
                // that get() can rethrow them unchecked.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType type$0()
    {
        // Describes (Lookup, String, MethodType, String) returning Object, the shape handle$0
        // looks up.
        Class<?>[] parameterTypes = new Class<?>[4];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        parameterTypes[3] = String.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Shape used by cells 0, 9 and 17: one Object argument and a double result.
     */
    private static java.lang.invoke.MethodType type$1()
    {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = Object.class;
        return MethodType.methodType(double.class, parameterTypes);
    }

    private static java.lang.invoke.MethodType type$2()
    {
        // Shape used by cells 2 and 3: one Object argument and an int result.
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = Object.class;
        return MethodType.methodType(int.class, parameterTypes);
    }

    private static int site$1(Object map)
    {
        Linkage$ linked = Linkage$.cells.get(2);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try
        {
            return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static int site$2(Object map)
    {
        Linkage$ linked = Linkage$.cells.get(3);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try
        {
            return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static boolean site$3(Object map, double val)
    {
        Linkage$ linked = Linkage$.cells.get(4);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try
        {
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map, val);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static java.lang.invoke.MethodType type$3()
    {
        // Shared by cells 4, 10, 11 and 12: an Object map plus a double, with a boolean result.
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = double.class;
        return MethodType.methodType(boolean.class, parameterTypes);
    }

    private static double[] site$4(Object map)
    {
        Linkage$ linked = Linkage$.cells.get(5);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try
        {
            return (double[]) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static java.lang.invoke.MethodType type$4()
    {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = Object.class;
        return MethodType.methodType(double[].class, parameterTypes);
    }

    private static double[] site$5(Object map, double[] dest)
    {
        Linkage$ linked = Linkage$.cells.get(6);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try
        {
            return (double[]) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map, dest);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static java.lang.invoke.MethodType type$5()
    {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = double[].class;
        return MethodType.methodType(double[].class, parameterTypes);
    }

    private static float site$6(Object map)
    {
        Linkage$ linked = Linkage$.cells.get(7);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try
        {
            return (float) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static java.lang.invoke.MethodType type$6()
    {
        // The float results of cells 7 and 8 are only compared with each other, in c(double).
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = Object.class;
        return MethodType.methodType(float.class, parameterTypes);
    }

    private static float site$7(Object map, double key)
    {
        Linkage$ linked = Linkage$.cells.get(8);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try
        {
            return (float) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map, key);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static java.lang.invoke.MethodType type$7()
    {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = double.class;
        return MethodType.methodType(float.class, parameterTypes);
    }

    private static double site$8(Object value)
    {
        Linkage$ linked = Linkage$.cells.get(9);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try
        {
            // The Double arrives typed as Object, which matches type$1's parameter, so invokeExact
            // accepts it; site$16 does the same through cell 17.
            return (double) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static boolean site$9(Object map, double element)
    {
        Linkage$ linked = Linkage$.cells.get(10);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try
        {
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map, element);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static boolean site$10(Object map, double key)
    {
        Linkage$ linked = Linkage$.cells.get(11);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try
        {
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map, key);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static boolean site$11(Object map, double element)
    {
        Linkage$ linked = Linkage$.cells.get(12);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try
        {
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map, element);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static Double site$12(double value)
    {
        Linkage$ linked = Linkage$.cells.get(13);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try
        {
            // The cast to Double matches type$8 (double to Double) exactly, as invokeExact
            // requires.
            return (java.lang.Double) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static java.lang.invoke.MethodType type$8()
    {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = double.class;
        return MethodType.methodType(Double.class, parameterTypes);
    }

    private static void site$13(double[] array)
    {
        Linkage$ linked = Linkage$.cells.get(14);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try
        {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(array);
            // A void target is invoked as a bare statement, since with a void type the result of
            // invokeExact must not be used.
            return;
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static java.lang.invoke.MethodType type$9()
    {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = double[].class;
        return MethodType.methodType(void.class, parameterTypes);
    }

    private static int site$14(double[] array, double value)
    {
        Linkage$ linked = Linkage$.cells.get(15);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try
        {
            return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(array, value);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static java.lang.invoke.MethodType type$10()
    {
        // Array first, then the double value, with an int result, matching the argument order
        // d(double[]) uses for cell 15.
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = double[].class;
        parameterTypes[1] = double.class;
        return MethodType.methodType(int.class, parameterTypes);
    }

    private static void site$15(Object map, int i)
    {
        Linkage$ linked = Linkage$.cells.get(16);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try
        {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map, i);
            // Like site$13, a void target that the caller runs only for its effect on the map.
            return;
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static java.lang.invoke.MethodType type$11()
    {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = int.class;
        return MethodType.methodType(void.class, parameterTypes);
    }

    private static double site$16(Object value)
    {
        Linkage$ linked = Linkage$.cells.get(17);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try
        {
            return (double) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static void site$17(Object map)
    {
        Linkage$ linked = Linkage$.cells.get(18);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try
        {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map);
            return;
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static java.lang.invoke.MethodType type$12()
    {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = Object.class;
        return MethodType.methodType(void.class, parameterTypes);
    }

    private static boolean site$18(Object map, Object procedure)
    {
        Linkage$ linked = Linkage$.cells.get(19);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try
        {
            // The procedure is typed Object here, so both the z procedure from a(...) and the
            // TDoubleProcedure from forEach fit type$13's (Object, Object) boolean.
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map, procedure);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static java.lang.invoke.MethodType type$13()
    {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = Object.class;
        // Shared by cells 19 and 21, the two procedure-driven sites.
        return MethodType.methodType(boolean.class, parameterTypes);
    }

    private static int site$19(double value)
    {
        Linkage$ linked = Linkage$.cells.get(20);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$14(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try
        {
            return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static java.lang.invoke.MethodType type$14()
    {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = double.class;
        return MethodType.methodType(int.class, parameterTypes);
    }

    private static boolean site$20(Object map, Object procedure)
    {
        Linkage$ linked = Linkage$.cells.get(21);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(21, null, error);
            }
        }
        try
        {
            // toString ignores this boolean result.
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(map, procedure);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static StringBuilder site$21(Object builder, Object text)
    {
        Linkage$ linked = Linkage$.cells.get(22);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$15(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(22, null, error);
            }
        }
        try
        {
            // Returns the builder that the target produced; toString ignores it and keeps using
            // buf.
            return (StringBuilder) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(builder, text);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static java.lang.invoke.MethodType type$15()
    {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = Object.class;
        return MethodType.methodType(StringBuilder.class, parameterTypes);
    }

    private static String site$22(Object builder)
    {
        Linkage$ linked = Linkage$.cells.get(23);
        if(linked == null)
        {
            try
            {
                linked = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$16(),
                        ""), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage$.keep(23, null, error);
            }
        }
        try
        {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(builder);
        }
        catch(Throwable error)
        {
            throw Linkage$.pass(error);
        }
    }

    private static java.lang.invoke.MethodType type$16()
    {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = Object.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    // Caches each linked call site, or the error its linking raised, once per cell.
    private static final class Linkage$
    {
        /**
         * Indices 0–23 are all in use: cell 1 holds the bootstrap handle and each other cell holds
         * one site$N call site. An unset cell reads as null.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(24);

        /**
         * The linked object; the site helpers store a null value only together with an error.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error)
        {
            // compareAndSet only fills an empty cell, so the first stored entry wins and any later
            // keep discards its own. Re-reading the cell hands that winner to every caller.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            // A cached error is rethrown as the same object on every call, so its stack trace is
            // the one from the first failure.
            if(error != null)
            {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrapHandle, Object... args)
        {
            try
            {
                // args are the lookup, the invoked name, the MethodType and the token, in
                // bootstrap order; args[2] is the type the result's target must equal.
                Object result = bootstrapHandle.invokeWithArguments(args);
                if(!(result instanceof java.lang.invoke.CallSite))
                {
                    throw new ClassCastException();
                }
                // Compares the target's type with the requested type exactly, not by
                // convertibility, so the later invokeExact cannot fail on the type.
                if(!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch(Error error)
            {
                // Errors, LinkageError ones included, pass through unchanged so the site helpers
                // can cache them; any other throwable becomes a BootstrapMethodError with it as
                // the cause.
                throw error;
            }
            catch(Throwable error)
            {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrapHandle, Object... args)
        {
            try
            {
                if(bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
            }
            catch(Error error)
            {
                throw error;
            }
            catch(Throwable error)
            {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException error)
        {
            // A LinkageError cause is returned as is. Otherwise the exception kind picks the
            // error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching
            // exception, and IncompatibleClassChangeError for anything else, each keeping the
            // message.
            if(error.getCause() instanceof LinkageError)
            {
                return (LinkageError) error.getCause();
            }
            LinkageError typed = new IncompatibleClassChangeError(error.getMessage());
            if(error instanceof IllegalAccessException)
            {
                typed = new IllegalAccessError(error.getMessage());
            }
            if(error instanceof NoSuchMethodException)
            {
                typed = new NoSuchMethodError(error.getMessage());
            }
            if(error instanceof NoSuchFieldException)
            {
                typed = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself.
            typed.initCause(error.getCause() == null ? error : error.getCause());
            return typed;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T
        {
            // The cast to T is unchecked and erased, so the throwable leaves as is, even a checked
            // one, without a throws clause at the call site. The RuntimeException return type lets
            // callers write throw pass(error); the method itself never returns.
            throw (T) error;
        }
    }
}

/*
 * Presents the int keys of a parent table of type go as a set-like view through interface e,
 * reading and changing the parent itself instead of holding data of its own. Queries, removals,
 * iteration and formatting pass the parent to private static helpers. On first use, each helper
 * links a call site through the bootstrap method, caches it in a CallSiteLinker cell under a fixed
 * index, and then calls its target with invokeExact. The retain overloads of c walk the keys and
 * drop those missing from the argument; d(Collection), d(g_2) and e(int[]) call c(int) per
 * element; b(int), b(Collection), b(g_2) and c(int[]) always throw UnsupportedOperationException.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.gu;
import gnu.trove.g_2;
import gnu.trove.d.Q;
import gnu.trove.g.R;
import gnu.trove.i.e;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The only instance field is b, so every read sees the parent's current contents and every removal
 * changes the parent at once.
 */
public class gt implements e
{
    /**
     * Parent table whose keys are exposed. It is set once in the constructor and is the table
     * argument of every helper call, and d(int[]) also reads its arrays b and q_2 directly.
     */
    final go b;
    protected gt(go parent)
    {
        // Keeps the reference, so the view and the parent share one state from here on.
        b = parent;
    }
    @Override public Q b()
    {
        // A new iterator is built over the parent on each call. c(Collection) and c(g_2) rely on
        // its remove to delete the current entry while walking.
        return new gr(b, b);
    }
    @Override public int a()
    {
        return keyCountOf(b);
    }
    @Override public int size()
    {
        return sizeOf(b);
    }
    @Override public boolean isEmpty()
    {
        // Goes through its own call site, index 3, not through size(), so emptiness and size are
        // linked and resolved separately.
        return 0 == entryCountOf(b);
    }
    @Override public boolean a(int k)
    {
        return containsKey(b, k);
    }
    @Override public int[] c()
    {
        return keysArrayOf(b);
    }
    @Override public int[] a(int[] dest)
    {
        return copyKeysInto(b, dest);
    }
    @Override public boolean b(int k)
    {
        // Always throws, whatever the key, and leaves the parent unchanged.
        throw new UnsupportedOperationException();
    }
    @Override public boolean c(int k)
    {
        // True when the two short results differ. d(Collection), d(g_2) and e(int[]) count each
        // true result as a change, so the return value decides what those methods report.
        return slotCountOf(b) != slotAt(b, k);
    }
    @Override public boolean a(Collection<?> collection)
    {
        // The if has an empty body and the else returns: an element that is not an Integer,
        // including null, gives false at once. An empty collection skips the loop and gives true.
        for (Object obj : collection)
            if (obj instanceof Integer && containsElement(b, keyOf((Integer) obj)));
            else return false;
        // Reached only when every element passed both tests.
        return true;
    }
    @Override public boolean a(g_2 collection)
    {
        Q iter = collection.b();
        // Stops at the first value not found. An empty argument never enters the loop and yields
        // true.
        while (iter.hasNext()) if (!containsFrom(b, iter.a()))
                return false;
        return true;
    }
    @Override public boolean b(int[] array)
    {
        // The for-each over a null array throws NullPointerException; an empty array gives true.
        for (int k : array) if (!containsItem(b, k))
                return false;
        return true;
    }
    @Override public boolean b(Collection<? extends Integer> c)
    {
        throw new UnsupportedOperationException();
    }
    @Override public boolean b(g_2 collection)
    {
        throw new UnsupportedOperationException();
    }
    @Override public boolean c(int[] array)
    {
        throw new UnsupportedOperationException();
    }
    @Override public boolean c(Collection<?> collection)
    {
        boolean changed = false;
        Q iter = b();
        // Each key is boxed with boxKey before the lookup, because Collection.contains takes an
        // Object. A key the argument lacks is removed through the iterator, so the walk continues
        // past the removal.
        while (iter.hasNext()) if (!collection.contains(boxKey(iter.a())))
            {
                iter.remove();
                changed = true;
            }
        // True if at least one key was removed. For example, keys {1,2,3} retained against [2]
        // remove 1 and 3 and give true.
        return changed;
    }
    @Override public boolean c(g_2 collection)
    {
        // Retaining a view against itself can remove nothing, so false is returned without walking
        // it.
        if (this == collection) return false;
        boolean changed = false;
        Q iter = b();
        while (iter.hasNext()) if (!collection.a(iter.a()))
            {
                iter.remove();
                changed = true;
            }
        return changed;
    }
    @Override public boolean d(int[] array)
    {
        boolean changed = false;
        // The caller's array is sorted in place, a visible side effect on the argument. The
        // binarySearch below relies on this order.
        sortKeys(array);
        // The parent's key and state arrays are read directly. A slot counts only when its state
        // byte is 1.
        int[] keys = b.b;
        byte[] states = b.q_2;
        int size = keys.length;
        // Walks slot indices from the last down to 0, calling removeAt on the parent with the slot
        // index itself.
        while (size-- > 0)
            if (states[size] == 1 && binarySearch(array, keys[size]) < 0)
            {
                removeAt(b, size);
                changed = true;
            }
        return changed;
    }
    @Override public boolean d(Collection<?> c)
    {
        boolean changed = false;
        for (Object obj : c)
            if (obj instanceof Integer && c(intKeyOf((Integer) obj)))
                changed = true;
        return changed;
    }
    @Override public boolean d(g_2 collection)
    {
        // With itself as argument, everything would be removed, so clear() is used and true is
        // returned even if the view was already empty.
        if (this == collection)
        {
            clear();
            return true;
        }
        boolean changed = false;
        Q iter = collection.b();
        // Walks the argument's iterator, not this view's, so removals here never disturb the
        // loop's own iterator.
        while (iter.hasNext()) if (c(iter.a()))
                changed = true;
        return changed;
    }
    @Override public boolean e(int[] array)
    {
        boolean changed = false;
        int i = array.length;
        // Walks the array from its end to index 0. An empty array gives false.
        while (i-- > 0) if (c(array[i]))
                changed = true;
        return changed;
    }
    @Override public void clear()
    {
        clearTable(b);
    }
    @Override public boolean a(R procedure)
    {
        // Passes the callback and the parent to forEachWith and returns its boolean result
        // unchanged.
        return forEachWith(b, procedure);
    }
    @Override public boolean equals(Object obj)
    {
        // Any implementation of e can compare equal. Other set types never do.
        if (!(obj instanceof e)) return false;
        e collection = (e) obj;
        // Compares size() first as a cheap rejection, then checks each live slot's key with the
        // other collection's a(int).
        if (collection.size() != size()) return false;
        int i = b.q_2.length;
        while (i-- > 0) if (b.q_2[i] == 1 && !collection.a(b.b[i])) return false;
        return true;
    }
    @Override public int hashCode()
    {
        int hash = 0;
        int i = b.q_2.length;
        // Sums hashOf over live keys only, so slot order does not matter. The int sum wraps
        // silently on overflow.
        while (i-- > 0) if (b.q_2[i] == 1)
                hash += hashOf(b.b[i]);
        return hash;
    }
    @Override public String toString()
    {
        // The builder starts with the value returned by bX$dz.y.
        final StringBuilder builder = new StringBuilder(bX$dz.y(""));
        // Each key is visited through forEachKey with a gu made from this view and the builder.
        forEachKey(b, new gu(this, builder));
        // appendTo adds a second bX$dz.y value before builderText turns the builder into the
        // result.
        appendTo(builder, bX$dz.y(""));
        return builderText(builder);
    }
    // Decrypts the call site description keyed by the method name and resolves it to a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType, String extraArgs)
    {
        MethodHandle methodHandle;
        try
        {
            // The four state words start at zero on every call, so the same name and argument
            // always give the same output.
            int s0 = 0;
            int s1 = 0;
            int s2 = 0;
            int s3 = 0;
            int[] key = new int[4];
            char[] k = methodName.toCharArray();
            // Two chars of the method name are packed into each of the four key ints, high char in
            // the top 16 bits. A name shorter than eight chars makes the index out of range, which
            // the catch below turns into BootstrapMethodError.
            key[0] = k[1] << 16 | k[0];
            key[1] = k[3] << 16 | k[2];
            key[2] = k[5] << 16 | k[4];
            key[3] = k[7] << 16 | k[6];
            char[] c = extraArgs.toCharArray();
            int m = c.length;
            for (int i = 0; i < m; ++i)
            {
                // the keystream is renewed every eight characters
                if (i % 8 == 0)
                {
                    // Forty-eight mixing rounds feed all four key words into the state, with j
                    // added so each round differs. The state carries over between blocks, so each
                    // eight-char block depends on all earlier ones.
                    for (int j = 0; j <= 47; ++j)
                    {
                        s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[j % 4] + j);
                        s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[j % 4] + j);
                        s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[j % 4] + j);
                        s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[j % 4] + j);
                    }
                }
                // Each char is XORed with part of one state word. s0 and s2 give their upper
                // halves via the shift, and s1 and s3 their low bits, because the compound
                // assignment keeps only the low 16 bits.
                switch (i % 8)
                {
                    case 0:{c[i] ^= s0 >> 16;break;}
                    case 1:{c[i] ^= s1;break;}
                    case 2:{c[i] ^= s2 >> 16;break;}
                    case 3:{c[i] ^= s3;break;}
                    case 4:{c[i] ^= s0 >> 16;break;}
                    case 5:{c[i] ^= s1;break;}
                    case 6:{c[i] ^= s2 >> 16;break;}
                    case 7:{c[i] ^= s3;break;}
                    default:break;
                }
            }
            // In the decoded chars, c[1] holds the length of the class name that starts at index
            // 2.
            Class<?> owner = Class.forName(new String(c, 2, c[1]));
            switch (c[0])
            {
                case '\u00b8':
                    // The method name's length sits at c[c[1]+2], and the name follows it. For
                    // example, with c[1]=5 and a length of 3 there, the name spans indices 8 to
                    // 10, and the descriptor runs from 5+3+3=11 to the end.
                    methodHandle = lookup
                            .findStatic(owner, new String(c, c[1] + 3, c[c[1] + 2]), MethodType
                                    .fromMethodDescriptorString(new String(c, c[1] + c[c[1] + 2] + 3, c.length - (c[1] + c[c[1] + 2] + 3)), gt.class.getClassLoader()))
                    ;
                    break;
                default:
                    methodHandle = lookup
                            .findVirtual(owner, new String(c, c[1] + 3, c[c[1] + 2]), MethodType
                                    .fromMethodDescriptorString(new String(c, c[1] + c[c[1] + 2] + 3, c.length - (c[1] + c[c[1] + 2] + 3)), gt.class.getClassLoader()))
                    ;
            }
            // The handle is adapted to the exact type the call site asked for. A handle that
            // cannot be adapted throws here and is reported as BootstrapMethodError.
            methodHandle = methodHandle.asType(methodType);
        }
        catch (Exception ex)
        {
            // Any checked or runtime exception in lookup or adaptation becomes a
            // BootstrapMethodError without a cause. Errors pass through unchanged.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite fixes the target, so one successful link serves every later call
        // through that cell.
        return new ConstantCallSite(methodHandle);
    }
    private static int keyCountOf(Object table)
    {
        // Cell 0 belongs to this helper alone. A null cell means no link attempt has been stored
        // yet.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) try
            {
                // Runs the bootstrap with the lookup, a name, the expected type and an extra
                // string. site checks that the result's target type matches intOfObjectType before
                // it is stored.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObjectType(), ""), null);
            }
            catch (LinkageError error)
            {
                // A linking failure is stored too, so every later call rethrows the same error
                // through get() and does not retry.
                linked = CallSiteLinker.keep(0, null, error);
            }
        try
        {
            // invokeExact needs the call shape to match the target type exactly: the Object
            // parameter and the (int) cast must agree with intOfObjectType, or
            // WrongMethodTypeException follows.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(table);
        }
        catch (Throwable thrown)
        {
            // pass rethrows any Throwable from the target as it is, unchecked, and never returns
            // normally.
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodHandle bootstrapHandle()
    {
        // Cell 1 caches the bootstrap handle itself, not a call site, and every other helper
        // shares it.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(gt.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                // Reflective lookup failures become a LinkageError through failure, so they can be
                // stored and rethrown like the other cell errors.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(1, null, error);
            }
        // Throws the stored error when the lookup failed.
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType()
    {
        // Matches the bootstrap method's parameter list: Lookup, String, MethodType and String,
        // returning Object.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }
    private static MethodType intOfObjectType()
    {
        return MethodType.methodType(int.class, new Class<?>[] { Object.class });
    }
    private static int sizeOf(Object table)
    {
        // Same lazy link-then-invoke pattern as keyCountOf, under its own cell 2.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObjectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(2, null, error);
            }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(table);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static int entryCountOf(Object table)
    {
        // Cell 3 holds the link whose int result isEmpty compares against zero.
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObjectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(3, null, error);
            }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(table);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static boolean containsKey(Object table, int k)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boolOfObjectIntType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(4, null, error);
            }
        try
        {
            // The unboxed int k must stay int to match boolOfObjectIntType exactly.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(table, k);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType boolOfObjectIntType()
    {
        return MethodType.methodType(boolean.class, new Class<?>[] { Object.class, int.class });
    }
    private static int[] keysArrayOf(Object table)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intArrayOfObjectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(5, null, error);
            }
        try
        {
            // The result cast to int[] is part of the exact type check and must match
            // intArrayOfObjectType.
            return (int[]) ((CallSite) linked.get()).getTarget().invokeExact(table);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType intArrayOfObjectType()
    {
        return MethodType.methodType(int[].class, new Class<?>[] { Object.class });
    }
    private static int[] copyKeysInto(Object table, int[] k)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intArrayOfObjectIntArrayType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(6, null, error);
            }
        try
        {
            // Passes the caller's array straight to the target. Whether that array or a new one
            // comes back is up to the target.
            return (int[]) ((CallSite) linked.get()).getTarget().invokeExact(table, k);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType intArrayOfObjectIntArrayType()
    {
        return MethodType.methodType(int[].class, new Class<?>[] { Object.class, int[].class });
    }
    private static short slotCountOf(Object table)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", shortOfObjectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(7, null, error);
            }
        try
        {
            // The short result and its cast must match shortOfObjectType; c(int) compares this
            // value with slotAt's.
            return (short) ((CallSite) linked.get()).getTarget().invokeExact(table);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType shortOfObjectType()
    {
        return MethodType.methodType(short.class, new Class<?>[] { Object.class });
    }
    private static short slotAt(Object table, int k)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", shortOfObjectIntType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(8, null, error);
            }
        try
        {
            // Cell 8; its short result is the second operand of the comparison in c(int).
            return (short) ((CallSite) linked.get()).getTarget().invokeExact(table, k);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType shortOfObjectIntType()
    {
        return MethodType.methodType(short.class, new Class<?>[] { Object.class, int.class });
    }
    private static int keyOf(Object key)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObjectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(9, null, error);
            }
        try
        {
            // Unboxes the argument passed by a(Collection) into the int that containsElement
            // receives.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static boolean containsElement(Object table, int k)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boolOfObjectIntType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(10, null, error);
            }
        try
        {
            // Cell 10 is linked separately from cell 4, even though both share the type
            // (Object,int) to boolean.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(table, k);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static boolean containsFrom(Object table, int k)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boolOfObjectIntType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(11, null, error);
            }
        try
        {
            // Used only by a(g_2); its false result ends that method's loop early.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(table, k);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static boolean containsItem(Object table, int k)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boolOfObjectIntType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(12, null, error);
            }
        try
        {
            // Used only by b(int[]) for each array element.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(table, k);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static Integer boxKey(int k)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", integerOfIntType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(13, null, error);
            }
        try
        {
            // Boxes a key so c(Collection) can pass it to Collection.contains.
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(k);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType integerOfIntType()
    {
        return MethodType.methodType(Integer.class, new Class<?>[] { int.class });
    }
    private static void sortKeys(int[] k)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfIntArrayType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(14, null, error);
            }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(k);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType voidOfIntArrayType()
    {
        return MethodType.methodType(void.class, new Class<?>[] { int[].class });
    }
    private static int binarySearch(int[] keys, int k)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfIntArrayIntType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(15, null, error);
            }
        try
        {
            // d(int[]) reads a negative result here as not found.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(keys, k);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType intOfIntArrayIntType()
    {
        return MethodType.methodType(int.class, new Class<?>[] { int[].class, int.class });
    }
    private static void removeAt(Object table, int n)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(16);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectIntType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(16, null, error);
            }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(table, n);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType voidOfObjectIntType()
    {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class, int.class });
    }
    private static int intKeyOf(Object key)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(17);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObjectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(17, null, error);
            }
        try
        {
            // Cell 17 unboxes for d(Collection), separate from cell 9 used by a(Collection).
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static void clearTable(Object table)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(18);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(18, null, error);
            }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(table);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType voidOfObjectType()
    {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class });
    }
    private static boolean forEachWith(Object table, Object procedure)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(19);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boolOfObjectObjectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(19, null, error);
            }
        try
        {
            // Returns the target's boolean result to a(R) unchanged.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(table, procedure);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType boolOfObjectObjectType()
    {
        return MethodType.methodType(boolean.class, new Class<?>[] { Object.class, Object.class });
    }
    private static int hashOf(int key)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(20);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfIntType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(20, null, error);
            }
        try
        {
            // hashCode adds up these results per live key.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType intOfIntType()
    {
        return MethodType.methodType(int.class, new Class<?>[] { int.class });
    }
    private static boolean forEachKey(final Object table, Object procedure)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(21);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boolOfObjectObjectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(21, null, error);
            }
        try
        {
            // Cell 21 is linked apart from cell 19, though both have the type (Object,Object) to
            // boolean; toString uses this one.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(table, procedure);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static StringBuilder appendTo(Object name, Object extraArgs)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(22);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderOfObjectObjectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(22, null, error);
            }
        try
        {
            // The StringBuilder result matches stringBuilderOfObjectObjectType. toString ignores
            // it and keeps using its own builder.
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(name, extraArgs);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType stringBuilderOfObjectObjectType()
    {
        return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, Object.class });
    }
    private static String builderText(Object name)
    {
        CallSiteLinker linked = CallSiteLinker.cells.get(23);
        if (linked == null) try
            {
                linked = CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinker.keep(23, null, error);
            }
        try
        {
            // Produces the final string that toString returns.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(name);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType stringOfObjectType()
    {
        return MethodType.methodType(String.class, new Class<?>[] { Object.class });
    }
    // Holds, per call site index, the linked call site or the error raised while linking it.
    private static final class CallSiteLinker
    {
        /**
         * One slot per linked call: cells 0 and 2 to 23 hold call sites, cell 1 holds the
         * bootstrap handle, 24 in total.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(24);
        /**
         * Either the linked value or, when linking failed, null with error set.
         */
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinker keep(int cell, Object value, LinkageError error)
        {
            // compareAndSet lets only the first stored result win. When two threads link at once,
            // both continue with whatever landed first, and the other result is dropped.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }
        Object get()
        {
            // A failed link is rethrown here on every call, so one failure is permanent for that
            // cell.
            if (error != null)
                throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // The arguments are passed in order: lookup, name, requested MethodType and extra
                // string, so arguments[2] is the expected type.
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                // Rejects a call site whose target type differs from the requested one, before it
                // can be cached.
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch (Error error)
            {
                // Errors, including BootstrapMethodError, pass through unwrapped. Anything else
                // gets wrapped with the original as its cause.
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }
        static LinkageError failure(ReflectiveOperationException thrown)
        {
            // A LinkageError already held as the cause is returned as it is, without wrapping.
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            // Defaults to IncompatibleClassChangeError. The checks below replace it with a closer
            // match for IllegalAccessException, NoSuchMethodException or NoSuchFieldException.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            // The cause is the underlying cause when present, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // The generic cast is erased, so any Throwable, checked ones included, leaves without
            // a throws clause. Callers write "throw pass(x)" only to satisfy the compiler, since
            // this method never returns.
            throw (T) thrown;
        }
    }
}

/*
 * Presents a character-to-float map as a java.util.Set of its entries, so every read and write
 * goes through the wrapped map rather than a copy. size reads the map's b field directly, while
 * isEmpty, key lookup, value fetch, key conversion and clear go through private site$ helpers that
 * each resolve a method handle on first use. Those helpers share the Linkage$ cell array: they ask
 * handle$0 for the resolver Mt, run it through Linkage$.site, and cache the resulting call site or
 * its LinkageError so later calls reuse or rethrow it. Iteration is handed to EntryIterator5, and
 * adding entries is refused here.
 */
package gnu.trove.a;

import gnu.trove.charshort.EntryIterator5;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Set view of the map entries
 */
public class W extends AbstractSet
{
    /**
     * The backing map; mutations made through this view, such as remove and clear, change it
     * directly.
     */
    public final V a;

    /**
     * Package-private, so views are created only from within this package.
     */
    W( V map )
    {
        this.a = map;
    }

    @Override
    public int size()
    {
        // Reads the size straight from the map's b field rather than through a linked call site.
        return a.b.size();
    }

    @Override
    public boolean isEmpty()
    {
        // Resolved once through cell 0 and invoked with the map as its only argument.
        return site$0( a );
    }

    @Override
    public boolean contains( Object entry )
    {
        // Anything that is not a Map.Entry, including null, never matches.
        if ( entry instanceof Map.Entry )
        {
            Object key = ((Map.Entry)entry).getKey();
            Object value = ((Map.Entry)entry).getValue();
            // The key is checked for presence before its value is fetched, so an absent key cannot
            // match even an entry whose value is null; Objects.equals then compares the boxed
            // Float.
            return site$1( a ,key ) && java.util.Objects.equals( site$3( a ,key ) ,value );
        }
        return false;
    }

    @Override
    public Iterator<Map.Entry<Character, Float>> iterator()
    {
        // A new iterator is built on each call and given this view.
        return new EntryIterator5( this );
    }

    /**
     * Rejects every entry; add forwards here, so overriding this method is what would change add.
     */
    public boolean a( Map.Entry<Character, Float> entry )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove( Object entry )
    {
        boolean ret = false;
        // Removal needs both key and value to match: with the map holding 'x' to 1.0f, removing
        // the entry ('x', 2.0f) returns false and leaves the map unchanged.
        if ( contains( entry ) )
        {
            Character key = ( Character ) ( ( Map.Entry ) entry ).getKey();
            // site$4 turns the key into a char through cell 5, and that char is passed to the
            // map's b.m_.
            a.b.m_( site$4( a ,key ) );
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean addAll( Collection collection )
    {
        // Throws for any collection, even an empty one.
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear()
    {
        // Clears the backing map through cell 6.
        site$5( a );
    }

    @Override
    public boolean add( Object characterFloatEntry )
    {
        // A non-entry argument fails the cast with ClassCastException before reaching a.
        return a( ( Map.Entry ) characterFloatEntry );
    }

    /**
     * Resolver that turns a call site name and an encoded descriptor into a ConstantCallSite; the
     * name must have at least eight chars, and any exception on the way ends in
     * BootstrapMethodError.
     */
    private static Object Mt(MethodHandles.Lookup lookup, String callSiteName, MethodType callSiteType, String callSiteDescriptor) {
        int state = 0;
        Object result = null;
        int done = 0;
        Exception failure = null;
        // Runs once: done is set to 2 before any work, so a caught exception leaves the loop
        // instead of retrying.
        while (done == 0) {
            try {
                done = 2;
                int i0 = 0;
                int i1 = 0;
                int i2 = 0;
                int i3 = 0;
                // Each key word packs two name chars with the higher index in the upper 16 bits;
                // chars 0x61 and 0x62 give key[0] = 0x00620061.
                int[] key = new int[4];
                char[] nameChars = callSiteName.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] p = callSiteDescriptor.toCharArray();
                int n = p.length;
                for (int i = 0; i < n; i++) {
                    // At the start of every block of eight chars, 48 mixing rounds advance the
                    // four state words.
                    if (i % 8 == 0) {
                        int r = 0;
                        while (r <= 47) {
                            i1 += i0 + (i0 << 6 ^ i0 >> 8) + (key[r % 4] + r);
                            i0 += i1 + (i1 << 6 ^ i1 >> 8) + (key[r % 4] + r);
                            i3 += i2 + (i2 << 6 ^ i2 >> 8) + (key[r % 4] + r);
                            i2 += i3 + (i3 << 6 ^ i3 >> 8) + (key[r % 4] + r);
                            r++;
                        }
                    }
                    // Each position in a block is XORed with the upper half of i0 or i2, or with
                    // i1 or i3, and the char cast keeps only the low 16 bits.
                    switch (i % 8) {
                    case 0:
                        p[i] = (char)(i0 >> 16 ^ p[i]);
                        break;
                    case 1:
                        p[i] = (char)(i1 ^ p[i]);
                        break;
                    case 2:
                        p[i] = (char)(i2 >> 16 ^ p[i]);
                        break;
                    case 3:
                        p[i] = (char)(i3 ^ p[i]);
                        break;
                    case 4:
                        p[i] = (char)(i0 >> 16 ^ p[i]);
                        break;
                    case 5:
                        p[i] = (char)(i1 ^ p[i]);
                        break;
                    case 6:
                        p[i] = (char)(i2 >> 16 ^ p[i]);
                        break;
                    case 7:
                        p[i] = (char)(i3 ^ p[i]);
                        break;
                    }
                }
                // Transformed layout: p[0] picks the lookup kind, p[1] is the class name length
                // with the name starting at index 2, then the method name length, the method name,
                // and the method descriptor in the remaining chars; with p[1] = 5 the class name
                // is p[2..6], the name length is p[7] and the name starts at p[8].
                Class clazz = Class.forName(new String(p, 2, p[1]));
                MethodHandle mh;
                switch (p[0]) {
                case '\u00b8':
                    mh = lookup.findStatic(clazz, new String(p, p[1] + 3, p[p[1] + 2]), MethodType.fromMethodDescriptorString(new String(p, (p[1] + p[p[1] + 2] + 3), p.length - (p[1] + p[p[1] + 2] + 3)), W.class.getClassLoader()));
                    break;
                default:
                    mh = lookup.findVirtual(clazz, new String(p, p[1] + 3, p[p[1] + 2]), MethodType.fromMethodDescriptorString(new String(p, (p[1] + p[p[1] + 2] + 3), p.length - (p[1] + p[p[1] + 2] + 3)), W.class.getClassLoader()));
                    break;
                }
                // Adapts the handle to the call site type so the exact invocations in the site$
                // helpers match it.
                mh = mh.asType(callSiteType);
                return new ConstantCallSite(mh);
            }catch(Exception ex) {
                failure = ex;
            }
        }

        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Looks up Mt's handle once and caches it in cell 1; a reflective failure is turned into a
     * LinkageError by Linkage$.failure and stored, so later calls rethrow the same error.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked;
        if ((linked = Linkage$.cells.get(1)) == null) try {
            linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(W.class, "", type$0()), null);
        }
        catch (ReflectiveOperationException error) { linked = Linkage$.keep(1, null, Linkage$.failure(error)); }
        catch (LinkageError error) { linked = Linkage$.keep(1, null, error); }
        return (MethodHandle)linked.get();
    }

    /**
     * Matches Mt's signature: lookup, name, call site type and descriptor, returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] pz = {
            MethodHandles.Lookup.class,
            java.lang.String.class,
            MethodType.class,
            java.lang.String.class,
        };
        return MethodType.methodType(Object.class, pz);
    }

    /**
     * On a miss in cell 0 it builds the call site and stores it; invokeExact only works because
     * type$1 gives the exact (Object)boolean type.
     */
    private static boolean site$0(java.lang.Object arg0) {
        Linkage$ linked;
        if ((linked = Linkage$.cells.get(0)) == null) try {
            linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError error) { linked = Linkage$.keep(0, null, error); }
        try {
            return (boolean)((CallSite)(linked.get())).getTarget().invokeExact(arg0);
        }
        catch (Throwable thrown) { throw Linkage$.pass(thrown); }
    }

    private static MethodType type$1() {
        Class<?>[] pz = {
            java.lang.Object.class,
        };
        return MethodType.methodType(boolean.class, pz);
    }

    /**
     * Same pattern as site$0 on cell 2, taking the map and a key.
     */
    private static boolean site$1(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ linked;
        if ((linked = Linkage$.cells.get(2)) == null) try {
            linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
        } catch (LinkageError error) { linked = Linkage$.keep(2, null, error); }
        try {
            return (boolean)((CallSite)(linked.get())).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) { throw Linkage$.pass(thrown); }
    }

    private static MethodType type$2() {
        Class<?>[] pz = {
            java.lang.Object.class, 
            java.lang.Object.class, 
        };
        return MethodType.methodType(boolean.class, pz);
    }

    private static boolean site$2(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ linked;
        if ((linked = Linkage$.cells.get(3)) == null) try {
            linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
        } catch (LinkageError error) { linked = Linkage$.keep(3, null, error); }
        try {
            return (boolean)((CallSite)(linked.get())).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) { throw Linkage$.pass(thrown); }
    }

    /**
     * Cell 4; returns the boxed value so contains can compare it with Objects.equals.
     */
    private static java.lang.Float site$3(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ linked;
        if ((linked = Linkage$.cells.get(4)) == null) try {
            linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
        } catch (LinkageError error) { linked = Linkage$.keep(4, null, error); }
        try {
            return (java.lang.Float)((CallSite)(linked.get())).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) { throw Linkage$.pass(thrown); }
    }

    private static MethodType type$3() {
        Class<?>[] pz = {
            java.lang.Object.class, 
            java.lang.Object.class, 
        };
        return MethodType.methodType(java.lang.Float.class, pz);
    }

    /**
     * Cell 5; returns a primitive char, matching type$4 exactly.
     */
    private static char site$4(java.lang.Object arg0, java.lang.Object arg1) {
        Linkage$ linked;
        if ((linked = Linkage$.cells.get(5)) == null) try {
            linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
        } catch (LinkageError error) { linked = Linkage$.keep(5, null, error); }
        try {
            return (char)((CallSite)(linked.get())).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) { throw Linkage$.pass(thrown); }
    }

    private static MethodType type$4() {
        Class<?>[] pz = {
            java.lang.Object.class, 
            java.lang.Object.class, 
        };
        return MethodType.methodType(char.class, pz);
    }

    /**
     * Cell 6; the target returns nothing.
     */
    private static void site$5(java.lang.Object arg0) {
        Linkage$ linked;
        if ((linked = Linkage$.cells.get(6)) == null) try {
            linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
        } catch (LinkageError error) { linked = Linkage$.keep(6, null, error); }
        try {
            ((CallSite)(linked.get())).getTarget().invokeExact(arg0);
        }
        catch (Throwable thrown) { throw Linkage$.pass(thrown); }
    }

    private static MethodType type$5() {
        Class<?>[] pz = {
            java.lang.Object.class,
        };
        return MethodType.methodType(void.class, pz);
    }

    /**
     * Holds the outcome of one resolution, either a value or an error; the seven cells are indexed
     * 0 to 6 by the helpers above.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<W.Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        Linkage$(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet keeps only the first stored outcome, and returning cells.get hands every
         * racing thread that same outcome.
         */
        static W.Linkage$ keep(int cell, Object value, LinkageError error)
          { cells.compareAndSet(cell, null, new W.Linkage$(value, error)); return cells.get(cell); }
        /**
         * A stored error is rethrown on every later call, so a failed resolution is never retried.
         */
        Object get() { if (error != null) throw error; return value; }

        /**
         * Calls the resolver with lookup, name, type and descriptor, then requires a CallSite
         * whose target type equals a[2], the requested MethodType; Errors pass through and other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle c, Object... a) {
            try {
                Object r = c.invokeWithArguments(a);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)r).getTarget().type().equals(a[2])) throw new WrongMethodTypeException();
                return r;
            } catch (Error x) { throw x; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static Object constant(MethodHandle c, Object... a) {
            try {
                if (c.type().parameterCount() < 2
                        || c.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)a[2]).invoke(c.invokeWithArguments(a));
            } catch (Error x) { throw x; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Keeps a cause that is already a LinkageError; otherwise maps the exception kind, for
         * example NoSuchMethodException to NoSuchMethodError, defaulting to
         * IncompatibleClassChangeError, with the original cause attached.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) return (LinkageError)x.getCause();
            LinkageError r = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) r = new IllegalAccessError(x.getMessage());
            if (x instanceof NoSuchMethodException) r = new NoSuchMethodError(x.getMessage());
            if (x instanceof NoSuchFieldException) r = new NoSuchFieldError(x.getMessage());
            r.initCause(x.getCause() != null ? x.getCause() : x);
            return r;
        }

        /**
         * The unchecked cast is erased, so t itself is thrown whatever its type; the return type
         * lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}

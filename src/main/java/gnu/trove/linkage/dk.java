/*
 * Presents the keys of a dd table as a set view. iterator wraps the view and table in dl, while a
 * scans the table's key and state arrays directly. Both b and the step taken on a match in a go
 * through call sites linked on first use. Each site$ method reads its cell in Linkage$.cells; if
 * the cell is empty, it links the site through the handle from handle$0 and the PF bootstrap, then
 * invokes the bound target with the exact type from its type$ method. A link failure is stored in
 * the cell, so later calls through that site throw the same error rather than retrying.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.dd;
import gnu.trove.f.b.di;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class dk extends di {
    
    /**
     * The same table that was passed to super, kept so that a and the call sites can reach its u
     * key array and q_2 state array.
     */
    final dd b;
    
    public dk(dd table) {
        super(table);
        this.b = table;
    }

    /**
     * Return an Iterator over the keys in the set.
     */ 
    @Override
    public Iterator iterator() {
        // Passes both the view and the table to dl, so the iterator reads the table's arrays as
        // they are when it runs.
        return new dl(this, b);
    }

    @Override
    public boolean b(Object key) {
        // The receiver is the table, not this view, and the target's boolean result is returned
        // unchanged.
        return site$0(b, key);
    }

    /**
     * Scans the full slots for the key and, on a match, passes the slot
     * index on to the backing table.
     *
     * @param key an <code>Object</code> value
     * @return true if a matching slot was found
     */
    @Override
    public boolean a(Object key) {
        // Both arrays are indexed by the same slot number. A key in slot i only counts when
        // states[i] is 1.
        Object[] keys = b.u;
        byte[] states = b.q_2;

        // Walks from the last slot down to 0. With an empty key array the body never runs and the
        // method returns false.
        for (int i = keys.length; i-- > 0; ) {
            // The identity test lets a null key match a full slot holding null. The null check
            // keeps equals from being called on a null slot.
            if (states[i] == 0x1 &&
                ( key == keys[i] || (null != keys[i] && keys[i].equals(key)) )) {
                // The slot index goes to the table through the second call site. The scan stops at
                // the first match, so at most one slot is handed over per call.
                site$1(b, i);
                return true;
            }
        }
        return false;
    }

/**
 * Bootstrap for the call sites below: decodes the owner class, method name and
 * descriptor from data with a key taken from seed and binds a constant call site.
 */
static private Object PF(final MethodHandles.Lookup lookup, final String seed, final MethodType type, final String data)
{
    // attempt is set to 2 before any work is done. If any step throws, the catch's continue
    // re-tests the loop, sees 2, leaves the loop and throws BootstrapMethodError, so the body runs
    // only once.
    int attempt = 0;
    while (attempt == 0)
        try
        {
            attempt = 2;
            int acc0 = 0;
            int acc1 = 0;
            int acc2 = 0;
            int acc3 = 0;
            // Each key word packs two seed chars, with the lower-indexed char in the low half. For
            // example, key[0] = seedChars[1] << 16 | seedChars[0]. A seed shorter than eight chars
            // throws here, and linking then fails.
            final int key[] = new int[4];
            final char seedChars[] = seed.toCharArray();
            key[0] = seedChars[1] << 16 | seedChars[0];
            key[1] = seedChars[3] << 16 | seedChars[2];
            key[2] = seedChars[5] << 16 | seedChars[4];
            key[3] = seedChars[7] << 16 | seedChars[6];
            final char chars[] = data.toCharArray();
            final int length = chars.length;
            for (int i = 0; i < length; i++)
            {
                // At every eighth char, the four accumulators are stirred for 48 rounds using
                // key[round % 4] plus the round number. Their state carries over between blocks,
                // so each block of eight gets new values.
                if (i % 8 == 0)
                {
                    for (int round = 0; round <= 47; round++)
                    {
                        acc1 += acc0 + (acc0 << 6 ^ acc0 >> 8) + (key[round % 4] + round);
                        acc0 += acc1 + (acc1 << 6 ^ acc1 >> 8) + (key[round % 4] + round);
                        acc3 += acc2 + (acc2 << 6 ^ acc2 >> 8) + (key[round % 4] + round);
                        acc2 += acc3 + (acc3 << 6 ^ acc3 >> 8) + (key[round % 4] + round);
                    }
                }
                // Each char is XORed with an accumulator, and the char cast keeps the low 16 bits.
                // Even positions use an accumulator shifted right by 16, odd positions the
                // accumulator as is. Positions 4 to 7 reuse the same four values as 0 to 3.
                switch (i % 8)
                {
                case 0:
                    chars[i] = (char)(acc0 >> 16 ^ chars[i]);
                    continue;
                case 1:
                    chars[i] = (char)(acc1 ^ chars[i]);
                    continue;
                case 2:
                    chars[i] = (char)(acc2 >> 16 ^ chars[i]);
                    continue;
                case 3:
                    chars[i] = (char)(acc3 ^ chars[i]);
                    continue;
                case 4:
                    chars[i] = (char)(acc0 >> 16 ^ chars[i]);
                    continue;
                case 5:
                    chars[i] = (char)(acc1 ^ chars[i]);
                    continue;
                case 6:
                    chars[i] = (char)(acc2 >> 16 ^ chars[i]);
                    continue;
                case 7:
                    chars[i] = (char)(acc3 ^ chars[i]);
                    continue;
                }
            }
            // Layout of the decoded chars: chars[1] is the owner name length, and the name starts
            // at index 2. For example, with chars[1] = 5 the name fills 2 to 6, index 7 holds the
            // method name length, the name starts at 8, and if that length is 3 the descriptor
            // runs from 11 to the end.
            final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            final MethodHandle method_handle;
            // A first char of 184 selects a static lookup. Any other value looks up a virtual
            // method on owner.
            switch (chars[0])
            {
            case 184:
                method_handle = lookup.findStatic(owner, new String(chars, (chars[1] + 3), (chars[(chars[1] + 2)])), MethodType.fromMethodDescriptorString(new String(chars, (chars[1] + (chars[(chars[1] + 2)]) + 3), chars.length - (chars[1] + (chars[(chars[1] + 2)]) + 3)), dk.class.getClassLoader()));
                break;
            default:
                method_handle = lookup.findVirtual(owner, new String(chars, (chars[1] + 3), (chars[(chars[1] + 2)])), MethodType.fromMethodDescriptorString(new String(chars, (chars[1] + (chars[(chars[1] + 2)]) + 3), chars.length - (chars[1] + (chars[(chars[1] + 2)]) + 3)), dk.class.getClassLoader()));
            }
            // asType adapts the handle to the site's type, so invokeExact at that type matches.
            // The constant site is never relinked.
            return new ConstantCallSite(method_handle.asType(type));
        }
        catch (final Exception e)
        {
            continue;
        }
    throw new BootstrapMethodError();
}
static private boolean site$0(final Object receiver, final Object argument)
{
    // Cell 0 caches this site. A null cell means the site has not been linked yet.
    Linkage$ invoke = Linkage$.cells.get(0x00000000);
    if (invoke == null)
        try
        {
            // If another thread stored an entry first, keep returns that entry instead of this
            // one.
            invoke = Linkage$.keep(0x00000000, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        }
        catch (final LinkageError error)
        {
            // The stored error makes get throw it now and on every later call through this site.
            invoke = Linkage$.keep(0x00000000, null, error);
        }
    try
    {
        // invokeExact requires the static types here to match type$1 exactly: (Object, Object)
        // returning boolean.
        return (boolean)((CallSite)invoke.get()).getTarget().invokeExact(receiver, argument);
    }
    catch (final Throwable thrown)
    {
        // Rethrows any throwable unchanged, checked ones included. pass's T is inferred as
        // RuntimeException, so no throws clause is needed.
        throw Linkage$.<RuntimeException> pass(thrown);
    }
}
static private MethodHandle handle$0()
{
    // Cell 1 holds the bootstrap handle shared by both sites.
    Linkage$ invoke = Linkage$.cells.get(0x00000001);
    if (invoke == null)
        try
        {
            invoke = Linkage$.keep(0x00000001, MethodHandles.lookup().findStatic(dk.class, "", type$0()), null);
        }
        catch (final ReflectiveOperationException error)
        {
            // failure turns reflective exceptions into a LinkageError so they fit in the cell's
            // error field.
            invoke = Linkage$.keep(0x00000001, null, Linkage$.failure(error));
        }
        catch (final LinkageError error)
        {
            invoke = Linkage$.keep(0x00000001, null, error);
        }
    return (MethodHandle)invoke.get();
}
static private MethodType type$0()
{
    final Class<?> parameters[];
    // The bootstrap signature: lookup, name, call site type and one extra string, returning
    // Object.
    return MethodType.methodType(Object.class, (parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class }));
}
static private MethodType type$1()
{
    final Class<?> parameters[];
    return MethodType.methodType(Boolean.TYPE, (parameters = new Class[] { Object.class, Object.class }));
}
static private void site$1(final Object receiver, final int index)
{
    // Cell 2 caches the second site, which is linked separately from cell 0.
    Linkage$ invoke = Linkage$.cells.get(0x00000002);
    if (invoke == null)
        try
        {
            invoke = Linkage$.keep(0x00000002, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
        }
        catch (final LinkageError error)
        {
            invoke = Linkage$.keep(0x00000002, null, error);
        }
    try
    {
        ((CallSite)invoke.get()).getTarget().invokeExact(receiver, index);
    }
    catch (final Throwable thrown)
    {
        throw Linkage$.<RuntimeException> pass(thrown);
    }
}
static private MethodType type$2()
{
    final Class<?> parameters[];
    // (Object, int) returning void, matching the table and slot index that a passes.
    return MethodType.methodType(Void.TYPE, (parameters = new Class[] { Object.class, Integer.TYPE }));
}
/** Lazily linked call sites, one cell per site; a failed link is kept and rethrown. */
private static final class Linkage$
{
    /**
     * One cell per cached item: 0 and 2 for the sites, 1 for the bootstrap handle. The size of 3
     * has to cover the highest index used.
     */
    final static AtomicReferenceArray<Linkage$> cells;
    static
    {
        cells = new AtomicReferenceArray<Linkage$>(0x00000003);
    }
    final Object value;
    final LinkageError error;
    Linkage$(final Object value, final LinkageError error)
    {
        this.value = value;
        this.error = error;
    }
    static Linkage$ keep(final int cell, final Object value, final LinkageError error)
    {
        // compareAndSet only fills an empty cell, so the first entry stored wins. Later results,
        // whether successes or failures, are dropped.
        cells.compareAndSet(cell, null, new Linkage$(value, error));
        return cells.get(cell);
    }
    Object get()
    {
        if (error != null)
            throw error;
        return value;
    }
    static Object site(final MethodHandle bootstrap, final Object... arguments)
    {
        try
        {
            // arguments[2] is the expected call site type. A result that is not a CallSite, or
            // whose target type differs, is rejected.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite))
                throw new ClassCastException();
            if (!(((CallSite)made).getTarget().type().equals(arguments[0x00000002])))
                throw new WrongMethodTypeException();
            return made;
        }
        catch (final Error error)
        {
            // Errors pass through untouched. Any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
        }
        catch (final Throwable thrown)
        {
            throw new BootstrapMethodError(thrown);
        }
    }
    static Object constant(final MethodHandle bootstrap, final Object... arguments)
    {
        try
        {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0x0) != MethodHandles.Lookup.class)
                throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>)arguments[0x00000002]).invoke(bootstrap.invokeWithArguments(arguments));
        }
        catch (final Error error)
        {
            throw error;
        }
        catch (final Throwable thrown)
        {
            throw new BootstrapMethodError(thrown);
        }
    }
    static LinkageError failure(final ReflectiveOperationException thrown)
    {
        // A LinkageError cause is returned as is. Otherwise the exception class picks the error,
        // and a later match overrides an earlier one, with IncompatibleClassChangeError as the
        // fallback. For example, NoSuchMethodException becomes NoSuchMethodError.
        if (thrown.getCause() instanceof LinkageError)
            return (LinkageError)thrown.getCause();
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException)
            error = new IllegalAccessError(thrown.getMessage());
        if (thrown instanceof NoSuchMethodException)
            error = new NoSuchMethodError(thrown.getMessage());
        if (thrown instanceof NoSuchFieldException)
            error = new NoSuchFieldError(thrown.getMessage());
        // The new error's cause is the original cause when there is one, otherwise the exception
        // itself.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
    }
    static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T
    {
        // The unchecked cast lets a checked throwable escape without a throws clause. The
        // RuntimeException return type lets callers write throw pass(...).
        throw (T)thrown;
    }
}
}

/*
 * Presents the entries of a map with Short keys and Float values as a Set that can be read,
 * searched and shrunk but not added to. size reads the map's b field directly, while isEmpty,
 * contains, remove and clear reach the map through method handles that are linked on first use.
 * Each site$N helper runs the kI bootstrap through Linkage$.site and caches the resulting call
 * site, or the linkage error, in its own slot of Linkage$.cells. kI finds the target's class, name
 * and descriptor by XOR-decoding its params string with a keystream seeded from the call-site
 * name.
 */
package gnu.trove.a;

import gnu.trove.charshort.dS;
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

public class dR
    extends AbstractSet
{
    /**
     * Backing map. The constructor stores this reference, so every view operation works on the map
     * itself.
     */
    public final dQ a;


    dR (dQ map)
    {
        this.a = map;
    }



    @Override
    public int size ()
    {
        return a.b.size();
    }



    @Override
    public boolean isEmpty ()
    {
        return site$0(a);
    }



    @Override
    public boolean contains (Object e)
    {
        if (e instanceof Map.Entry) {
            Object k = ((Map.Entry<Object,Object>)e).getKey();
            Object v = ((Map.Entry<Object,Object>)e).getValue();
            // A match needs both the key to be present and an equal value, so an entry with a
            // present key but a different value is rejected. Objects.equals lets a null value
            // match null.
            return site$1(a,k) && java.util.Objects.equals(site$3(a,k),v);
        }
        else {
            // Anything that is not a Map.Entry, including null, gives false rather than an
            // exception.
            return false; }
    }



    @Override
    public Iterator<Map.Entry<Short,Float>> iterator ()
    {
        return new dS(this);
    }



    public boolean a (Map.Entry<Short,Float> e)
    {
        // Every add ends here, so the view never inserts.
        throw new UnsupportedOperationException();
    }



    @Override
    public boolean remove (Object e)
    {
        boolean modified = false;

        // contains guards the cast below. Only a Map.Entry whose key maps to an equal value gets
        // through, so a mismatched value leaves the map unchanged and returns false.
        if (contains(e)) {
            Short k = ((Map.Entry<Short,Float>)e).getKey();
            // site$4 turns the boxed key into a primitive short, which is passed to the m_ method
            // of the map's b field.
            a.b.m_(site$4(a,k));
            modified = true; }

        return modified;
    }



    @Override
    public boolean addAll (Collection c)
    {
        throw new UnsupportedOperationException();
    }



    @Override
    public void clear ()
    {
        site$5(a);
    }



    @Override
    public boolean add (Object e)
    {
        // The cast runs before a is called, so an argument that is not an entry fails with
        // ClassCastException instead of UnsupportedOperationException.
        return a((Map.Entry<Short,Float>)e);
    }

// ---------------------------------------------------------------------------
// ----------------------------------------------------------------- BOOTSTRAP
// ---------------------------------------------------------------------------


    // Decodes owner class, member name and descriptor of the call target
    // from params, keyed by the first eight chars of the call site name.
    private static Object kI (MethodHandles.Lookup caller,
                              String method,
                              MethodType type,
                              String params)
    {
    MethodHandle handle;

    try {
        // Each int packs two chars of the call-site name, with the second char in the high half. A
        // name shorter than eight chars makes these reads throw, which surfaces as
        // BootstrapMethodError.
        int[] seed = new int[4];
        char[] vals = method.toCharArray();
        seed[0] = vals[1] << 16 | vals[0];
        seed[1] = vals[3] << 16 | vals[2];
        seed[2] = vals[5] << 16 | vals[4];
        seed[3] = vals[7] << 16 | vals[6];
        vals = params.toCharArray();
        final int len = vals.length;

        // a, b, c and d carry over between blocks. The mixing runs before chars 0, 8, 16 and so
        // on, so each block of eight builds on the previous key state.
        for (int i=0, idx=0,idx8=0,a=0,b=0,c=0,d=0; i<len; ++i) {
            if (i % 8 == 0) {
                // The 48 rounds cycle through the seed words in turn, since k % 4 picks seed[0] to
                // seed[3].
                for (int k = 0; k <= 47; ++k) {
                    idx = k % seed.length;
                    b += a + ((a<<6)^(a>>8)) + (seed[idx]+k);
                    a += b + ((b<<6)^(b>>8)) + (seed[idx]+k);
                    d += c + ((c<<6)^(c>>8)) + (seed[idx]+k);
                    c += d + ((d<<6)^(d>>8)) + (seed[idx]+k); } }
            idx8 = i % 8;

            // The compound XOR narrows the result to char, so only the low 16 bits of each key
            // value count. Positions 0 and 4 use a>>16, 1 and 5 use b, 2 and 6 use c>>16, and 3
            // and 7 use d.
            switch (idx8) {
                case 0:
                    vals[i] ^= a >> 16;
                    break;
                case 1:
                    vals[i] ^= b;
                    break;
                case 2:
                    vals[i] ^= c >> 16;
                    break;
                case 3:
                    vals[i] ^= d;
                    break;
                case 4:
                    vals[i] ^= a >> 16;
                    break;
                case 5:
                    vals[i] ^= b;
                    break;
                case 6:
                    vals[i] ^= c >> 16;
                    break;
                case 7:
                    vals[i] ^= d;
                    break; } }

        // In the decoded chars, vals[0] is a kind code and vals[1] is the class-name length L,
        // with the name in chars 2 to L+1. vals[L+2] is the member-name length N, the name follows
        // from L+3, and the rest is the descriptor. For example, with L=5 and N=3 the name is
        // chars 8 to 10 and the descriptor starts at 11.
        Class decrypt =
            Class.forName(new String(vals,2,vals[1]));
        // Kind 184 selects a static lookup. Any other value looks up a virtual method, whose
        // handle takes the receiver as its first argument.
        switch (vals[0]) {

            case 184:
                handle = caller.findStatic(
                    decrypt,
                    new String(vals,vals[1]+3,vals[vals[1]+2]),
                    MethodType.fromMethodDescriptorString(
                        new String(vals,
                                   vals[1]+vals[vals[1]+2]+3,
                                   vals.length-
                                       (vals[1]+vals[vals[1]+2]+3)),
                        dR.class.getClassLoader()));
                break;

            default:
            handle = caller.findVirtual(
                decrypt,
                new String(vals,vals[1]+3,vals[vals[1]+2]),
                MethodType.fromMethodDescriptorString(
                    new String(vals,
                               vals[1]+vals[vals[1]+2]+3,
                               vals.length-(vals[1]+vals[vals[1]+2]+3)),
                    dR.class.getClassLoader()));
            break; }

        // asType adapts the handle to the call site's type. A mismatch throws here and is reported
        // as BootstrapMethodError.
        handle = handle.asType(type);

        return new ConstantCallSite(handle);
    }
    catch (Exception e) {
        // Any exception, whether from decoding, class loading or access checks, becomes a
        // BootstrapMethodError that drops the cause.
        throw new BootstrapMethodError(); }
    }


private static boolean site$0 (Object target)
{
    Linkage$ link = Linkage$.cells.get(0);

    // Threads may race to link this site, but keep stores only the first result, so all callers
    // end up sharing one call site.
    if (link == null) {
        try {
            link = Linkage$.keep(0, Linkage$.site(handle$0(),
                MethodHandles.lookup(), "", type$1(), ""), null); }
        catch (final LinkageError er) {
            // A linkage failure is cached as well, so later calls rethrow the same error from get
            // without trying to link again.
            link = Linkage$.keep(0, null, er); } }

    try {
        // invokeExact needs the exact type (Object)boolean, which Linkage$.site has already
        // checked against type$1.
        return (boolean)((CallSite)link.get()).getTarget().invokeExact(target);}
    catch (final Throwable t) {
        // pass rethrows whatever the target threw, checked or not, without wrapping it.
        throw Linkage$.pass(t); }
}

private static MethodHandle handle$0 ()
{
    // Slot 1 caches the handle to kI itself, and every site$N helper shares it.
    Linkage$ link = Linkage$.cells.get(1);

    if (link == null) {
        try {
            link = Linkage$.keep(1, MethodHandles.lookup().findStatic(
                dR.class, "", type$0()), null); }
        catch (final ReflectiveOperationException e) {
            // A reflective exception is turned into the matching LinkageError so that it can be
            // cached like any other linkage failure.
            link = Linkage$.keep(1, null, Linkage$.failure(e)); }
        catch (final LinkageError er) {
            link = Linkage$.keep(1, null, er); } }

    return (MethodHandle)link.get();
}

private static MethodType type$0 ()
{
    // Matches kI's parameter list, so findStatic resolves to a method with that shape.
    return MethodType.methodType(Object.class, new Class<?>[]{
        MethodHandles.Lookup.class, String.class, MethodType.class,
        String.class});
}

private static MethodType type$1 ()
{
    return MethodType.methodType(boolean.class, new Class<?>[]{
        Object.class});
}

private static boolean site$1 (Object target, Object p1)
{
    // Slot 2 holds the site that contains uses to test whether a key is present.
    Linkage$ link = Linkage$.cells.get(2);

    if (link == null) {
        try {
            link = Linkage$.keep(2, Linkage$.site(handle$0(),
                MethodHandles.lookup(), "", type$2(), ""), null); }
        catch (final LinkageError er) {
            link = Linkage$.keep(2, null, er); } }

    try {
        return (boolean)((CallSite)link.get()).getTarget().invokeExact(target,
            p1); }
    catch (final Throwable t) {
        throw Linkage$.pass(t); }
}

private static MethodType type$2 ()
{
    return MethodType.methodType(boolean.class, new Class<?>[]{Object.class,
                                                               Object.class});
}

private static boolean site$2 (Object target, Object p1)
{
    // This has the same shape as site$1 but its own slot, 3, and therefore its own call site.
    Linkage$ link = Linkage$.cells.get(3);

    if (link == null) {
        try {
            link = Linkage$.keep(3, Linkage$.site(handle$0(),
                MethodHandles.lookup(), "", type$2(), ""), null); }
        catch (final LinkageError er) {
            link = Linkage$.keep(3, null, er); } }

    try {
        return (boolean)((CallSite)link.get()).getTarget().invokeExact(target,
            p1); }
    catch (final Throwable t) {
        throw Linkage$.pass(t); }
}

private static Float site$3 (Object target, Object p1)
{
    Linkage$ link = Linkage$.cells.get(4);

    if (link == null) {
        try {
            link = Linkage$.keep(4, Linkage$.site(handle$0(),
                MethodHandles.lookup(), "", type$3(), ""), null); }
        catch (final LinkageError er) {
            link = Linkage$.keep(4, null, er); } }

    try {
        // The result may be null, and contains compares it with Objects.equals.
        return (Float)((CallSite)link.get()).getTarget().invokeExact(target,
            p1); }
    catch (final Throwable t) {
        throw Linkage$.pass(t); }
}

private static MethodType type$3 ()
{
    return MethodType.methodType(Float.class, new Class<?>[]{Object.class,
                                                             Object.class});
}

private static short site$4 (Object target, Object p1)
{
    Linkage$ link = Linkage$.cells.get(5);

    if (link == null) {
        try {
            link = Linkage$.keep(5, Linkage$.site(handle$0(),
                MethodHandles.lookup(), "", type$4(), ""), null); }
        catch (final LinkageError er) {
            link = Linkage$.keep(5, null, er); } }

    try {
        // The call site returns a primitive short, and remove passes it on to m_.
        return (short)((CallSite)link.get()).getTarget().invokeExact(target,
            p1); }
    catch (final Throwable t) {
        throw Linkage$.pass(t); }
}

private static MethodType type$4 ()
{
    return MethodType.methodType(short.class, new Class<?>[]{Object.class,
                                                             Object.class});
}

private static void site$5 (Object target)
{
    Linkage$ link = Linkage$.cells.get(6);

    if (link == null) {
        try {
            link = Linkage$.keep(6, Linkage$.site(handle$0(),
                MethodHandles.lookup(), "", type$5(), ""), null); }
        catch (final LinkageError er) {
            link = Linkage$.keep(6, null, er); } }

    try {
        ((CallSite)link.get()).getTarget().invokeExact(target); }
    catch (final Throwable t) {
        throw Linkage$.pass(t); }
}

private static MethodType type$5 ()
{
    return MethodType.methodType(void.class, new Class<?>[]{Object.class});
}

private static final class Linkage$ {
    /**
     * There are seven slots, one for each cached link: slot 1 holds the bootstrap handle, and
     * slots 0 and 2 to 6 hold call sites.
     */
    static final AtomicReferenceArray<Linkage$> cells =
        new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage$ (Object v, LinkageError e) {
        value = v;
        error = e; }

    static Linkage$ keep (int i, Object o, LinkageError err) {
        // Only the first value stored in a slot sticks. Later callers get that stored value back
        // instead of their own.
        cells.compareAndSet(i, null, new Linkage$(o, err));
        return cells.get(i); }

    Object get () {
        // A stored error is rethrown on every read, so a failed link fails the same way each time.
        if (error != null) {
            throw error; }
        return value; }

    static Object site (MethodHandle bsm, Object... val) {
        try {
            final Object tmp = bsm.invokeWithArguments(val);
            if (!(tmp instanceof CallSite)) {
                throw new ClassCastException(); }
            // val[2] is the MethodType passed after the lookup and the name. The site is kept only
            // if its target has exactly that type.
            if (!((CallSite)tmp).getTarget().type().equals(val[2])) {
                throw new WrongMethodTypeException(); }
            return tmp; }
        catch (final Error e) {
            throw e; }
        catch (final Throwable t) {
            throw new BootstrapMethodError(t); } }

    static Object constant (MethodHandle bsm, Object... val) {
        try {
            // This rejects bootstraps that take fewer than two parameters or whose first parameter
            // is not a Lookup. The result then goes through identity on the class in val[2], which
            // casts it to that type.
            if (bsm.type().parameterCount() < 2 ||
                bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError(); }
            return MethodHandles.identity((Class<?>)val[2]).
                invoke(bsm.invokeWithArguments(val)); }
            catch (final Error e) {
                throw e; }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t); } }

    static LinkageError failure (ReflectiveOperationException e) {
        // A LinkageError that is already the cause is returned as is. Otherwise the exception kind
        // picks the error type, with IncompatibleClassChangeError as the fallback.
        if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause(); }
        LinkageError tmp =
            new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
            tmp = new IllegalAccessError(e.getMessage()); }
        if (e instanceof NoSuchMethodException) {
            tmp = new NoSuchMethodError(e.getMessage()); }
        if (e instanceof NoSuchFieldException) {
            tmp = new NoSuchFieldError(e.getMessage()); }
        // The new error's cause is the original cause if there is one, and otherwise the exception
        // itself.
        tmp.initCause(e.getCause() == null ? e : e.getCause());
        return tmp; }

    static <T extends Throwable> RuntimeException pass (Throwable e) throws T {
        // T is inferred as unchecked, so any throwable escapes unchanged. The RuntimeException
        // return type only lets callers write throw pass(t); no value is ever returned.
        throw (T)e; }}
}

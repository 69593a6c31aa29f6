/*
 * Provides an abstract, read-and-remove-only set view whose elements live in the THashMap held in
 * field b. Subclasses supply the iterator, the membership test a and the removal b, while this
 * class builds contains, remove, toArray, retainAll and toString on top of them. Size, emptiness,
 * clearing, array copying and StringBuilder appends go through method-handle call sites linked
 * lazily on first use. Each call site is cached in its own slot of CallSiteLinker.cells, and
 * bootstrap builds it by decoding its info string with a keystream derived from the call name.
 * Adding elements always throws UnsupportedOperationException.
 */
package gnu.trove.linkage;

import gnu.trove.map.hash.THashMap;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Set view over an {@link THashMap}; adding elements is not supported.
 */
abstract class eZ<E> extends AbstractSet<E> implements Set<E>, Iterable<E> {

    /**
     * Backing table shared with the owning map; the view holds the reference rather than a copy,
     * so changes through either side are visible to the other.
     */
    final THashMap b;

    eZ(THashMap table) {
        this.b = table;
    }

    abstract public Iterator<E> iterator();

    /**
     * Removal hook used by remove; subclasses return true only when the table actually changed.
     */
    abstract public boolean b(E item);

    /**
     * Membership hook used by contains.
     */
    abstract public boolean a(E item);

    /**
     * The cast to E is unchecked and erased, so it cannot fail here; unlike remove, any
     * ClassCastException raised inside a reaches the caller.
     */
    public boolean contains(Object item){
        return a((E) item);
    }

    /**
     * Returns false instead of propagating when b rejects an element of the wrong runtime type.
     */
    public boolean remove(Object item) {
        try {
            return b((E) item);
        }
        catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Empties the backing table itself through the linked clear call site, so the map loses these
     * entries as well.
     */
    public void clear() {
        invokeClear(b);
    }

    public boolean add(E e) {
        throw new UnsupportedOperationException();
    }

    /**
     * Size comes from the backing table via a linked call site, not from counting iterator
     * elements.
     */
    public int size() {
        return invokeSize(b);
    }

    /**
     * Fills an array sized from size(); the iterator must not yield more elements than size()
     * reports, or the index overruns the array.
     */
    public Object[] toArray() {
        int length = size();
        Object[] a = new Object[length];
        int i = 0;
        for (Iterator<E> it = iterator(); it.hasNext();) {
            a[i++] = it.next();
        }
        return a;
    }

    /**
     * Follows the Collection.toArray(T[]) contract: reuse a when it is large enough, otherwise
     * allocate a new array of exactly size() elements with a's component type.
     */
    public <T> T[] toArray(T[] a) {
        int length = size();
        // The new array is obtained from the linked copyOf call site, given the component type
        // returned by the componentType call site; for example a String[0] with five entries
        // yields a fresh String array of length five.
        if (a.length < length)
            a = (T[])invokeCopyOf(invokeComponentType(a.getClass()), length);
        int i = 0;
        // Loops on the count rather than hasNext, so the iterator must supply at least size()
        // elements or next() throws.
        for (Iterator<E> it = iterator(); i < length; ++i)
            a[i] = (T) it.next();
        // When a is longer than needed, the slot right after the last element is set to null, as
        // the toArray contract requires; later slots are left as they were.
        if (a.length > length)
            a[length] = null;
        return a;
    }

    public boolean isEmpty() {
        return invokeIsEmpty(b);
    }

    public boolean addAll(Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes through the iterator so the subclass's iterator removal keeps the table consistent
     * while iterating; returns true if at least one element was dropped.
     */
    public boolean retainAll(Collection<?> c) {
        boolean modified = false;
        for (Iterator<E> it = iterator(); it.hasNext();) {
            if (!c.contains(it.next())) {
                it.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Builds the text with linked StringBuilder call sites: an opening brace, each element
     * separated by text from bX$dz.y, then a closing brace.
     */
    public String toString() {
        Iterator<E> i = iterator();
        // An empty view returns bX$dz.y's text at once, without creating a builder.
        if (!i.hasNext())
            return bX$dz.y("");

        StringBuilder sb = new StringBuilder();
        invokeAppendChar(sb, '{');
        for (;;) {
            E e = i.next();
            // An element that is this view itself is replaced by text from bX$dz.y, which keeps a
            // self-containing view from recursing into its own toString.
            invokeAppendObject(sb, e == this ? bX$dz.y("") : e);
            if (!i.hasNext())
                return invokeToString(invokeAppendClose(sb, '}'));
            invokeAppendString(sb, bX$dz.y(""));
        }
    }

    /**
     * Bootstrap for every call site of this class: decodes info with a keystream keyed by name,
     * resolves the owner class and member it describes, and adapts the handle to the call site's
     * type.
     */
    private static Object bootstrap(MethodHandles.Lookup lk, String name, MethodType type, String info) {
        boolean done = false;
        MethodHandle target = null;
        Exception error = null;
        while (!done) {
            try {
                // done is set before the work starts, so an exception ends the loop after one
                // attempt and control falls through to the BootstrapMethodError.
                done = true;

                // key words are built from the first eight characters of name
                int[] gui = new int[4];
                // Each key word packs two characters, the higher index in the upper 16 bits; for
                // name characters 'a','b' this gives 0x62 << 16 | 0x61 = 0x00620061. The name must
                // have at least eight characters.
                gui[0] = name.charAt(1) << 16 | name.charAt(0);
                gui[1] = name.charAt(3) << 16 | name.charAt(2);
                gui[2] = name.charAt(5) << 16 | name.charAt(4);
                gui[3] = name.charAt(7) << 16 | name.charAt(6);

                char[] buf = info.toCharArray();

                int p0 = 0, p2 = 0, p4 = 0, p6 = 0;


                // The characters of info are processed in blocks of eight.
                for (int i = 0, n = buf.length; i < n; ++i) {
                    // At the start of each block, 48 mixing rounds advance two independent state
                    // pairs, p0/p2 and p4/p6, each round adding a key word plus the round number.
                    if (i % 8 == 0) {
                        for(int r = 0; r <= 47; ++r) {
                            p0 += p2 + ((p2 << 6) ^ (p2 >> 8)) + (gui[r % 4] + r);
                            p2 += p0 + ((p0 << 6) ^ (p0 >> 8)) + (gui[r % 4] + r);
                            p6 += p4 + ((p4 << 6) ^ (p4 >> 8)) + (gui[r % 4] + r);
                            p4 += p6 + ((p6 << 6) ^ (p6 >> 8)) + (gui[r % 4] + r);
                        }
                    }
                    // Within a block, positions 0 and 4 use the upper half of p2, 1 and 5 use p0,
                    // 2 and 6 use the upper half of p4, and 3 and 7 use p6.
                    switch (i % 8) {
                        case 0:
                            // The compound XOR narrows the int back to char, so only the low 16
                            // bits of the state value affect the character.
                            buf[i] ^= (p2 >> 16);
                            break;
                        case 1:
                            buf[i] ^= p0;
                            break;
                        case 2:
                            buf[i] ^= (p4 >> 16);
                            break;
                        case 3:
                            buf[i] ^= p6;
                            break;
                        case 4:
                            buf[i] ^= (p2 >> 16);
                            break;
                        case 5:
                            buf[i] ^= p0;
                            break;
                        case 6:
                            buf[i] ^= (p4 >> 16);
                            break;
                        case 7:
                            buf[i] ^= p6;
                            break;
                        default: break;
                    }
                }
                // decoded layout: opcode, owner length, owner, name length, name, descriptor
                int ownerLen = buf[1];
                // The owner class name occupies buf[1] characters starting at index 2, and is
                // resolved with Class.forName.
                Class c = Class.forName(new String(buf, 2, ownerLen));

                // The first decoded character selects the lookup: 0xB8 leads to findStatic, and
                // any other value to findVirtual; in both cases the receiver type is inferred from
                // the owner class.
                switch (buf[0]) {
                    case 0xB8: {
                        int nameLen = buf[ownerLen + 2];
                        // The descriptor fills the rest of the buffer; with ownerLen 5, nameLen 3
                        // and 20 characters in total, it starts at 11 and has 20 - 11 = 9
                        // characters.
                        int typeLen = buf.length - (ownerLen + nameLen + 3);
                        target = lk.findStatic(c,
                                new String(buf, ownerLen + 3, nameLen),
                                MethodType.fromMethodDescriptorString(new String(buf, ownerLen + nameLen + 3, typeLen), eZ.class.getClassLoader()));
                    }
                    break;

                    default: {
                        int nameLen = buf[ownerLen + 2];
                        int typeLen = buf.length - (ownerLen + nameLen + 3);
                        target = lk.findVirtual(c,
                                new String(buf, ownerLen + 3, nameLen),
                                MethodType.fromMethodDescriptorString(new String(buf, ownerLen + nameLen + 3, typeLen), eZ.class.getClassLoader()));
                    }
                }
                // asType adapts the resolved handle to the exact type the call site was linked
                // with, so invokeExact at the call site matches; an incompatible type throws here
                // and is caught below.
                target = target.asType(type);
            } catch (Exception e) {
                // The caught exception is stored but not attached to the error thrown after the
                // loop.
                error = e;
                continue;
            }
            // A ConstantCallSite fixes the target permanently, so each call site is resolved once.
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Each call site has its own fixed slot in CallSiteLinker.cells; slot 1 is reserved for the
     * bootstrap handle, which is why this sequence skips it.
     */
    private static final int clear__0 = 0;
    private static MethodType clearType() {
        return MethodType.methodType(void.class, Object.class);
    }

    /**
     * All the invoke helpers follow one pattern: read the cached slot, link on first use, then
     * call the target with invokeExact using the static argument types.
     */
    private static void invokeClear(Object o) {
        CallSiteLinker linked = CallSiteLinker.cells.get(clear__0);
        if (linked == null) {
            try {
                // Linking runs bootstrap through CallSiteLinker.site; the BootstrapMethodError it
                // produces is a LinkageError, so failures are caught here and cached.
                linked = CallSiteLinker.keep(clear__0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), null);
            } catch (LinkageError error) {
                // A cached failure makes every later call rethrow the same error without retrying
                // the link.
                linked = CallSiteLinker.keep(clear__0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            // pass rethrows the original throwable unchanged, including checked ones, without
            // wrapping it.
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Looks up bootstrap as a static method handle of this class once and caches it in slot 1, so
     * every call site shares it.
     */
    private static final MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(eZ.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching LinkageError so they
                // can be cached like linking failures.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match bootstrap's signature exactly: lookup, name, call site type and info string,
     * returning Object.
     */
    private static final MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static final int size__0 = 2;
    private static MethodType sizeType() {
        return MethodType.methodType(int.class, Object.class);
    }

    private static int invokeSize(Object o) {
        CallSiteLinker linked = CallSiteLinker.cells.get(size__0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(size__0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(size__0, null, error);
            }
        }
        try {
            return (int)((CallSite) linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static final int copyOf__0 = 3;
    private static MethodType copyOfType() {
        return MethodType.methodType(Object.class, Object.class, int.class);
    }

    private static Object invokeCopyOf(Object o, int i) {
        CallSiteLinker linked = CallSiteLinker.cells.get(copyOf__0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(copyOf__0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", copyOfType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(copyOf__0, null, error);
            }
        }
        try {
            return (Object)((CallSite) linked.get()).getTarget().invokeExact(o, i);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static final int componentType__0 = 4;
    private static MethodType componentType() {
        return MethodType.methodType(Class.class, Object.class);
    }

    private static Class invokeComponentType(Object o) {
        CallSiteLinker linked = CallSiteLinker.cells.get(componentType__0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(componentType__0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", componentType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(componentType__0, null, error);
            }
        }
        try {
            return (Class)((CallSite) linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static final int isEmpty__0 = 5;
    private static MethodType isEmptyType() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    private static boolean invokeIsEmpty(Object o) {
        CallSiteLinker linked = CallSiteLinker.cells.get(isEmpty__0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(isEmpty__0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(isEmpty__0, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static final int append__0 = 6;
    private static MethodType appendCharType() {
        return MethodType.methodType(StringBuilder.class, Object.class, char.class);
    }

    private static StringBuilder invokeAppendChar(Object o, char i) {
        CallSiteLinker linked = CallSiteLinker.cells.get(append__0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(append__0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(append__0, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) linked.get()).getTarget().invokeExact(o, i);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static final int append__1 = 7;
    private static MethodType appendObjectType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    private static StringBuilder invokeAppendObject(Object o, Object j) {
        CallSiteLinker linked = CallSiteLinker.cells.get(append__1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(append__1, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(append__1, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) linked.get()).getTarget().invokeExact(o, j);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static final int toString__0 = 8;
    private static MethodType toStringType() {
        return MethodType.methodType(String.class, Object.class);
    }

    private static String invokeToString(Object o) {
        CallSiteLinker linked = CallSiteLinker.cells.get(toString__0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(toString__0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(toString__0, null, error);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Uses the same method type as invokeAppendChar but a separate slot, so it gets its own call
     * site with its own name and info.
     */
    private static final int append__0$Close = 9;
    private static StringBuilder invokeAppendClose(Object o, char c) {
        CallSiteLinker linked = CallSiteLinker.cells.get(append__0$Close);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(append__0$Close, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(append__0$Close, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) linked.get()).getTarget().invokeExact(o, c);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    /**
     * Shares appendObjectType with invokeAppendObject yet keeps a distinct slot and call site.
     */
    private static final int append__1$String = 10;
    private static StringBuilder invokeAppendString(Object o, Object s) {
        CallSiteLinker linked = CallSiteLinker.cells.get(append__1$String);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(append__1$String, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(append__1$String, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) linked.get()).getTarget().invokeExact(o, s);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, so failures are
     * remembered as well as successes.
     */
    private static final class CallSiteLinker {
        final Object v;
        final LinkageError e;
        /**
         * Eleven slots match indices 0 through 10 used by the constants above; an atomic array
         * lets threads race to link without locks.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(11);

        CallSiteLinker(Object object, LinkageError failure) {
            v = object;
            e = failure;
        }

        /**
         * Always returns non-null if arguments are good.
         */
        static CallSiteLinker keep(int i, Object site, LinkageError error) {
            // compareAndSet keeps the first stored result if two threads link at once; the
            // returned cell is whichever won, so every caller sees the same call site or error.
            cells.compareAndSet(i, null, new CallSiteLinker(site, error));
            return cells.get(i);
        }

        /**
         * Rethrows the cached linkage error on every access, or returns the stored value.
         */
        Object get() {
            if (e != null)
                throw e;
            return v;
        }

        /**
         * Invokes the bootstrap handle with lookup, name, type and info, and checks that the
         * result is a CallSite whose target type equals the requested type in args[2].
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                // A type mismatch is rejected here, because invokeExact at the call site would
                // otherwise fail on every call.
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Runs a handle whose first parameter must be a Lookup and which has at least two
         * parameters, then passes its result through an identity handle for the class in args[2],
         * so the value is checked against that class.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 ||
                        handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class) args[2])
                        .invoke(handle.invokeWithArguments(args));
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Prefers a LinkageError already set as the cause; otherwise maps the reflective exception
         * to the closest LinkageError subtype, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return ((LinkageError) ex.getCause());
            LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                le = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                le = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                le = new NoSuchFieldError(ex.getMessage());
            // The cause is the original exception's cause when it has one, and otherwise the
            // exception itself.
            le.initCause(ex.getCause() == null ? ex : ex.getCause());
            return le;
        }

        /**
         * The cast to T is erased at run time, so the throwable is rethrown as-is; the
         * RuntimeException return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

/*
 * Presents the int values held by a backing K as a collection view of type g_2, with adding
 * refused through UnsupportedOperationException. Reads such as size, membership, array copies,
 * clearing and per-value callbacks go to K through per-operation static helpers. Each helper links
 * a CallSite on first use via a bootstrap method of P, then caches the site, or its LinkageError,
 * in a shared 21-cell table and calls its target with invokeExact. Removals either scan K's value
 * and key arrays directly or go through the iterator from b(). Slots whose key is one of the two
 * aa marker objects are treated as holding no value.
 */
package gnu.trove.f.a;

import gnu.trove.f.linkage.R;
import gnu.trove.g_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Keeps no state besides b; every method either reads K's arrays or passes that same K to a
 * helper.
 */
public class P implements g_2 {
    /**
     * Backing store read directly by c(int) and d(int[]), where s holds values and d holds keys at
     * matching indices. a() returns its t, and it is the first argument to every call-site helper
     * that takes K.
     */
    public final K b;

    /**
     * Stores the given K by reference, so this view works on the caller's live K.
     */
    P(K backing) {
        b = backing;
    }

    @Override
    public gnu.trove.d.Q b() {
        return new R(this);
    }

    @Override
    public int a() {
        return b.t;
    }

    @Override
    public int size() {
        return sizeSite(b);
    }

    @Override
    public boolean isEmpty() {
        return 0 == isEmptySite(b);
    }

    @Override
    public boolean a(final int entry) {
        return containsSite(b, entry);
    }

    @Override
    public int[] c() {
        return (int[]) toArraySite(b);
    }

    @Override
    public int[] a(final int[] dest) {
        return (int[]) toArrayIntoSite(b, dest);
    }

    @Override
    public boolean b(final int entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(final int entry) {
        final int[] values = b.s;
        final Object[] keys = b.d;
        int index = values.length;
        while (index-- > 0) {
            if (keys[index] != gnu.trove.c.a.aa.p_2
                    && keys[index] != gnu.trove.c.a.aa.e
                    && entry == values[index]) {
                // Removal goes through cell 6 with the slot index, and the method returns at once,
                // so the loop never reads the arrays after a removal.
                removeAtSite(b, index);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean a(final Collection<?> collection) {
        for (final Object entry : collection) {
            if (entry instanceof Integer) {
                // Unboxing goes through its own call site in cell 7, and the lookup through cell
                // 8.
                final int candidate = unboxSite((Integer) entry);
                if (!containsBoxedValueSite(b, candidate)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(final g_2 collection) {
        final gnu.trove.d.Q iterator = collection.b();
        while (iterator.hasNext()) {
            if (!containsElementSite(b, iterator.a())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(final int[] values) {
        for (final int source : values) {
            if (!containsArrayElementSite(b, source)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(final Collection<? extends Integer> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(final g_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(final int[] values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(final Collection<?> collection) {
        boolean changed = false;
        final gnu.trove.d.Q iterator = b();
        while (iterator.hasNext()) {
            if (!collection.contains(boxSite(iterator.a()))) {
                iterator.remove();
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean c(final g_2 collection) {
        // Retaining a view within itself removes nothing, so this returns false early without
        // iterating.
        if (this == collection) {
            return false;
        }
        boolean changed = false;
        final gnu.trove.d.Q iterator = b();
        while (iterator.hasNext()) {
            // Membership is tested with the other g_2's a(int), so its own rules decide what
            // counts as present.
            if (!collection.a(iterator.a())) {
                iterator.remove();
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(final int[] values) {
        boolean changed = false;
        sortSite(values);
        final int[] entries = b.s;
        final Object[] keys = b.d;
        // Indexes both arrays by keys.length, the reverse of c(int), so the value array must be at
        // least as long as the key array.
        int index = keys.length;
        while (index-- > 0) {
            if (keys[index] != gnu.trove.c.a.aa.p_2
                    && keys[index] != gnu.trove.c.a.aa.e
                    && binarySearchSite(values, entries[index]) < 0) {
                // The scan keeps going after a removal, reading later slots from the same s and d
                // references taken before the loop; this removal uses cell 14, a separate site
                // from the one in c(int).
                removeSlotSite(b, index);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(final Collection<?> collection) {
        boolean changed = false;
        for (final Object entry : collection) {
            if (entry instanceof Integer
                    && c(unboxElementSite((Integer) entry))) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(final g_2 collection) {
        // Removing a view from itself is handled by clear() without iterating, and returns true
        // even when the view was already empty.
        if (this == collection) {
            clear();
            return true;
        }
        boolean changed = false;
        final gnu.trove.d.Q iterator = collection.b();
        while (iterator.hasNext()) {
            // Each value of the other collection removes at most one matching slot through c(int).
            if (c(iterator.a())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean e(final int[] values) {
        boolean changed = false;
        int index = values.length;
        while (index-- > 0) {
            if (c(values[index])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        clearSite(b);
    }

    @Override
    public boolean a(final gnu.trove.g.R procedure) {
        return forEachSite(b, procedure);
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(ab$n.R(""));
        forEachAppendSite(b, new Q(this, buffer));
        appendSite(buffer, ab$n.R(""));
        return toStringSite(buffer);
    }

    /** Lazily linked call sites, one cell per site; a failed link is kept and rethrown on every use. */
    private static final class CallSiteLink {
        /**
         * One cell per linked item, each helper using a fixed index: cell 1 holds the bootstrap
         * handle and cells 0 and 2 to 20 hold call sites, which is why there are 21 cells. A null
         * cell means nothing is linked there yet.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(21);
        /**
         * Every caller of keep sets exactly one of value and error, leaving the other null.
         */
        final Object value;
        final LinkageError error;

        CallSiteLink(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: compareAndSet stores only into an empty cell, and the re-read returns
         * whatever is stored, so threads racing to link the same cell all end up with one shared
         * link. A losing thread may still have run its own bootstrap before discarding the result.
         */
        static CallSiteLink keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLink(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is rethrown as the same error object on every later use, so a cell
            // that failed to link never retries.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args follow the order lookup, name, type, extra, so args[2] is the MethodType the helper
         * will call with. The result must be a CallSite whose target type equals that type
         * exactly; otherwise ClassCastException or WrongMethodTypeException is raised and, not
         * being an Error, wrapped in BootstrapMethodError, which helpers catch as a LinkageError
         * and store.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective failure into a LinkageError: a cause that already is one is returned
         * as it stands. Otherwise IncompatibleClassChangeError is the default, replaced by
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError for those exception types, and
         * its cause is the exception's cause, or the exception itself when it has none.
         */
        static LinkageError failure(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Decodes the packed owner, name and descriptor of the target and binds it as a constant call site.
    private static Object resolveBootstrap(final MethodHandles.Lookup lookup, final String encryptedReferences, final MethodType erasedType, final String encryptedDescriptor) {
        boolean cached = false;
        Object resolved = null;
        boolean recovered = false;
        Exception failure = null;
        // The loop body runs at most once: recovered is set true before any work, so an exception
        // stored in failure ends the loop through continue and leads to a BootstrapMethodError
        // with no cause attached.
        while (!recovered) {
            MethodHandle handle;
            try {
                recovered = true;
                int left1 = 0;
                int left2 = 0;
                int right1 = 0;
                int right2 = 0;
                // The key is four ints built from the first eight chars of encryptedReferences,
                // each pairing a high and a low char; chars 0x0001 at position 0 and 0x0002 at
                // position 1 give key[0] = 0x00020001. A string shorter than eight chars throws
                // inside the try and fails the link.
                final int[] key = new int[4];
                final char[] references = encryptedReferences.toCharArray();
                key[0] = (references[1] << 16) | references[0];
                key[1] = (references[3] << 16) | references[2];
                key[2] = (references[5] << 16) | references[4];
                key[3] = (references[7] << 16) | references[6];
                final char[] reference = encryptedDescriptor.toCharArray();
                // At the start of each block of eight chars, 48 mixing rounds advance the four
                // state words, each round adding key[pass % 4] + pass. The state is never reset,
                // so each block continues from the previous block's state.
                for (int index = 0, length = reference.length; index < length; index++) {
                    if (index % 8 == 0) {
                        for (int pass = 0; pass <= 47; pass++) {
                            left2 += left1 + (left1 << 6 ^ left1 >> 8) + (key[pass % 4] + pass);
                            left1 += left2 + (left2 << 6 ^ left2 >> 8) + (key[pass % 4] + pass);
                            right2 += right1 + (right1 << 6 ^ right1 >> 8) + (key[pass % 4] + pass);
                            right1 += right2 + (right2 << 6 ^ right2 >> 8) + (key[pass % 4] + pass);
                        }
                    }
                    // Each char is XORed with 16 bits of state: positions 0 and 4 with the high
                    // half of left1, 1 and 5 with left2, 2 and 6 with the high half of right1, 3
                    // and 7 with right2. The compound assignment narrows to char, so only the low
                    // 16 bits of each operand take effect.
                    switch (index % 8) {
                        case 0:
                        case 4: {
                            reference[index] ^= left1 >> 16;
                            break;
                        }
                        case 1:
                        case 5: {
                            reference[index] ^= left2;
                            break;
                        }
                        case 2:
                        case 6: {
                            reference[index] ^= right1 >> 16;
                            break;
                        }
                        case 3:
                        case 7: {
                            reference[index] ^= right2;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // The resulting chars hold a kind char, the owner name length n, n chars of owner
                // name, the method name length m, m chars of name, then the descriptor to the end.
                // With n = 5, the owner spans chars 2 to 6, m sits at 7, the name starts at 8 and
                // the descriptor at 8 + m.
                final Class<?> owner = Class.forName(new String(reference, 2, reference[1]));
                final MethodHandle found;
                // Kind 184 selects a static lookup and any other value a virtual one, whose handle
                // takes the receiver as its leading parameter. Both search owner with the
                // bootstrap's lookup and parse the descriptor with P's class loader.
                switch (reference[0]) {
                    case 184: {
                        found = lookup.findStatic(owner, new String(reference, reference[1] + 3, reference[reference[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(reference, reference[1] + reference[reference[1] + 2] + 3, reference.length - (reference[1] + reference[reference[1] + 2] + 3)), P.class.getClassLoader()));
                        break;
                    }
                    default: {
                        found = lookup.findVirtual(owner, new String(reference, reference[1] + 3, reference[reference[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(reference, reference[1] + reference[reference[1] + 2] + 3, reference.length - (reference[1] + reference[reference[1] + 2] + 3)), P.class.getClassLoader()));
                        break;
                    }
                }
                // asType adapts the found handle to erasedType, for example (Object)int for
                // sizeSite, so the exact-type check in CallSiteLink.site passes; an impossible
                // adaptation throws and fails the link.
                handle = found.asType(erasedType);
            } catch (final Exception exception) {
                failure = exception;
                continue;
            }
            // ConstantCallSite fixes the target for good, so the cached site in a cell always
            // calls the same method.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Pattern shared by every helper below: read its fixed cell, and on first use link a site with
     * the given MethodType and store it, or store the LinkageError so later calls fail the same
     * way. invokeExact needs argument and result types to match that MethodType exactly, here
     * (Object)int, which is why K is passed as Object and the result cast to int.
     */
    private static int sizeSite(final Object argument0) {
        CallSiteLink link = CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            // Any throwable from the target, checked or not, leaves through CallSiteLink.pass
            // unchanged.
            return (int) ((CallSite) link.get()).getTarget().invokeExact(argument0);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the bootstrap MethodHandle itself, a static method of P with bootstrapType's
     * shape, found through P's own lookup. A ReflectiveOperationException is turned into a
     * LinkageError by CallSiteLink.failure before being stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(P.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException exception) {
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(exception));
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // Gives (Lookup, String, MethodType, String)Object, the same parameter shape as
        // resolveBootstrap.
        final Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType objectToIntType() {
        final Class<?>[] types = {Object.class};
        return MethodType.methodType(int.class, types);
    }

    /**
     * Cell 2 shares the (Object)int type with sizeSite but links its own site, so each operation
     * resolves its own target.
     */
    private static int isEmptySite(final Object argument0) {
        CallSiteLink link = CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(argument0);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Cell 3, typed (Object, int)boolean; containsBoxedValueSite, containsElementSite and
     * containsArrayElementSite share this type yet each keep a separate cell.
     */
    private static boolean containsSite(final Object argument0, final int argument1) {
        CallSiteLink link = CallSiteLink.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBooleanType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(argument0, argument1);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodType objectIntToBooleanType() {
        final Class<?>[] types = {Object.class, int.class};
        return MethodType.methodType(boolean.class, types);
    }

    /**
     * Cell 4 takes K alone and returns a new int[] from the target.
     */
    private static int[] toArraySite(final Object argument0) {
        CallSiteLink link = CallSiteLink.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntArrayType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(4, null, error);
            }
        }
        try {
            return (int[]) ((CallSite) link.get()).getTarget().invokeExact(argument0);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodType objectToIntArrayType() {
        final Class<?>[] types = {Object.class};
        return MethodType.methodType(int[].class, types);
    }

    /**
     * Cell 5 passes K and the caller's destination array in that order.
     */
    private static int[] toArrayIntoSite(final Object argument0, final int[] argument1) {
        CallSiteLink link = CallSiteLink.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntArrayToIntArrayType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(5, null, error);
            }
        }
        try {
            return (int[]) ((CallSite) link.get()).getTarget().invokeExact(argument0, argument1);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodType objectIntArrayToIntArrayType() {
        final Class<?>[] types = {Object.class, int[].class};
        return MethodType.methodType(int[].class, types);
    }

    /**
     * Cell 6 has a void type, so the target is called as a statement and no result is read.
     */
    private static void removeAtSite(final Object argument0, final int argument1) {
        CallSiteLink link = CallSiteLink.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(6, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(argument0, argument1);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodType objectIntToVoidType() {
        final Class<?>[] types = {Object.class, int.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Cell 7 takes the Integer as Object to match the (Object)int type exactly.
     */
    private static int unboxSite(final Object argument0) {
        CallSiteLink link = CallSiteLink.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLink.keep(7, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(7, null, error);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(argument0);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Cell 8, used only by a(Collection) after unboxing.
     */
    private static boolean containsBoxedValueSite(final Object argument0, final int argument1) {
        CallSiteLink link = CallSiteLink.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLink.keep(8, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBooleanType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(8, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(argument0, argument1);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Cell 9, used only by a(g_2) for each value from the other iterator.
     */
    private static boolean containsElementSite(final Object argument0, final int argument1) {
        CallSiteLink link = CallSiteLink.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLink.keep(9, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBooleanType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(9, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(argument0, argument1);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Cell 10, used only by b(int[]) for each array element.
     */
    private static boolean containsArrayElementSite(final Object argument0, final int argument1) {
        CallSiteLink link = CallSiteLink.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLink.keep(10, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBooleanType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(10, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(argument0, argument1);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Cell 11, typed (int)Integer; c(Collection) needs a boxed value because Collection.contains
     * takes an Object.
     */
    private static Integer boxSite(final int argument0) {
        CallSiteLink link = CallSiteLink.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLink.keep(11, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(11, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) link.get()).getTarget().invokeExact(argument0);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodType intToIntegerType() {
        final Class<?>[] types = {int.class};
        return MethodType.methodType(Integer.class, types);
    }

    /**
     * Cell 12, typed (int[])void; it receives the caller's array from d(int[]) as is.
     */
    private static void sortSite(final int[] argument0) {
        CallSiteLink link = CallSiteLink.cells.get(12);
        if (link == null) {
            try {
                link = CallSiteLink.keep(12, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", intArrayToVoidType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(12, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(argument0);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodType intArrayToVoidType() {
        final Class<?>[] types = {int[].class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Cell 13 returns an int whose sign d(int[]) reads: negative means the value was not found.
     */
    private static int binarySearchSite(final int[] argument0, final int argument1) {
        CallSiteLink link = CallSiteLink.cells.get(13);
        if (link == null) {
            try {
                link = CallSiteLink.keep(13, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", intArrayIntToIntType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(13, null, error);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(argument0, argument1);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodType intArrayIntToIntType() {
        final Class<?>[] types = {int[].class, int.class};
        return MethodType.methodType(int.class, types);
    }

    /**
     * Cell 14, same (Object, int)void type as removeAtSite but a separate site used only by
     * d(int[]).
     */
    private static void removeSlotSite(final Object argument0, final int argument1) {
        CallSiteLink link = CallSiteLink.cells.get(14);
        if (link == null) {
            try {
                link = CallSiteLink.keep(14, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(14, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(argument0, argument1);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Cell 15, used only by d(Collection), apart from the unbox site in cell 7.
     */
    private static int unboxElementSite(final Object argument0) {
        CallSiteLink link = CallSiteLink.cells.get(15);
        if (link == null) {
            try {
                link = CallSiteLink.keep(15, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(15, null, error);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(argument0);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Cell 16 takes K alone with a void result, for clear().
     */
    private static void clearSite(final Object argument0) {
        CallSiteLink link = CallSiteLink.cells.get(16);
        if (link == null) {
            try {
                link = CallSiteLink.keep(16, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(16, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(argument0);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodType objectToVoidType() {
        final Class<?>[] types = {Object.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Cell 17 passes K and the caller's procedure, both typed as Object.
     */
    private static boolean forEachSite(final Object argument0, final Object argument1) {
        CallSiteLink link = CallSiteLink.cells.get(17);
        if (link == null) {
            try {
                link = CallSiteLink.keep(17, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBooleanType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(17, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(argument0, argument1);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodType objectObjectToBooleanType() {
        final Class<?>[] types = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, types);
    }

    /**
     * Cell 18, same (Object, Object)boolean type as forEachSite but its own site; toString ignores
     * its result.
     */
    private static boolean forEachAppendSite(final Object argument0, final Object argument1) {
        CallSiteLink link = CallSiteLink.cells.get(18);
        if (link == null) {
            try {
                link = CallSiteLink.keep(18, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBooleanType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(18, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(argument0, argument1);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Cell 19 returns a StringBuilder that toString discards, reading the same buffer it passed
     * in.
     */
    private static StringBuilder appendSite(final Object argument0, final Object argument1) {
        CallSiteLink link = CallSiteLink.cells.get(19);
        if (link == null) {
            try {
                link = CallSiteLink.keep(19, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToStringBuilderType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(19, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(argument0, argument1);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodType objectObjectToStringBuilderType() {
        final Class<?>[] types = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, types);
    }

    /**
     * Cell 20 turns the finished buffer into the String that toString returns.
     */
    private static String toStringSite(final Object argument0) {
        CallSiteLink link = CallSiteLink.cells.get(20);
        if (link == null) {
            try {
                link = CallSiteLink.keep(20, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(argument0);
        } catch (final Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodType objectToStringType() {
        final Class<?>[] types = {Object.class};
        return MethodType.methodType(String.class, types);
    }
}

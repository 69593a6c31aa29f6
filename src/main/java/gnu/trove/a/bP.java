/*
 * Presents a map's entries as a Set view that supports reading and removal but not insertion. Size
 * comes straight from the map's inner store a.b. Emptiness, key lookup, value fetch, key-to-int
 * conversion and clearing go through method-handle call sites that are linked lazily. Each site*
 * helper reads its slot in LinkageCell.cells, links it through bootstrap on first use, caches
 * either the call site or the LinkageError, then invokes the target exactly. Removal first needs
 * contains to succeed, then turns the boxed key into an int before handing it to a.b.
 */
package gnu.trove.a;

import gnu.trove.charshort.bQ;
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

public class bP extends AbstractSet {
    /**
     * Backing map that every view operation reads or changes through this reference.
     */
    public final bO a;

    bP(final bO map) {
        super();
        this.a = map;
    }


    @Override
    public int size() {
        // Size is read from the inner store directly, unlike isEmpty, which goes through a linked
        // call site on the map.
        return a.b.size();
    }

    @Override
    public boolean isEmpty() {
        return siteIsEmpty(a);
    }

    @Override
    public boolean contains(final Object o) {
        // Only Map.Entry objects can be members; null and any other object give false.
        if (o instanceof Map.Entry) {
            final Object k = ((Map.Entry<?, ?>)o).getKey();
            final Object v = ((Map.Entry<?, ?>)o).getValue();
            // The key is checked first, so siteGet is only reached for a present key.
            // Objects.equals then compares values, so null matches null. Example: entry (3, 'x')
            // matches only when key 3 is present and its looked-up Character equals 'x'.
            return siteContainsKey(a, k) &&
                    java.util.Objects.equals(siteGet(a, k), v);
        }
        return false;
    }

    @Override
    public Iterator<Map.Entry<Integer, Character>> iterator() {
        return new bQ(this);
    }

    public boolean a(final Map.Entry<Integer, Character> t) {
        // Insertion through the view is rejected, and add routes here, so both fail the same way.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(final Object o) {
        boolean modified = false;
        // Removal happens only when both key and value match. An entry with the right key but a
        // different value leaves the map unchanged and returns false.
        if (contains(o)) {
            //noinspection unchecked
            final Integer k = (Integer)((Map.Entry)o).getKey();
            // The boxed key is turned into a primitive int through a linked call before it is
            // passed to a.b.g_.
            a.b.g_(siteKeyToInt(a, k));
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean addAll(final Collection c) {
        // Bulk insertion is refused, the same as add.
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // Clearing goes through a linked call site on the map rather than through the iterator.
        siteClear(a);
    }

    @Override
    public boolean add(final Object o) {
        //noinspection unchecked
        return a((Map.Entry<Integer, Character>)o);
    }

    // Bootstrap for the call sites below: decodes the target class, name and descriptor from the description and links it.
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String thunk, final MethodType type, final String description) {
        int unusedCounter = 0;
        Object unusedResult = null;
        // The loop body runs at most once. Because state is set to 2 before any work, a caught
        // exception leaves the loop and ends in BootstrapMethodError instead of retrying.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int b0 = 0;
                int b1 = 0;
                int b2 = 0;
                int b3 = 0;
                final int[] key = new int[4];
                final char[] thunkChars = thunk.toCharArray();
                // The first eight characters of the name form the key, two chars per int with the
                // odd-index char in the high half. A name shorter than eight chars throws inside
                // the try and so fails linking.
                key[0] = thunkChars[1] << 16 | thunkChars[0];
                key[1] = thunkChars[3] << 16 | thunkChars[2];
                key[2] = thunkChars[5] << 16 | thunkChars[4];
                key[3] = thunkChars[7] << 16 | thunkChars[6];
                final char[] chars = description.toCharArray();
                final int length = chars.length;
                // Each description char is XORed with 16 bits taken from one of four running
                // accumulators. Before every block of eight chars, 48 key-driven mixing rounds
                // update all four, so each result depends on both the char's position and the key.
                for (int i = 0; i < length; ++i) {
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; ++j) {
                            b1 += b0 + (b0 << 6 ^ b0 >> 8) + (key[j % 4] + j);
                            b0 += b1 + (b1 << 6 ^ b1 >> 8) + (key[j % 4] + j);
                            b3 += b2 + (b2 << 6 ^ b2 >> 8) + (key[j % 4] + j);
                            b2 += b3 + (b3 << 6 ^ b3 >> 8) + (key[j % 4] + j);
                        }
                    }
                    // Positions 0 and 4 use b0, 1 and 5 use b1, 2 and 6 use b2, and 3 and 7 use
                    // b3. Even positions take the high 16 bits; odd positions take the low 16 bits
                    // through the char cast.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char)(b0 >> 16 ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char)(b1 ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char)(b2 >> 16 ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char)(b3 ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char)(b0 >> 16 ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char)(b1 ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char)(b2 >> 16 ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char)(b3 ^ chars[i]);
                            break;
                        default:
                            break;
                    }
                }
                // In the decoded layout, char 1 holds the class name length and the name starts at
                // index 2. Example: with chars[1] == 5, the class name is chars[2..6], chars[7]
                // holds the method name length, the method name starts at index 8, and everything
                // after it is the method descriptor.
                final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // Char 0 is a kind tag: one value selects a static method and any other value a
                // virtual one, whose receiver becomes the handle's first parameter.
                switch (chars[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), bP.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), bP.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type. It throws if the two
                // cannot be matched, and that also ends in BootstrapMethodError.
                handle = found.asType(type);
            } catch (final Exception e) {
                failure = e;
                continue;
            }
            // ConstantCallSite fixes the target, so each slot is linked once and its target never
            // changes afterward.
            return new ConstantCallSite(handle);
        }
        final Exception t = failure;
        throw new BootstrapMethodError();
    }

    private static boolean siteIsEmpty(final Object map) {
        // Slot 0 holds this site; a null slot means it has not been linked yet.
        LinkageCell site = LinkageCell.cells.get(0);
        if (site == null) {
            try {
                //noinspection JavaLangInvokeHandleSignature
                site = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), null);
            } catch (final LinkageError e) {
                // A linking error is cached too, so later calls rethrow it from get instead of
                // trying to link again.
                site = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match the site type exactly, which is why the
            // argument is passed as an Object and the result is cast to boolean.
            return (boolean)((CallSite)site.get()).getTarget().invokeExact(map);
        } catch (final Throwable e) {
            // pass rethrows any throwable unchanged, including checked ones, without wrapping it.
            throw LinkageCell.<RuntimeException>pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle that all call sites share. Reflective failures are
        // turned into LinkageErrors by failure so they can be cached the same way.
        LinkageCell linkage = LinkageCell.cells.get(1);
        if (linkage == null) {
            try {
                //noinspection JavaLangInvokeMethodHandleSignature
                linkage = LinkageCell.keep(1, MethodHandles.lookup().findStatic(bP.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException re) {
                linkage = LinkageCell.keep(1, null, LinkageCell.failure(re));
            } catch (final LinkageError e) {
                linkage = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // This type must match bootstrap's parameter and return types exactly, or findStatic
        // fails.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType isEmptyType() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    private static boolean siteContainsKey(final Object map, final Object key) {
        // Slot 2 uses the same link-then-invoke pattern as siteIsEmpty, with a (map, key) site
        // type.
        LinkageCell site = LinkageCell.cells.get(2);
        if (site == null) {
            try {
                //noinspection JavaLangInvokeHandleSignature
                site = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (final LinkageError e) {
                site = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (boolean)((CallSite)site.get()).getTarget().invokeExact(map, key);
        } catch (final Throwable e) {
            throw LinkageCell.<RuntimeException>pass(e);
        }
    }

    private static MethodType containsType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    private static boolean siteValueEquals(final Object current, final Object value) {
        LinkageCell site = LinkageCell.cells.get(3);
        if (site == null) {
            try {
                //noinspection JavaLangInvokeHandleSignature
                site = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (final LinkageError e) {
                site = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (boolean)((CallSite)site.get()).getTarget().invokeExact(current, value);
        } catch (final Throwable e) {
            throw LinkageCell.<RuntimeException>pass(e);
        }
    }

    private static Character siteGet(final Object map, final Object key) {
        // Slot 4's target returns a boxed Character, matching getType, so the exact invocation
        // casts to Character.
        LinkageCell t = LinkageCell.cells.get(4);
        if (t == null) {
            try {
                //noinspection JavaLangInvokeHandleSignature
                t = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", getType(), ""), null);
            } catch (final LinkageError e) {
                t = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (Character)((CallSite)t.get()).getTarget().invokeExact(map, key);
        } catch (final Throwable v) {
            throw LinkageCell.<RuntimeException>pass(v);
        }
    }

    private static MethodType getType() {
        return MethodType.methodType(Character.class, Object.class, Object.class);
    }

    private static int siteKeyToInt(final Object map, final Object key) {
        // Slot 5's target returns a primitive int, so the cast must be to int and not to Integer.
        LinkageCell site = LinkageCell.cells.get(5);
        if (site == null) {
            try {
                //noinspection JavaLangInvokeHandleSignature
                site = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", keyToIntType(), ""), null);
            } catch (final LinkageError e) {
                site = LinkageCell.keep(5, null, e);
            }
        }
        try {
            return (int)((CallSite)site.get()).getTarget().invokeExact(map, key);
        } catch (final Throwable e) {
            throw LinkageCell.<RuntimeException>pass(e);
        }
    }

    private static MethodType keyToIntType() {
        return MethodType.methodType(int.class, Object.class, Object.class);
    }

    private static void siteClear(final Object map) {
        // Slot 6 has a void site type, so the invokeExact call is used as a statement with no
        // cast.
        LinkageCell site = LinkageCell.cells.get(6);
        if (site == null) {
            try {
                //noinspection JavaLangInvokeHandleSignature
                site = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), null);
            } catch (final LinkageError e) {
                site = LinkageCell.keep(6, null, e);
            }
        }
        try {
            ((CallSite)site.get()).getTarget().invokeExact(map);
        } catch (final Throwable e) {
            throw LinkageCell.<RuntimeException>pass(e);
        }
    }

    private static MethodType clearType() {
        return MethodType.methodType(void.class, Object.class);
    }

    // Caches each linked call site, or the error from linking it, by slot.
    private static final class LinkageCell {
        /**
         * Holds seven slots, indices 0 to 6, one per linked item used by the helpers above.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(7);
        final Object value;
        final LinkageError error;

        private LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first cell stored at a slot win. A thread that loses the
         * race gets the winner's cell back, so all callers share one site or one error.
         */
        static LinkageCell keep(final int i, final Object value, final LinkageError error) {
            cells.compareAndSet(i, null, new LinkageCell(value, error));
            return cells.get(i);
        }

        Object get() {
            // A cached failure is rethrown on every use, not only the first.
            if (error != null)
                throw error;
            else
                return value;
        }

        static Object site(final MethodHandle handle, final Object... args) {
            Object ret;
            try {
                ret = handle.invokeWithArguments(args);
                if (!(ret instanceof CallSite))
                    throw new ClassCastException();
                // args[2] is the expected MethodType, so a call site of any other type is rejected
                // before it can be cached.
                if (!((CallSite)ret).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
            } catch (final Error e) {
                throw e;
            } catch (final Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return ret;
        }

        static Object constant(final MethodHandle handle, final Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned unchanged. Otherwise the
            // exception type picks the matching error, with IncompatibleClassChangeError as the
            // default.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                err = new NoSuchFieldError(e.getMessage());
            // The original cause, or the exception itself if it has none, is attached so the
            // reflective problem stays visible.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
            // Erasure makes this cast unchecked, so checked throwables escape without a throws
            // clause. The RuntimeException return type lets callers write throw pass(e).
            throw (T)e;
        }
    }
}

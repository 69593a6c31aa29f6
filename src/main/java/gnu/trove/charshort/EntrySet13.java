/*
 * Presents a map's entries as a Set whose entries have Integer keys and Object values, backed by
 * the map passed in as owner. size reads owner.b directly, iteration creates an EntryIterator18,
 * and isEmpty, contains, remove and clear go through private link methods. Each link method
 * resolves its call site once through the private bootstrap method and caches it, or its linkage
 * error, in one slot of a six-slot atomic array shared by every instance. Adding entries always
 * throws UnsupportedOperationException.
 */
package gnu.trove.charshort;

import gnu.trove.a.cj;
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

// Set view of the entries in the map

public class EntrySet13 extends AbstractSet<Map.Entry<Integer,Object>> {
    /**
     * The backing map, also read by every EntryIterator18 created from this set through owner.b.
     */
    public final cj owner;

    public EntrySet13(cj owner) {
        this.owner = owner;
    }

/** {@inheritDoc} */
    @Override
    public int size() {
        // Size comes straight from owner.b and not through a linked handle.
        return this.owner.b.size();
    }

/** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
        // Goes through the handle cached in slot 0.
        return isEmptyLink(this.owner);
    }

/** {@inheritDoc} */
    @Override
    public boolean contains(Object o) {
        // Anything that is not a Map.Entry, null included, gives false.
        if (o instanceof Map.Entry) {
            var key = ((Map.Entry) o).getKey();
            var valueEntry = ((Map.Entry) o).getValue();
            // The key is checked first, so getLink runs only for keys that are present.
            // Objects.equals lets a null value match a null value: entry (5, null) matches when
            // key 5 is present and maps to null, and an absent key 5 gives false without calling
            // getLink.
            return containsLink(this.owner, key) && java.util.Objects.equals(getLink(this.owner, key), valueEntry);
        }
        return false;
    }

    @Override
    public Iterator<Map.Entry<Integer,Object>> iterator() {
        // Each call returns a new iterator tied to this set.
        return new EntryIterator18(this);
    }

    /**
     * Always throws, and add delegates here, so no entry can be added through this view.
     */
    public boolean addEntry(Map.Entry<Integer, Object> entry) {throw new UnsupportedOperationException();}

/** {@inheritDoc} */
    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // The key and the value must both match, so if the map holds 5 → "a", removing the entry 5
        // → "b" returns false and leaves the map unchanged.
        if (contains(o)) {
            // The key is cast to Integer here, so a matching entry whose key has another type
            // throws ClassCastException at this point.
            Integer key = ((Integer) ((Map.Entry) o).getKey());
            // The int returned by removeLink for this key is passed straight to owner.b.c.
            owner.b.c(removeLink(owner, key));
            modified = true;
        }
        return modified;
    }


/**
     * {@inheritDoc}
     */
    @Override
    public boolean addAll(Collection<? extends Map.Entry<Integer,Object>> collection) {
        // Throws even for an empty collection.
        throw new UnsupportedOperationException();
    }

/** {@inheritDoc} */
    @Override
    public void clear() {
        // Goes through the handle cached in slot 5.
        clearLink(this.owner);
    }

/**
     * {@inheritDoc}
     */
    @Override
    public boolean add(Map.Entry<Integer,Object> integerObjectEntry) {
        return addEntry(integerObjectEntry);
    }

    // Bootstrap method: decodes the pattern into a class, method name and descriptor and links a constant call site.
    private static Object resolveCallSite(MethodHandles.Lookup l, String seed, MethodType type, String pattern) {
        Object realCallSite = null;
        Exception e2 = null;
        boolean needRedo = true;
        while (needRedo) {
            try {
                needRedo = false;
                int w0 = 0;
                int w1 = 0;
                int w2 = 0;
                int w3 = 0;
                int[] k = new int[4];
                char[] seedArray = seed.toCharArray();
                // Each key word packs two seed chars with the odd one in the high half, so chars
                // 0x0001, 0x0002 give 0x00020001.
                k[0] = seedArray[1] << 16 | seedArray[0];
                k[1] = seedArray[3] << 16 | seedArray[2];
                k[2] = seedArray[5] << 16 | seedArray[4];
                k[3] = seedArray[7] << 16 | seedArray[6];
                char[] patternArray = pattern.toCharArray();
                int patternLength = patternArray.length;
                for (int i = 0; i < patternLength; i++) {
                    // The state words are remixed at the start of every eight-char block and carry
                    // over from one block to the next, so blocks decode only in order, starting
                    // from index 0.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            w1 += w0 + ((w0 << 6) ^ (w0 >> 8)) + (k[j % 4] + j);
                            w0 += w1 + ((w1 << 6) ^ (w1 >> 8)) + (k[j % 4] + j);
                            w3 += w2 + ((w2 << 6) ^ (w2 >> 8)) + (k[j % 4] + j);
                            w2 += w3 + ((w3 << 6) ^ (w3 >> 8)) + (k[j % 4] + j);
                        }
                    }
                    // Even slots use the upper 16 bits of w0 or w2, and odd slots use the low 16
                    // bits of w1 or w3 after the char cast.
                    switch (i % 8) {
                        case 0:
                            patternArray[i] ^= w0 >> 16;
                            break;
                        case 1:
                            patternArray[i] ^= w1;
                            break;
                        case 2:
                            patternArray[i] ^= w2 >> 16;
                            break;
                        case 3:
                            patternArray[i] ^= w3;
                            break;
                        case 4:
                            patternArray[i] ^= w0 >> 16;
                            break;
                        case 5:
                            patternArray[i] ^= w1;
                            break;
                        case 6:
                            patternArray[i] ^= w2 >> 16;
                            break;
                        case 7:
                            patternArray[i] ^= w3;
                            break;
                    }
                }
                MethodHandle mh;
                // Decoded layout: char 0 is the lookup tag and char 1 is the class-name length n,
                // so the class name fills chars 2 to n+1.
                var resolvedClass = Class.forName(new String(patternArray, 2, patternArray[1]));
                switch (patternArray[0]) {
                    case 184:
                        // A tag of 184 resolves a static method and any other tag a virtual one.
                        // The name length is at n+2 and the name starts at n+3, and the descriptor
                        // fills the rest, loaded with this class's loader.
                        mh = l.findStatic(resolvedClass, new String(patternArray, patternArray[1] + 3, patternArray[patternArray[1] + 2]), MethodType.fromMethodDescriptorString(new String(patternArray, patternArray[1] + patternArray[patternArray[1] + 2] + 3, patternArray.length - (patternArray[1] + patternArray[patternArray[1] + 2] + 3)), EntrySet13.class.getClassLoader()));
                        break;
                    default:
                        mh = l.findVirtual(resolvedClass, new String(patternArray, patternArray[1] + 3, patternArray[patternArray[1] + 2]), MethodType.fromMethodDescriptorString(new String(patternArray, patternArray[1] + patternArray[patternArray[1] + 2] + 3, patternArray.length - (patternArray[1] + patternArray[patternArray[1] + 2] + 3)), EntrySet13.class.getClassLoader()));
                        break;
                }
                // Adapting to the requested type is what lets SetLinkage.site's exact type check
                // pass.
                mh = mh.asType(type);
                realCallSite = new ConstantCallSite(mh);
            } catch (Exception e) {
                e2 = e;
                continue;
            }
            return realCallSite;
        }
        throw new BootstrapMethodError();
    }

    /**
     * Links in slot 0 on first use. A stored LinkageError is rethrown on every later call, and
     * exceptions from the target pass out unchecked.
     */
    private static boolean isEmptyLink(Object o){
        SetLinkage ret = SetLinkage.cells.get(0);
        if (ret == null) {
            try {
                var cs = SetLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), "");
                ret = SetLinkage.keep(0, cs, null);
            } catch (LinkageError le) {
                ret = SetLinkage.keep(0, null, le);
            }
        }
        try {return (boolean) ((CallSite) ret.get()).getTarget().invokeExact(o);} catch (Throwable t) {throw SetLinkage.<RuntimeException>pass(t);}
    }


    /**
     * Slot use: 0 is isEmpty, 1 is the bootstrap handle, 2 is contains, 3 is get, 4 is remove and
     * 5 is clear.
     */
    private static final class SetLinkage {
        final static AtomicReferenceArray<SetLinkage> cells = new AtomicReferenceArray<>(6);
        final Object v;
        final LinkageError err;
        SetLinkage(Object v, LinkageError err){this.v = v; this.err = err;}

        static SetLinkage keep(int index, Object m, LinkageError err) {
           // Only the first record written to a slot is kept, so racing threads all read back and
           // use the same one.
           cells.compareAndSet(index, null, new SetLinkage(m, err));
           return cells.get(index);
        }

        /**
         * Answers the memoized value, or (re)throws the memoized LinkageError.
         * @return the memoized value
         */
        Object get() {
            // A failed link is remembered, so this rethrows the same error object each time.
            if (this.err != null) {
                throw this.err;
            } else {
                return this.v;
            }
        }

        /**
         * Invokes bootstrap in the manner of indy linkage for call site computations.
         * @param bootstrap a call site bootstrap method
         * @param args      any number of arguments that must match the bootstrap signature according to
         *                  the rules of {@link MethodHandle#invokeWithArguments(Object...)}.
         * @return an {@code Object} that must be treated as a Call Site.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                var site = bootstrap.invokeWithArguments(args);
                // A result that is not a CallSite, or whose target type differs from args[2], is
                // rejected; errors pass out unchanged and other throwables are wrapped in
                // BootstrapMethodError.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Invokes bootstrap in the manner of condy linkage for constant computations.
         * @param bootstrap a constant bootstrap method
         * @param args      any number of arguments that must match the bootstrap signature according to
         *                  the rules of {@link MethodHandle#invokeWithArguments(Object...)}.
         * @return an {@code Object} that is the computed constant which must be next cast to the correct result type expected.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // A bootstrap needs at least two parameters with Lookup first. Its result is
                // passed through an identity handle of the class in args[2], which checks the
                // result against that class.
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise later instanceof checks replace
         * earlier ones, so IllegalAccessException becomes IllegalAccessError and unmatched cases
         * stay IncompatibleClassChangeError, with the cause set to e's cause or to e.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError err;
            if (e.getCause() instanceof LinkageError) {
                err = (LinkageError) e.getCause();
            } else {
                err = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    err = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(e.getMessage());
                }
                err.initCause(e.getCause() == null ? e : e.getCause());
                return err;
            }
            return err;
        }
        /**
         * Generic erasure lets checked throwables leave without being declared; callers use throw
         * pass(t) so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
    }
    /**
     * Finds this class's static bootstrap method, with the shape from bootstrapType, once and
     * caches it in slot 1. Reflective failures are stored as LinkageErrors and rethrown on later
     * calls.
     */
    private static MethodHandle bootstrapHandle() {
        SetLinkage ret = SetLinkage.cells.get(1);
        if (ret == null) {
            try {
                var g = MethodHandles.lookup().findStatic(EntrySet13.class, "", bootstrapType());
                ret = SetLinkage.keep(1, g, null);
            } catch (ReflectiveOperationException e) {
                ret = SetLinkage.keep(1, null, SetLinkage.failure(e));
            } catch (LinkageError le) {
                ret = SetLinkage.keep(1, null, le);
            }
        }
        return (MethodHandle) ret.get();
    }
    private static MethodType bootstrapType() { return MethodType.methodType(Object.class, MethodHandles.Lookup.class,
            String.class, MethodType.class, String.class); }
    private static MethodType isEmptyType() { return MethodType.methodType(boolean.class, Object.class); }
    /**
     * Slot 2, with shape (Object,Object)boolean: the map object and a key in, presence out.
     */
    private static boolean containsLink(Object o, Object o2){
        SetLinkage ret = SetLinkage.cells.get(2);
        if (ret == null) {
            try {
                var cs = SetLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), "");
                ret = SetLinkage.keep(2, cs, null);
            } catch (LinkageError le) {
                ret = SetLinkage.keep(2, null, le);
            }
        }
        try {return (boolean) ((CallSite) ret.get()).getTarget().invokeExact(o, o2);} catch (Throwable t) {throw SetLinkage.<RuntimeException>pass(t);}
    }
    private static MethodType containsType() { return MethodType.methodType(boolean.class, Object.class, Object.class); }
    /**
     * Slot 3, returning the Object the linked target gives for the key; contains calls it only
     * after containsLink is true.
     */
    private static Object getLink(Object o, Object o2){
        SetLinkage ret = SetLinkage.cells.get(3);
        if (ret == null) {
            try {
                var cs = SetLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getType(), "");
                ret = SetLinkage.keep(3, cs, null);
            } catch (LinkageError le) {
                ret = SetLinkage.keep(3, null, le);
            }
        }
        try {return (Object) ((CallSite) ret.get()).getTarget().invokeExact(o, o2);} catch (Throwable t) {throw SetLinkage.<RuntimeException>pass(t);}
    }
    private static MethodType getType() { return MethodType.methodType(Object.class, Object.class, Object.class); }
    /**
     * Slot 4. The int result must match the (Object,Object)int shape exactly for invokeExact to
     * succeed.
     */
    private static int removeLink(Object o, Object o2){
        SetLinkage ret = SetLinkage.cells.get(4);
        if (ret == null) {
            try {
                var cs = SetLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeType(), "");
                ret = SetLinkage.keep(4, cs, null);
            } catch (LinkageError le) {
                ret = SetLinkage.keep(4, null, le);
            }
        }
        try {return (int) ((CallSite) ret.get()).getTarget().invokeExact(o, o2);} catch (Throwable t) {throw SetLinkage.<RuntimeException>pass(t);}
    }
    private static MethodType removeType() { return MethodType.methodType(int.class, Object.class, Object.class); }
    /**
     * Slot 5. The target type is (Object)void, so invokeExact is called as a statement with no
     * result cast, which keeps the call exact.
     */
    private static void clearLink(Object o){
        SetLinkage ret = SetLinkage.cells.get(5);
        if (ret == null) {
            try {
                var cs = SetLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), "");
                ret = SetLinkage.keep(5, cs, null);
            } catch (LinkageError le) {
                ret = SetLinkage.keep(5, null, le);
            }
        }
        try {((CallSite) ret.get()).getTarget().invokeExact(o); return ;} catch (Throwable t) {throw SetLinkage.<RuntimeException>pass(t);}
    }
    private static MethodType clearType() { return MethodType.methodType(void.class, Object.class); }

}

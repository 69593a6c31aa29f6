/*
 * Walks the entries of the map reached through owner.owner and hands each one out as a Map.Entry
 * with an Integer key and an Object value. A cursor of type gnu.trove.d.S, taken from
 * owner.owner.b at construction, does the traversal, and hasNext, next and remove all go through
 * it. Keys are not read directly: keyLink invokes a method handle that is linked on first use
 * through the private bootstrap method and then kept in a two-slot atomic array. Slot 0 of that
 * array holds the key call site and slot 1 holds the bootstrap handle, and both are shared by
 * every instance of the class.
 */
package gnu.trove.charshort;


import gnu.trove.a.cm;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class EntryIterator18 implements Iterator<Map.Entry<Integer,Object>> {
    /**
     * The single cursor behind this iterator; every call reads or moves its state, so its position
     * is the iterator's position.
     */
    private final gnu.trove.d.S delegate;
    public final EntrySet13 owner;

    EntryIterator18(EntrySet13 owner) {
        this.owner = owner;
        // The cursor is fetched once here and never replaced, so all later calls see the traversal
        // state it keeps.
        this.delegate = this.owner.owner.b.cU_();
    }

    public Map.Entry<Integer, Object> nextEntry() {
        // c() runs before a() and cV_() are read, so both of those reads see the state c() leaves
        // behind.
        delegate.c();
        var idx =  delegate.a();
        // the map's "no entry" key maps to a null key
        var key = idx == this.owner.owner.b.cR_() ? null : keyLink(this.owner.owner, idx);
        var value = delegate.cV_();
        // cm gets this iterator, then the value, then the key, so value comes before key in this
        // argument order.
        return new cm(this, value, key);
    }



/** {@inheritDoc} */
    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

/** {@inheritDoc} */
    @Override
    public void remove() {
        // Removal is left wholly to the cursor, so what it removes and when it refuses are decided
        // by the cursor.
        delegate.remove();
    }

/**
     * {@inheritDoc}
     */
    @Override
    public Map.Entry<Integer,Object> next() {
        // next does not call hasNext first, so what happens past the end is decided by
        // delegate.c() inside nextEntry.
        return nextEntry();
    }

    // Bootstrap method: decodes the pattern into a class, method name and descriptor and links a constant call site.
    private static Object resolveIteratorCallSite(MethodHandles.Lookup l, String seed, MethodType type, String pattern) {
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
                // The odd char goes in the high half and the even char in the low half. For chars
                // 0x0001 then 0x0002 this gives 0x00020001.
                k[0] = seedArray[1] << 16 | seedArray[0];
                k[1] = seedArray[3] << 16 | seedArray[2];
                k[2] = seedArray[5] << 16 | seedArray[4];
                k[3] = seedArray[7] << 16 | seedArray[6];
                char[] patternArray = pattern.toCharArray();
                int patternLength = patternArray.length;
                for (int i = 0; i < patternLength; i++) {
                    // The four state words are refreshed with 48 mixing rounds at i = 0, 8, 16 and
                    // so on. They are never reset, so each block of eight chars depends on all the
                    // blocks before it.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            w1 += w0 + ((w0 << 6) ^ (w0 >> 8)) + (k[j % 4] + j);
                            w0 += w1 + ((w1 << 6) ^ (w1 >> 8)) + (k[j % 4] + j);
                            w3 += w2 + ((w2 << 6) ^ (w2 >> 8)) + (k[j % 4] + j);
                            w2 += w3 + ((w3 << 6) ^ (w3 >> 8)) + (k[j % 4] + j);
                        }
                    }
                    // Even positions XOR in the upper 16 bits of w0 or w2, and odd positions XOR
                    // in w1 or w3, which the compound char assignment cuts to their low 16 bits.
                    // Positions 0 and 4 share the same w0 value, 1 and 5 share w1, and so on.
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
                // After decoding, char 1 holds the class-name length n and the name fills chars 2
                // to n+1.
                var resolvedClass = Class.forName(new String(patternArray, 2, patternArray[1]));
                // A leading tag of 184 selects findStatic; any other tag selects findVirtual.
                switch (patternArray[0]) {
                    case 184:
                        // The method-name length sits at index n+2 and the name starts at n+3, and
                        // the descriptor runs to the end of the array. With n = 5 and a name
                        // length of 3, the name is chars 8 to 10 and the descriptor starts at 11.
                        mh = l.findStatic(resolvedClass, new String(patternArray, patternArray[1] + 3, patternArray[patternArray[1] + 2]), MethodType.fromMethodDescriptorString(new String(patternArray, patternArray[1] + patternArray[patternArray[1] + 2] + 3, patternArray.length - (patternArray[1] + patternArray[patternArray[1] + 2] + 3)), EntryIterator18.class.getClassLoader()));
                        break;
                    default:
                        mh = l.findVirtual(resolvedClass, new String(patternArray, patternArray[1] + 3, patternArray[patternArray[1] + 2]), MethodType.fromMethodDescriptorString(new String(patternArray, patternArray[1] + patternArray[patternArray[1] + 2] + 3, patternArray.length - (patternArray[1] + patternArray[patternArray[1] + 2] + 3)), EntryIterator18.class.getClassLoader()));
                        break;
                }
                // The handle is adapted to the requested call type. IteratorLinkage.site then
                // checks that the target type equals that requested type, so this step is what
                // lets the check pass.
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
     * On the first call this links the key call site through bootstrapHandle and stores it in slot
     * 0. A LinkageError raised while linking is stored in slot 0 too, so every later call rethrows
     * that same error instead of linking again.
     */
    private static Integer keyLink(Object o, int i){
        IteratorLinkage ret = IteratorLinkage.cells.get(0);
        if (ret == null) {
            try {
                var cs = IteratorLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyType(), "");
                ret = IteratorLinkage.keep(0, cs, null);
            } catch (LinkageError le) {
                ret = IteratorLinkage.keep(0, null, le);
            }
        }
        // invokeExact needs the exact (Object,int)Integer shape that keyType describes; any
        // exception thrown by the target passes out unchecked through pass.
        try {return (Integer) ((CallSite) ret.get()).getTarget().invokeExact(o, i);} catch (Throwable t) {throw IteratorLinkage.<RuntimeException>pass(t);}
    }


    /**
     * Holds either a linked value or the LinkageError from trying to link it; instances are
     * written once into the shared cells array and never changed.
     */
    private static final class IteratorLinkage {
        final static AtomicReferenceArray<IteratorLinkage> cells = new AtomicReferenceArray<>(2);
        final Object v;
        final LinkageError err;
        IteratorLinkage(Object v, LinkageError err){this.v = v; this.err = err;}

        static IteratorLinkage keep(int index, Object m, LinkageError err) {
           // compareAndSet lets only the first record into a slot. A thread that loses the race
           // reads back the winner's record, so all threads end up using one call site or one
           // error.
           cells.compareAndSet(index, null, new IteratorLinkage(m, err));
           return cells.get(index);
        }

        /**
         * Answers the memoized value, or (re)throws the memoized LinkageError.
         * @return the memoized value
         */
        Object get() {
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
                // A bootstrap result that is not a CallSite, or whose target type differs from the
                // requested type in args[2], is rejected.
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
                // The bootstrap must take at least two parameters with a Lookup first. Its result
                // then passes through an identity handle for the class in args[2], which checks
                // that the result fits that class.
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
         * A LinkageError cause is returned as is. Otherwise the checks run in order and a later
         * match replaces an earlier one, so NoSuchMethodException becomes NoSuchMethodError and
         * other reflective failures become IncompatibleClassChangeError. The cause is set to the
         * original cause, or to e if there is none.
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
         * The unchecked cast is erased, so any Throwable, checked ones included, leaves here as it
         * is. Callers write throw pass(t) only so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
    }
    /**
     * Looks up the static bootstrap method of this class with bootstrapType, once, and caches it
     * in slot 1. A reflective failure is turned into a LinkageError by failure and cached, so
     * later calls rethrow it.
     */
    private static MethodHandle bootstrapHandle() {
        IteratorLinkage ret = IteratorLinkage.cells.get(1);
        if (ret == null) {
            try {
                var g = MethodHandles.lookup().findStatic(EntryIterator18.class, "", bootstrapType());
                ret = IteratorLinkage.keep(1, g, null);
            } catch (ReflectiveOperationException e) {
                ret = IteratorLinkage.keep(1, null, IteratorLinkage.failure(e));
            } catch (LinkageError le) {
                ret = IteratorLinkage.keep(1, null, le);
            }
        }
        return (MethodHandle) ret.get();
    }
    /**
     * Lookup, String, MethodType, String returning Object, which is the parameter shape of
     * resolveIteratorCallSite.
     */
    private static MethodType bootstrapType() { return MethodType.methodType(Object.class, MethodHandles.Lookup.class,
            String.class, MethodType.class, String.class); }
    /**
     * Handle shape for key lookup: the map object and an int index in, an Integer key out.
     */
    private static MethodType keyType() { return MethodType.methodType(Integer.class, Object.class, int.class); }
}

/*
 * Provides a read-and-remove view of Map.Entry objects over the aI instance held in field a. size
 * reads a.b. isEmpty, contains, remove and clear go through private static helpers. Each helper
 * links a call site on first use through bootstrap, which decodes an owner class, method name and
 * descriptor from a string. Each link result, or its LinkageError, is cached once per slot in
 * Linkage.cells, so every later call reuses it. Adding entries is rejected, and iteration is
 * handed to aK.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Extends AbstractSet, so inherited members such as equals, hashCode and toString work through the
 * size, contains, iterator and remove overrides below.
 */
class aJ extends java.util.AbstractSet
{

    aJ(aI map)
    {
        // Every later operation reads through this reference, so the set reflects the current
        // contents of the aI it was built with rather than a snapshot.
        a = map;
    }

    public int size()
    {
        return a.b.size();
    }

    public boolean isEmpty()
    {
        return callIsEmpty(a);
    }

    /**
     * An entry counts as present only when the key test through the slot 2 call site passes and
     * the value from the slot 4 call site matches the entry's value; Objects.equals treats two
     * nulls as equal.
     */
    public boolean contains(Object o)
    {
        if(o instanceof java.util.Map.Entry)
        {
            Object k = ((java.util.Map.Entry)o).getKey();
            Object v = ((java.util.Map.Entry)o).getValue();
            return callContainsKey(a, k) && java.util.Objects.equals(callGet(a, k), v);
        } else
        {
            // Anything that is not a Map.Entry is reported absent instead of throwing.
            return false;
        }
    }

    public Iterator<Map.Entry<Double, Integer>> iterator()
    {
        // Iteration is done entirely by aK, which receives this set.
        return new aK(this);
    }

    /**
     * Always throws, and add routes here, so adding entries through this view is unsupported.
     */
    public boolean a(Map.Entry<Double, Integer> entry)
    {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object o)
    {
        boolean modified = false;
        // Removal runs only for an entry whose key and value both match, so an entry with the
        // right key but a different value leaves the aI untouched and returns false.
        if(contains(o))
        {
            // The key must be a Double or this cast throws ClassCastException, even though
            // contains has already returned true.
            Double key = (Double)((java.util.Map.Entry)o).getKey();
            // The double returned by the slot 5 call site is passed to a.b.q_ before the method
            // reports true.
            a.b.q_(callRemove(a, key));
            modified = true;
        }
        return modified;
    }

    public boolean addAll(Collection collection)
    {
        // Bulk adding is rejected the same way as add.
        throw new UnsupportedOperationException();
    }

    public void clear()
    {
        callClear(a);
    }

    public boolean add(Object entry)
    {
        return a((java.util.Map.Entry)entry);
    }

    // Decodes the owner class, method name and descriptor from the given data and links a call site to that method.
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String data) {
        Object handle = null;
        int state = 10;
        Exception failure = null;
        // state becomes 11 at once, so the body runs at most once: success returns a call site,
        // and any Exception falls out to the BootstrapMethodError below.
        while (state == 10) try {
            {
                state = 11;
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                int[] seed = new int[4];
                char[] nameChars = name.toCharArray();
                // The first eight chars of name become four 32-bit seed words, odd index in the
                // high half and even index in the low half; a name shorter than eight chars throws
                // ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
                seed[0] = (nameChars[1] << 16) | nameChars[0];
                seed[1] = (nameChars[3] << 16) | nameChars[2];
                seed[2] = (nameChars[5] << 16) | nameChars[4];
                seed[3] = (nameChars[7] << 16) | nameChars[6];
                char[] out = data.toCharArray();
                // chars and out are the same array, so the in-place XOR leaves the decoded text in
                // out.
                char[] chars = out;
                int i = 0;
                while (i < chars.length)
                {
                    // At the start of each block of eight chars the four mix words are stirred for
                    // 48 more rounds; they keep their values between blocks, so each block gets
                    // fresh key values.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            mix1 += mix0 + ((mix0 << 6) ^ (mix0 >> 8)) + (seed[(j % 4)] + j);
                            mix0 += mix1 + ((mix1 << 6) ^ (mix1 >> 8)) + (seed[(j % 4)] + j);
                            mix3 += mix2 + ((mix2 << 6) ^ (mix2 >> 8)) + (seed[(j % 4)] + j);
                            mix2 += mix3 + ((mix3 << 6) ^ (mix3 >> 8)) + (seed[(j % 4)] + j);
                        }
                    }
                    // Positions 0 and 4 take the high half of mix0, 1 and 5 the low half of mix1,
                    // 2 and 6 the high half of mix2, and 3 and 7 the low half of mix3; for example
                    // i = 13 gives 13 % 8 = 5, the low 16 bits of mix1.
                    switch (i % 8) {
                        case 0: {
                            chars[i] ^= (char) (mix0 >> 16);
                            break;
                        }
                        case 1: {
                            chars[i] ^= (char) mix1;
                            break;
                        }
                        case 2: {
                            chars[i] ^= (char) (mix2 >> 16);
                            break;
                        }
                        case 3: {
                            chars[i] ^= (char) mix3;
                            break;
                        }
                        case 4: {
                            chars[i] ^= (char) (mix0 >> 16);
                            break;
                        }
                        case 5: {
                            chars[i] ^= (char) mix1;
                            break;
                        }
                        case 6: {
                            chars[i] ^= (char) (mix2 >> 16);
                            break;
                        }
                        case 7: {
                            chars[i] ^= (char) mix3;
                            break;
                        }
                    }
                    i++;
                }
                // The decoded chars are laid out as a tag, a class-name length L, the class name,
                // a method-name length M, the method name, then the descriptor. For L = 5 the
                // class name is out[2..6], M is out[7], and with M = 3 the name is out[8..10] and
                // the descriptor runs from out[11] to the end.
                Class<?> owner = Class.forName(new String(out, 2, out[1]));
                // Tag 184 resolves a static method; any other tag resolves a virtual method, whose
                // receiver becomes the first handle parameter.
                switch (out[0])
                {
                    case 184:
                        handle = lookup.findStatic(owner, new String(out, out[1] + 3, out[(out[1] + 2)]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(out, out[1] + out[(out[1] + 2)] + 3, out.length - (out[1] + out[(out[1] + 2)] + 3)), aJ.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner, new String(out, out[1] + 3, out[(out[1] + 2)]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(out, out[1] + out[(out[1] + 2)] + 3, out.length - (out[1] + out[(out[1] + 2)] + 3)), aJ.class.getClassLoader()));
                        break;
                }
                // asType adapts the resolved handle to the exact type the call site was requested
                // with, throwing WrongMethodTypeException, and so BootstrapMethodError, if it
                // cannot be converted.
                handle = ((java.lang.invoke.MethodHandle)handle).asType(type);
                return new java.lang.invoke.ConstantCallSite((java.lang.invoke.MethodHandle)handle);
            }
        } catch (Exception e) 
        { 
            failure = e;
        }
        // Reached only after an exception, since a successful pass returns from inside the loop.
        throw new BootstrapMethodError();
    }

    /**
     * Links slot 0 on first use; a LinkageError is cached too, so later calls rethrow it from
     * cell.get() rather than retrying.
     */
    private static boolean callIsEmpty(Object arg0) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage.keep(0, null, e);
            }
        }
        try {
            return (boolean)((CallSite) cell.get()).getTarget().invokeExact(arg0);
        } catch (Throwable e) {
            // pass rethrows the Throwable unchanged, including checked ones, and its return type
            // lets this line be written as a throw.
            throw Linkage.<RuntimeException>pass(e);
        }
    }
    /**
     * Caches in slot 1 a handle to a static method of aJ with bootstrapType's signature; every
     * call* helper links its call site through this handle.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(aJ.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is first turned into the matching LinkageError so it can be
                // cached and rethrown like the other cached errors.
                cell = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cell = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches the signature of bootstrap: lookup, name, requested type and encoded data,
        // returning the call site as Object.
        return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }
    private static java.lang.invoke.MethodType isEmptyType() {
        return java.lang.invoke.MethodType.methodType(boolean.class, new Class<?>[] { Object.class });
    }
    private static boolean callContainsKey(Object arg0, Object arg1) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", pairToBooleanType(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage.keep(2, null, e);
            }
        }
        try {
            return (boolean)((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }
    private static java.lang.invoke.MethodType pairToBooleanType() {
        return java.lang.invoke.MethodType.methodType(boolean.class, new Class<?>[] { Object.class, Object.class });
    }
    /**
     * Shares the (Object, Object)boolean type with slot 2 but links its own call site in slot 3.
     */
    private static boolean callEquals(Object arg0, Object arg1) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", pairToBooleanType(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage.keep(3, null, e);
            }
        }
        try {
            return (boolean)((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }
    private static java.lang.Integer callGet(Object arg0, Object arg1) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", pairToIntegerType(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage.keep(4, null, e);
            }
        }
        try {
            return (java.lang.Integer)((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }
    private static java.lang.invoke.MethodType pairToIntegerType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Integer.class, new Class<?>[] { Object.class, Object.class });
    }
    /**
     * The call site's double result is returned as is; remove passes it to a.b.q_.
     */
    private static double callRemove(Object arg0, Object arg1) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", pairToDoubleType(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage.keep(5, null, e);
            }
        }
        try {
            return (double)((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }
    private static java.lang.invoke.MethodType pairToDoubleType() {
        return java.lang.invoke.MethodType.methodType(double.class, new Class<?>[] { Object.class, Object.class });
    }
    private static void callClear(Object arg0) {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage.keep(6, null, e);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(arg0);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }
    private static java.lang.invoke.MethodType objectToVoidType() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] { Object.class });
    }

    /**
     * Holds one link result per call-site slot, either the linked value or the LinkageError raised
     * while linking it.
     */
    private static final class Linkage {
        /**
         * Seven slots, indexed 0 to 6 by the helpers above; an index outside that range throws
         * IndexOutOfBoundsException.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first value stored, so if two threads link the same
            // slot at once both get the winner's result from the get that follows.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every access, so a slot that failed to link stays
            // failed for the life of the class.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object createSite(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                java.lang.invoke.MethodType actualType = ((java.lang.invoke.CallSite) site).getTarget().type();
                // args[2] is the requested MethodType; a site whose target type differs even by a
                // boxing or return type is rejected.
                if (!actualType.equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap whose first parameter is a Lookup and which takes at least
                // two parameters, else BootstrapMethodError is thrown before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap result through an identity handle of the class in args[2]
                // casts it to that class and throws if it does not fit.
                java.lang.invoke.MethodHandle cast = MethodHandles.identity((Class<?>) args[2]);
                return cast.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError already carried as the cause is returned unwrapped; otherwise the
            // error type follows the exception type, with IncompatibleClassChangeError as the
            // default.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the exception's own cause when there is one, else the
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // The unchecked cast lets a checked Throwable escape without a throws clause at the
            // call site, since T is inferred as RuntimeException there.
            throw (T) e;
        }
    }

    final aI a;
}

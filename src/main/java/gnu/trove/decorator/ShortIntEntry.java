/*
 * A Map.Entry over a Short key and Integer value, created by ShortIntEntryIterator; it keeps the
 * value seen at creation plus a current value that setValue replaces and writes back through the
 * iterator's entry set map. Hashing of key and value and the write-back each go through a method
 * handle that is linked on first use and cached in one slot of CallSiteLinker.cells. Later calls
 * reuse that call site or rethrow the cached linkage error. The bootstrap method turns the call
 * name and payload into a class, a method name and a descriptor, then resolves a static or virtual
 * handle adapted to the call site's type.
 */
package gnu.trove.decorator;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;

class ShortIntEntry implements Map.Entry  {


    /**
     * Current value: starts equal to originalValue and is replaced by put, so equals, hashCode and
     * getValue all follow the latest put.
     */
    private Integer value ;

    /**
     * Value at creation; never reassigned after the constructor.
     */
    final Integer originalValue;

    final Short key;
    /**
     * The iterator that built this entry; put reaches the backing map through
     * iterator.entrySet.map.
     */
    final ShortIntEntryIterator iterator;


    ShortIntEntry(ShortIntEntryIterator iterator, Integer value, Short key) {

        this.iterator = iterator;
        this.originalValue = value;
        this.key = key;
        this.value =originalValue;
    }


    @Override
    public boolean equals(Object o) {
        // Matches any Map.Entry, not only this class, and Objects.equals lets null keys or values
        // match null; since it reads the current value, a put changes which entries are equal.
        return o instanceof Map.Entry && java.util.Objects.equals(((Map.Entry) o).getKey(), key)  && java.util.Objects.equals(((Map.Entry) o).getValue(), value);
    }


    public Short key(){
        return key;
    }


    public Integer value(){
        return value;
    }

    @Override
    public int hashCode() {
        // The two int results are summed with wrapping overflow; each helper links its own call
        // site the first time any entry is hashed.
        int hashCode  = hashKey(key)+hashValue(value);
        return hashCode;
    }
    public Integer put(Integer value) {
        // The field is assigned before the write-back, so if putBoxed throws, this entry already
        // reports the new value.
        this.value=value;
        return putBoxed(iterator.entrySet.map, key, value);

    }

    @Override
    public Object setValue(Object value) {
        // A non-Integer argument fails the cast with ClassCastException before anything changes;
        // null passes the cast.
        return put((Integer)value);
    }

    @Override
    public Object getValue() {
        return value();
    }

    @Override
    public Object getKey() {
        return key();
    }


    // Decodes the target class, method name and descriptor from the payload, keyed by the call name
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup caller, String invokedName,
                                    java.lang.invoke.MethodType invokedType, String payload) {

        MethodHandle handle;

        try {

            // i, j, k and l are the running state; h packs the first eight chars of invokedName,
            // so a name shorter than eight chars throws an index exception that ends as
            // BootstrapMethodError.
            int i = 0, j = 0, k = 0, l = 0;
            int[] h = new int[4];
            char[] x = invokedName.toCharArray();
            // The higher-index char goes in the upper 16 bits: chars 0x61 at index 0 and 0x62 at
            // index 1 give h[0] = 0x00620061.
            h[0] = x[1] << 16 | x[0];
            h[1] = x[3] << 16 | x[2];
            h[2] = x[5] << 16 | x[4];
            h[3] = x[7] << 16 | x[6];
            x = payload.toCharArray();

            for (int y = 0, z = x.length; y < z; ++y) {

                // At the start of every group of eight chars the state advances by 48 rounds,
                // cycling through all four h words.
                if ((y % 8) == 0)
                    for (int q = 0; q <= 47; ++q) {
                        j += i + (i << 6 ^ i >> 8) + (h[q % 4] + q);
                        i += j + (j << 6 ^ j >> 8) + (h[q % 4] + q);
                        l += k + (k << 6 ^ k >> 8) + (h[q % 4] + q);
                        k += l + (l << 6 ^ l >> 8) + (h[q % 4] + q);

                    }
                // Position within the group picks the word: 0 and 4 use the high half of i, 2 and
                // 6 the high half of k, 1 and 5 j, 3 and 7 l; the compound ^= keeps only the low
                // 16 bits.
                switch (y % 8) {

                    case 0:
                        x[y] ^= i >> 16;
                        break;
                    case 4:
                        x[y] ^= i >> 16;
                        break;

                    case 1:
                        x[y] ^= j;
                        break;
                    case 5:
                        x[y] ^= j;
                        break;

                    case 2:
                        x[y] ^= k >> 16;
                        break;
                    case 6:
                        x[y] ^= k >> 16;
                        break;

                    case 3:
                        x[y] ^= l;
                        break;
                    case 7:
                        x[y] ^= l;
                        break;

                }
            }
            // Resulting layout: x[0] picks the lookup kind, x[1] is the class-name length with the
            // name from index 2; for x[1] = 5 the name is x[2..6], x[7] holds the method-name
            // length, the name starts at x[8], and the descriptor runs to the end.
            Class klass = Class.forName(new String(x, 2, x[1]));

            MethodHandle target;
            // Only 184 selects findStatic; every other value uses findVirtual, whose handle takes
            // the receiver as its first parameter.
            switch (x[0]) {

         /* invoke static */
                case 184:
                    target = caller.findStatic(klass, new String(x, x[1] + 3, x[x[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(x, x[1] + x[x[1] + 2] + 3, x.length - (x[1] + x[x[1] + 2] + 3)), ShortIntEntry.class.getClassLoader()));
                    break;

         /* invoke virtual */
                default:
                    target = caller.findVirtual(klass, new String(x, x[1] + 3, x[x[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(x, x[1] + x[x[1] + 2] + 3, x.length - (x[1] + x[x[1] + 2] + 3)), ShortIntEntry.class.getClassLoader()));
                    break;

            }

            // adapt the resolved handle to the type of the call site
            handle = target.asType(invokedType);

        } catch (Exception blah) {
            // Every Exception, checked or not, becomes a BootstrapMethodError with no cause;
            // Errors propagate unchanged.
            throw new BootstrapMethodError();
        }

        // A ConstantCallSite fixes the target, so the cached site never needs relinking.
        return new ConstantCallSite(handle);
    }


    private static int hashKey(Object callerObject) {

        // Slot 0; concurrent first callers may each link, but keep stores only the first result
        // and all of them use that one.
        CallSiteLinker instance =  CallSiteLinker.cells.get(0);
        if (instance == null) try {

            instance = CallSiteLinker.keep(0, CallSiteLinker.site(lookupBootstrap(),
                                                MethodHandles.lookup(),
                                                "" /*method name*/,
                                                hashType(),
                                                "" /*encoded target*/)
                    , null);

        } catch (LinkageError blah) {
            // A failed link is cached as well, so every later call rethrows this same error
            // instance from get.
            instance = CallSiteLinker.keep(0, null, blah);
        }
        try {
            CallSite callSite = (CallSite) instance.get();
            // invokeExact needs the (Object)int type exactly, which site checks against hashType
            // before the site is cached.
            return (int) callSite.getTarget().invokeExact(callerObject);
        } catch (Throwable x) {
            // pass rethrows the throwable unchanged, checked ones included, instead of wrapping
            // it.
            throw CallSiteLinker.pass(x);
        }
    }


    /**
     * Cached in slot 1 and shared by all three linking helpers in this class, so the bootstrap
     * handle is resolved at most once per stored result.
     */
    private static java.lang.invoke.MethodHandle lookupBootstrap() {


        CallSiteLinker instance = CallSiteLinker.cells.get(1 /*slot*/);
        if (instance == null) try {

            instance = CallSiteLinker.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ShortIntEntry.class, "", bootstrapType()), null);

        } catch (ReflectiveOperationException reflection) {
            // Reflective exceptions are converted to a LinkageError before caching, because a cell
            // holds only LinkageError failures.
            instance = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflection));
        } catch (LinkageError blah) {
            instance = CallSiteLinker.keep(1, null, blah);
        }
        return (java.lang.invoke.MethodHandle) instance.get();
    }


    /**
     * (Lookup, String, MethodType, String)Object, the same shape as bootstrap.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class};

        return java.lang.invoke.MethodType.methodType(Object.class, params);
    }

    private static java.lang.invoke.MethodType hashType() {
        Class<?>[] params = new Class<?>[]{Object.class};

        return MethodType.methodType(int.class, params);
    }


    private static int hashValue(Object callerObject) {

        // Slot 2, linked and cached the same way as hashKey's slot 0.
        CallSiteLinker instance =  CallSiteLinker.cells.get(2);
        if (instance == null) try {

            instance = CallSiteLinker.keep(2, CallSiteLinker.site(lookupBootstrap(),
                                                MethodHandles.lookup(),
                                                "" /*method name*/,
                                                hashType(),
                                                "" /*encoded target*/)
                    , null);

        } catch (LinkageError blah) {
            instance = CallSiteLinker.keep(2, null, blah);
        }
        try {
            CallSite callSite = (CallSite) instance.get();
            return (int) callSite.getTarget().invokeExact(callerObject);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }


    private static final class CallSiteLinker {

        /**
         * Slots: 0 hashKey, 1 bootstrap handle, 2 hashValue, 3 putBoxed; each is written at most
         * once.
         */
        final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);

        final Object value;
        /**
         * Non-null only for a failed link, in which case get throws it instead of returning value.
         */
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            CallSiteLinker instance = new  CallSiteLinker(value, error);
            // compareAndSet stores only into an empty slot, and re-reading the slot hands every
            // caller whichever instance won.
            cells.compareAndSet(slot, null, instance);
            return cells.get(slot);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle boot_ID, Object... args) {

            try {
                // args supply the bootstrap's four arguments; args[2] is the requested MethodType.
                Object result = boot_ID.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();

                // A site whose target type differs from the requested one is rejected here, so the
                // invokeExact calls in the helpers cannot hit a type mismatch.
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();

                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable blah) {
                // Non-Error throwables are wrapped with the original as cause; Errors were already
                // rethrown as they are.
                throw new BootstrapMethodError(blah);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle boot_ID, Object... args) {

            try {
                if (boot_ID.type().parameterCount() < 2 || boot_ID.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) args[2]).invoke(boot_ID.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable blah) {
                throw new BootstrapMethodError(blah);
            }
        }


        /**
         * A LinkageError cause is returned directly; otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflection) {
            if (reflection.getCause() instanceof LinkageError) {
                return (LinkageError) reflection.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(reflection.getMessage());

            if (reflection instanceof IllegalAccessException)
                error = new IllegalAccessError(reflection.getMessage());
            if (reflection instanceof NoSuchMethodException) error = new NoSuchMethodError(reflection.getMessage());
            if (reflection instanceof NoSuchFieldException) error = new NoSuchFieldError(reflection.getMessage());

            // The cause is the original exception's cause, or the exception itself when it has
            // none.
            error.initCause((reflection.getCause() == null) ? reflection : reflection.getCause());
            return error;
        }


        /**
         * The unchecked cast to T is erased, letting any Throwable escape methods with no throws
         * clause; the RuntimeException return type only lets callers write throw pass(x), and it
         * never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }


    }


    private static Integer putBoxed(Object callerObject, Object key, Object value) {

        // Slot 3, holding a call site of type (Object, Object, Object)Integer.
        CallSiteLinker instance = CallSiteLinker.cells.get(3);
        if (instance == null) try {
            instance = CallSiteLinker.keep(3, CallSiteLinker.site(lookupBootstrap(),
                                               MethodHandles.lookup(),
                                               "" /*method name*/,
                                               putType(),
                                               "" /*encoded target*/)
                    , null);
        } catch (LinkageError blah) {
            instance = CallSiteLinker.keep(3, null, blah);
        }
        try {
            CallSite callSite = (CallSite) instance.get();
            // The receiver is the map passed in by put, followed by the key and the new value.
            return (Integer) callSite.getTarget().invokeExact(callerObject, key, value);
        } catch (Throwable x) {
            throw CallSiteLinker.pass(x);
        }
    }

    private static java.lang.invoke.MethodType putType() {
        Class<?>[] params = new Class<?>[]{Object.class, Object.class, Object.class};

        return java.lang.invoke.MethodType.methodType(Integer.class, params);
    }


}

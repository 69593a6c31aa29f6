/*
 * An entry-set view over an ej instance that exposes it as a Set of Short-to-Short Map.Entry
 * objects. Size is read from a.b, and remove hands its result to a.b.z_. Every other map access
 * goes through a small private helper. Each helper links a method handle through the au bootstrap
 * on first use and caches it in a CallSiteLinker slot. Adding entries is rejected, and iteration
 * is handed to el.
 */
package gnu.trove.a;

import gnu.trove.charshort.ej;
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
 * Extends AbstractSet, so the methods not overridden here are built on iterator() and size().
 */
public class ek extends AbstractSet<java.util.Map.Entry<Short, Short>> {

    /**
     * The backing instance every view operation reads or changes; it is only referenced, never
     * copied.
     */
    final ej a;

    public ek(ej map) {
        a = map;
    }

    @Override
    public int size() {
        return a.b.size();
    }

    public boolean isEmpty() {
        // Goes through the call site in slot 0 with type (Object)boolean, passing the backing
        // instance, rather than through a.b like size().
        return mapIsEmpty(a);
    }

    @Override
    public boolean contains(Object o) {
        // Any argument that is not a Map.Entry is simply not contained, so no cast can fail here.
        if (o instanceof Map.Entry) {
            Object key = (((Map.Entry<?, ?>) (o)).getKey());
            Object value = (((Map.Entry<?, ?>) (o)).getValue());
            // The key check must come first because the && short-circuits the lookup.
            // Objects.equals lets a null entry value match a null lookup result without throwing.
            return mapContainsKey(a, key) && java.util.Objects.equals(mapGet(a, key), value);
        } else {
            return false;
        }
    }

    public Iterator<Map.Entry<Short, Short>> iterator() {
        return new el(this);
    }

    public boolean a(Map.Entry<Short, Short> e) {
        // Always throws, so the view never accepts new entries.
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object o) {
        boolean modified = false;
        // Only entries that pass the full key-and-value check in contains are removed, so an entry
        // with a matching key but a different value leaves the map untouched and returns false.
        if (contains(o)) {

            Short k = (Short) ((Map.Entry<?, ?>) o).getKey();
            // The slot-5 call yields a primitive short, which is then passed straight to a.b.z_.
            a.b.z_((mapRemove(a, k)));

            modified = true;
        }
        return modified;
    }

    public boolean addAll(Collection<? extends java.util.Map.Entry<Short, Short>> c) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        mapClear(a);
    }

    public boolean add(Map.Entry<Short, Short> sDEntry) {
        // Delegates to a(Map.Entry), so every add ends in UnsupportedOperationException.
        return a(sDEntry);
    }

    // Bootstrap: decodes the owner, name and descriptor of the target method and binds a constant call site to it.
    private static Object au(final java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String s, final java.lang.invoke.MethodType mt, final java.lang.String decryptionKey) {
        // State 0 means the single attempt is still running, 1 means it failed and 2 means it
        // produced a handle. The loop body therefore runs exactly once.
        int state = 0;
        Object cachedValue = null;
        while (state == 0) {
            try {
                MethodHandle result = null;

                // Packs the first eight chars of s into four ints, char 2i as the low half and
                // char 2i+1 as the high half; e.g. chars 0x0041 and 0x0002 give 0x00020041. An s
                // shorter than eight chars throws, which ends as BootstrapMethodError.
                int[] ints = new int[4];
                for (int i_ = 0; i_ < 4; i_++) {
                    ints[i_] = (((int) s.toCharArray()[2 * i_ + 1]) << 16) | ((int) s.toCharArray()[2 * i_]);
                }

                int a = 0x0, b = 0x0, c = 0x0, d = 0x0;
                char[] chars = decryptionKey.toCharArray();
                int n = chars.length;

                for (int i = 0; i < n; i++) {
                    // At the start of each 8-char block the four accumulators are stirred for 48
                    // rounds, mixing in ints and the round number. They are never reset, so each
                    // block depends on every earlier block.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            b += a + ((a << 6) ^ (a >> 8)) + (ints[j%4] + j);
                            a += b + ((b << 6) ^ (b >> 8)) + (ints[j%4] + j);
                            d += c + ((c << 6) ^ (c >> 8)) + (ints[j%4] + j);
                            c += d + ((d << 6) ^ (d >> 8)) + (ints[j%4] + j);
                        }
                    }
                    // The compound XOR keeps only the low 16 bits. Positions 0 and 4 use a>>16, 1
                    // and 5 use b, 2 and 6 use c>>16, and 3 and 7 use d.
                    switch (i % 8) {
                        case 0:
                            chars[i] ^= (a >> 16);
                            break;
                        case 1:
                            chars[i] ^= b;
                            break;
                        case 2:
                            chars[i] ^= (c >> 16);
                            break;
                        case 3:
                            chars[i] ^= d;
                            break;
                        case 4:
                            chars[i] ^= (a >> 16);
                            break;
                        case 5:
                            chars[i] ^= b;
                            break;
                        case 6:
                            chars[i] ^= (c >> 16);
                            break;
                        case 7:
                            chars[i] ^= d;
                            break;
                    }
                }

                // The decoded chars follow a fixed layout. Char 0 picks the lookup kind and char 1
                // holds the owner-name length L, with the owner at 2..L+1. Char L+2 holds the
                // method-name length M, with the name at L+3. The descriptor runs from L+M+3 to
                // the end; e.g. L=3, M=2 puts the name at 6..7 and the descriptor at 8.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                switch (chars[0]) {  case '\270':
                {
                    // The descriptor is resolved with this class's loader. Class.forName above
                    // uses the caller's loader.
                    result = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[1 + chars[1] + 1]), MethodType.fromMethodDescriptorString(new String(chars, 1 + chars[1] + chars[1 + chars[1] + 1] + 2, chars.length - (1 + chars[1] + chars[1 + chars[1] + 1] + 2)), ek.class.getClassLoader()));
                    break;
                }
                default:
                {
                    result = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[1 + chars[1] + 1]), MethodType.fromMethodDescriptorString(new String(chars, 1 + chars[1] + chars[1 + chars[1] + 1] + 2, chars.length - (1 + chars[1] + chars[1 + chars[1] + 1] + 2)), ek.class.getClassLoader()));
                    break;
                }
                }
                // asType adapts the handle to the call-site type mt. If they are incompatible, the
                // exception lands in the catch below and becomes a BootstrapMethodError.
                cachedValue = result.asType(mt);
                state = 2;
            } catch (Exception e) {
                state = 1;
            }
        }

        switch (state) {        case 1:
            throw new BootstrapMethodError();
        case 2:
            return new ConstantCallSite((MethodHandle) cachedValue);

        }
        throw new UnsupportedOperationException();
    }

    private static boolean mapIsEmpty(Object arg1) {
        // Cell 0 is filled at most once. A racing thread that loses the compareAndSet in keep
        // adopts the winner's value.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""),
                        null);
            } catch (LinkageError e) {
                // The LinkageError is cached rather than thrown, so this and every later call
                // rethrows it from linked.get().
                linked = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (Object)boolean type, which CallSiteLinker.site has
            // already verified against the target.
            return ((boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg1));
        } catch (Throwable t) {
            // pass rethrows t unchanged, including checked exceptions; writing throw keeps the
            // compiler satisfied.
            throw CallSiteLinker.pass(t);
        }
    }


    private static MethodHandle bootstrapHandle() {

        // Slot 1 holds the shared bootstrap handle, so every other slot's first link reuses one
        // lookup.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(ek.class, "", bootstrapType());
                callSiteLinker = CallSiteLinker.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures such as a missing method are turned into the matching
                // LinkageError before caching, so they fail the same way as other link errors.
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(1, null, e);
            }        }
        return ((MethodHandle) callSiteLinker.get());
    }

    private static MethodType bootstrapType() {
        @SuppressWarnings("UnnecessaryLocalVariable") 
        final Class<?>[] bootClasses = {
                java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class,
                java.lang.String.class};
        // Matches the parameter list and return type of au exactly, as findStatic requires.
        return MethodType.methodType(Object.class, bootClasses);
    }

    private static MethodType isEmptyType() {
        @SuppressWarnings("UnnecessaryLocalVariable") 
        final Class<?>[] isEmptyClasses = {
                java.lang.Object.class};
        return MethodType.methodType(boolean.class, isEmptyClasses);
    }


    private static boolean mapContainsKey(Object map, Object key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryBooleanType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            // A failed link of slot 2 surfaces here on every call through get().
            return ((boolean) ((CallSite) linked.get()).getTarget().invokeExact(map, key));
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType binaryBooleanType() {
        @SuppressWarnings("UnnecessaryLocalVariable") 
        final Class<?>[] binaryBooleanClasses = {
                java.lang.Object.class,
                java.lang.Object.class};
        return MethodType.methodType(boolean.class, binaryBooleanClasses);
    }

    private static boolean equalsValue(Object arg1, Object arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryBooleanType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return ((boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg1, arg2));
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }


    private static Short mapGet(Object arg1, Object arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", mapGetType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            // The cast to Short is checked by invokeExact against the (Object,Object)Short type
            // the call site was linked with.
            return ((Short) ((CallSite) linked.get()).getTarget().invokeExact(arg1, arg2));
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType mapGetType() {
        @SuppressWarnings("UnnecessaryLocalVariable") 
        final Class<?>[] mapGetClasses = {
                java.lang.Object.class,
                java.lang.Object.class};
        return MethodType.methodType(Short.class, mapGetClasses);
    }

    private static short mapRemove(Object arg1, Object arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", mapRemoveType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            // The target must return a primitive short; a boxed result would not match the exact
            // call-site type.
            return ((short) ((CallSite) linked.get()).getTarget().invokeExact(arg1, arg2));
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType mapRemoveType() {
        @SuppressWarnings("UnnecessaryLocalVariable") 
        final Class<?>[] stringRemoveClasses = {
                java.lang.Object.class,
                java.lang.Object.class};
        return MethodType.methodType(short.class, stringRemoveClasses);
    }

    private static void mapClear(Object arg1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", mapClearType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(6, null, e);
            }
        }
        // The void target type means nothing is cast or returned; any exception is propagated
        // unchanged by pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType mapClearType() {
        final Class<?>[] mapClearClasses = {
                java.lang.Object.class};
        return MethodType.methodType(void.class, mapClearClasses);
    }


    // Caches each linked call site, or the linkage error it failed with, per cell index.
    private static final class CallSiteLinker {


        /**
         * Seven slots, indexed 0 to 6, one per cached link result; each slot is written at most
         * once.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // The first non-null write wins; later calls leave the slot alone and return whatever
            // is already there.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every access, so linking is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the expected MethodType. A bootstrap that returns a call site of a
                // different type is rejected here instead of failing later in invokeExact.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A reflective exception already caused by a LinkageError yields that cause itself.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            // The default is IncompatibleClassChangeError, narrowed to the Error matching the
            // reflective exception type; the three checks cover disjoint classes, so at most one
            // applies.
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static   < T extends Throwable> RuntimeException pass( final Throwable t) throws T {
            // The unchecked cast to T is erased, so t is rethrown as-is; the method never actually
            // returns.
            throw (T) t;
        }

    }


}

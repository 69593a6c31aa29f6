/*
 * Presents the entries of the bj object passed to the constructor as a java.util.Set of
 * Float-to-Double entries that can be read and removed from but not added to. size reads the map's
 * field b and iteration comes from bl. isEmpty, contains, remove and clear reach the map through
 * method handles that are linked on first use and cached in the seven slots of
 * Namespace.namespaces. Linking calls a static method of this class found by getProxy, and
 * Namespace.site checks its result before it is stored. bootstrap rebuilds an owner, member name
 * and descriptor from an encoded string keyed by the call site name.
 */
package gnu.trove.charshort;

import gnu.trove.a.bl;
import gnu.trove.a.bj;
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

public class FloatDoubleEntrySet extends AbstractSet {
    /**
     * The constructor stores this reference without copying it, so the set reads the map's current
     * contents.
     */
    public final bj map;

    public FloatDoubleEntrySet(bj map) {
        this.map = map;
    }

    @Override
    public int size() {
        return map.b.size();
    }

    @Override
    public boolean isEmpty() {
        // The answer comes from the handle linked in slot 0, which receives the map as its only
        // argument.
        return (boolean) FloatDoubleEntrySet.callIsEmpty(map);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean contains(Object o) {
        // Anything that is not a Map.Entry, including null, is reported as absent.
        if (o instanceof Map.Entry) {
            Object k = ((Map.Entry<Float, Double>) o).getKey();
            Object v = ((Map.Entry<Float, Double>) o).getValue();
            // The && runs the value lookup only for keys already found present. Objects.equals
            // treats a null looked-up value and a null entry value as equal.
            return FloatDoubleEntrySet.callContainsKey(map, k) && java.util.Objects.equals(
                FloatDoubleEntrySet.callGetValue(map, k),
                v);
        }
        return false;
    }

    @Override
    public Iterator<Map.Entry<Float, Double>> iterator() {
        return new bl(this);
    }

    /**
     * add routes here, so adding a single entry is unsupported just like addAll.
     */
    public boolean addEntry(Map.Entry<Float, Double> value) {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean remove(Object o) {
        // Membership is checked first, so a non-entry, or an entry whose value differs from the
        // mapped one, leaves the map untouched and returns false.
        if (contains(o)) {
            Float k = ((Map.Entry<Float, Double>) o).getKey();
            // The float returned by the slot 5 handle is passed to i_ on the map's field b. The
            // method returns true whatever that call does.
            map.b.i_(FloatDoubleEntrySet.callRemoveKey(map, k));
            return true;
        }
        return false;
    }

    @Override
    public boolean addAll(Collection c) {
        // This throws even for an empty collection, before looking at c.
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        FloatDoubleEntrySet.callClear(map);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean add(Object value) {
        // The cast is unchecked, so any object gets through; addEntry throws before it uses the
        // value.
        return addEntry((Map.Entry<Float, Double>) value);
    }

    // Decodes the owner, member name and descriptor from the description and links the call site to it.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType callSiteType, String description) {
        // attempt is set to 2 before any work, so the loop body runs at most once. An exception
        // caught below ends the loop and reaches the BootstrapMethodError instead of retrying.
        int attempt = 0;
        Exception fault = null;
        while (attempt == 0) {
            MethodHandle handle;
            try {
                attempt = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] seed = new int[4];
                char[] nameChars = name.toCharArray();
                // The first eight name characters form four seed words, with the odd-index
                // character in the high half; for chars 0x61 and 0x62, seed[0] is 0x00620061. A
                // name shorter than eight characters throws inside the try and ends in
                // BootstrapMethodError.
                seed[0] = nameChars[1] << 16 | nameChars[0];
                seed[1] = nameChars[3] << 16 | nameChars[2];
                seed[2] = nameChars[5] << 16 | nameChars[4];
                seed[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = description.toCharArray();
                int size = chars.length;
                for (int k = 0; k < size; k++) {
                    // the key stream is re-mixed every eight characters
                    if (k % 8 == 0) {
                        // Each re-mix runs 48 rounds and cycles through the seed words by round %
                        // 4. The four mix values are never reset between blocks, so each block's
                        // key depends on every earlier round.
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (seed[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (seed[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (seed[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (seed[round % 4] + round);
                        }
                    }
                    // The cast to char keeps only the low 16 bits. Even positions therefore take
                    // the high half of mixA or mixC, and odd positions the low half of mixB or
                    // mixD. The pattern repeats after four characters within each block.
                    switch (k % 8) {
                        case 0:
                            chars[k] = (char) (mixA >> 16 ^ chars[k]);
                            break;
                        case 1:
                            chars[k] = (char) (mixB ^ chars[k]);
                            break;
                        case 2:
                            chars[k] = (char) (mixC >> 16 ^ chars[k]);
                            break;
                        case 3:
                            chars[k] = (char) (mixD ^ chars[k]);
                            break;
                        case 4:
                            chars[k] = (char) (mixA >> 16 ^ chars[k]);
                            break;
                        case 5:
                            chars[k] = (char) (mixB ^ chars[k]);
                            break;
                        case 6:
                            chars[k] = (char) (mixC >> 16 ^ chars[k]);
                            break;
                        case 7:
                            chars[k] = (char) (mixD ^ chars[k]);
                            break;
                        default:
                            break;
                    }
                }
                // After decoding, index 1 holds the owner name length and the name starts at index
                // 2. For a length of 5 the name spans indices 2 to 6, index 7 holds the member
                // name length, and the member name starts at index 8. The rest of the array is the
                // method descriptor.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // The first decoded character selects the lookup: 184 resolves a static method and
                // any other value a virtual one. Both resolve descriptor types through this
                // class's loader.
                switch (chars[0]) {
                    case 184:
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), FloatDoubleEntrySet.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), FloatDoubleEntrySet.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the call site type. A type that cannot be adapted
                // throws here and also ends in BootstrapMethodError.
                handle = found.asType(callSiteType);
            } catch (Exception e) {
                fault = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }
    
    
    static private boolean callIsEmpty(Object target) {
        // A null slot triggers linking. Namespace.keep keeps whichever result was stored first, so
        // concurrent callers agree on one call site. A LinkageError is cached in place of a call
        // site, and every later call rethrows it from get.
        Namespace<?> linked = Namespace.namespaces.get(0);
        if (linked == null) try {
            linked = Namespace.keep(0, ((CallSite)Namespace.site(FloatDoubleEntrySet
                .getProxy(), MethodHandles.lookup(), "", FloatDoubleEntrySet
                .getTypeA(), "")), null);
        } catch (LinkageError error) { linked = Namespace.keep(0, error); }
        try {
            // invokeExact needs the target type to be exactly (Object)boolean, which getTypeA
            // supplies and site verifies. Any Throwable from the target is rethrown unchanged
            // through pass.
            return ((boolean)((CallSite)linked.get()).getTarget().invokeExact(target));
        } catch (Throwable thrown) { throw Namespace.pass(thrown);
        }
    }
    
    
    static private java.lang.invoke.MethodHandle getProxy() {
        // Slot 1 caches the linker handle that every other slot passes to site. A reflective
        // failure is converted by failure into a LinkageError and cached like any other result.
        Namespace<?> linked = Namespace.namespaces.get(1);
        if (linked == null) try {
            linked = Namespace.keep(1, MethodHandles.lookup().findStatic(FloatDoubleEntrySet.class, "",
                FloatDoubleEntrySet.getTypeB()), null);
        } catch (ReflectiveOperationException reflective) { linked = Namespace.keep(1, Namespace.failure(reflective));
        } catch (LinkageError error) { linked = Namespace.keep(1, error); }
        return (java.lang.invoke.MethodHandle)linked.get();
    }
    
    
    /**
     * This is (Lookup, String, MethodType, String)Object, the parameter list bootstrap declares.
     * site forwards its arguments in that order.
     */
    static private java.lang.invoke.MethodType getTypeB() {
        Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, String.class,
            MethodType.class, String.class };
        return MethodType.methodType(Object.class, parameters);
    }
    
    
    static private java.lang.invoke.MethodType getTypeA() {
        Class<?>[] parameters = new Class[] { Object.class };
        return MethodType.methodType(boolean.class, parameters);
    }
    
    
    /**
     * This uses the same linking pattern as callIsEmpty, on slot 2. It passes the map and the key
     * and expects (Object,Object)boolean exactly.
     */
    static private boolean callContainsKey(Object target, Object argument) {
        Namespace<?> linked = Namespace.namespaces.get(2);
        if (linked == null) try {
            linked = Namespace.keep(2, ((CallSite)Namespace.site(FloatDoubleEntrySet
                .getProxy(), MethodHandles.lookup(), "", FloatDoubleEntrySet
                .getTypeC(), "")), null);
        } catch (LinkageError error) { linked = Namespace.keep(2, error); }
        try {
            return ((boolean)((CallSite)linked.get()).getTarget().invokeExact(target, argument));
        } catch (Throwable thrown) { throw Namespace.pass(thrown);
        }
    }
    
    
    static private java.lang.invoke.MethodType getTypeC() {
        Class<?>[] parameters = new Class[] { Object.class, Object.class };
        return MethodType.methodType(boolean.class, parameters);
    }
    
    
    static private boolean callContainsValue(Object target, Object argument) {
        Namespace<?> linked = Namespace.namespaces.get(3);
        if (linked == null) try {
            linked = Namespace.keep(3, ((CallSite)Namespace.site(FloatDoubleEntrySet
                .getProxy(), MethodHandles.lookup(), "", FloatDoubleEntrySet
                .getTypeC(), "")), null);
        } catch (LinkageError error) { linked = Namespace.keep(3, error); }
        try {
            return ((boolean)((CallSite)linked.get()).getTarget().invokeExact(target, argument));
        } catch (Throwable thrown) { throw Namespace.pass(thrown);
        }
    }
    
    
    /**
     * The boxed Double result may be null. contains then compares that null through
     * Objects.equals.
     */
    static private Double callGetValue(Object target, Object argument) {
        Namespace<?> linked = Namespace.namespaces.get(4);
        if (linked == null) try {
            linked = Namespace.keep(4, ((CallSite)Namespace.site(FloatDoubleEntrySet
                .getProxy(), MethodHandles.lookup(), "", FloatDoubleEntrySet
                .getTypeD(), "")), null);
        } catch (LinkageError error) { linked = Namespace.keep(4, error); }
        try {
            return ((Double)((CallSite)linked.get()).getTarget().invokeExact(target, argument));
        } catch (Throwable thrown) { throw Namespace.pass(thrown);
        }
    }
    
    
    static private java.lang.invoke.MethodType getTypeD() {
        Class<?>[] parameters = new Class[] { Object.class, Object.class };
        return MethodType.methodType(Double.class, parameters);
    }
    
    
    /**
     * invokeExact requires the target to return a primitive float, matching getTypeE. A boxed or
     * widened return would fail the exact type check in site.
     */
    static private float callRemoveKey(Object target, Object argument) {
        Namespace<?> linked = Namespace.namespaces.get(5);
        if (linked == null) try {
            linked = Namespace.keep(5, ((CallSite)Namespace.site(FloatDoubleEntrySet
                .getProxy(), MethodHandles.lookup(), "", FloatDoubleEntrySet
                .getTypeE(), "")), null);
        } catch (LinkageError error) { linked = Namespace.keep(5, error); }
        try {
            return ((float)((CallSite)linked.get()).getTarget().invokeExact(target, argument));
        } catch (Throwable thrown) { throw Namespace.pass(thrown);
        }
    }
    
    
    static private java.lang.invoke.MethodType getTypeE() {
        Class<?>[] parameters = new Class[] { Object.class, Object.class };
        return MethodType.methodType(float.class, parameters);
    }
    
    
    /**
     * Slot 6 is linked as (Object)void, so nothing is returned to clear.
     */
    static private void callClear(Object target) {
        Namespace<?> linked = Namespace.namespaces.get(6);
        if (linked == null) try {
            linked = Namespace.keep(6, ((CallSite)Namespace.site(FloatDoubleEntrySet
                .getProxy(), MethodHandles.lookup(), "", FloatDoubleEntrySet
                .getTypeF(), "")), null);
        } catch (LinkageError error) { linked = Namespace.keep(6, error); }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) { throw Namespace.pass(thrown);
        }
    }
    
    
    static private java.lang.invoke.MethodType getTypeF() {
        Class<?>[] parameters = new Class[] { Object.class };
        return MethodType.methodType(void.class, parameters);
    }private static final class Namespace<U> {
        /**
         * There is one slot per index 0 to 6 used above. Each slot starts null and is written at
         * most once, through compareAndSet.
         */
        static final AtomicReferenceArray<Namespace<?>>
            namespaces = new AtomicReferenceArray<>(7);
        final U value;
        /**
         * keep stores either a result with a null error or a null value with an error, so get can
         * decide on error alone.
         */
        final LinkageError error;
        Namespace(U value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static <U> Namespace<?> keep(int i, U value, LinkageError error) {
            // compareAndSet leaves an existing entry in place, so a thread that loses a race to
            // link a slot drops its own result and returns the first one stored.
            namespaces.compareAndSet(i, null,
                new Namespace<U>(value, error));
            return namespaces.get(i);
        }
        static <U> Namespace<?> keep(int i, LinkageError error) {
            return keep(i, null, error);
        }
        U get() {
            // A cached failure is rethrown on every use, so a slot that failed to link never
            // retries.
            if (error != null) throw error;
            return value;
        }
        @SuppressWarnings({"nullness", "initializationcheck"})
        static private Object site(MethodHandle proxy,
            Object... arguments) {
            try {
                // The arguments arrive as lookup, name, type and description, so arguments[2] is
                // the expected MethodType. A non-CallSite result or a mismatched target type
                // throws a non-Error, which the catch below wraps in BootstrapMethodError.
                Object made = proxy.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(
                    arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) { throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        @SuppressWarnings({"nullness", "initializationcheck"})
        static private Object constant(MethodHandle proxy, Object... arguments) {
            try {
                if (proxy.type().parameterCount() < 2
                    || proxy.type().parameterType(0)
                    != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.<Class<?>>identity(
                    (Class<?>)arguments[2]).invoke(
                    proxy.invokeWithArguments(arguments));
            } catch (Error error) { throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching Error, and anything
         * else becomes IncompatibleClassChangeError. The cause, or the exception itself when it
         * has none, is attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(
                thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null
                ? thrown
                : thrown.getCause());
            return error;
        }
        /**
         * The cast to T is erased, so the throwable is rethrown unchanged, checked or not, without
         * a throws clause at the caller. The method never returns; its RuntimeException return
         * type only lets callers write throw in front of the call.
         */
        static private <T extends Throwable> RuntimeException pass(Throwable thrown)
            throws T {
            throw (T)thrown;
        }
    }
}

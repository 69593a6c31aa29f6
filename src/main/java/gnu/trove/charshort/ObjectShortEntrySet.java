/*
 * Exposes a dA map's contents as a Set of Map.Entry objects. size and remove go directly to map.b.
 * isEmpty, membership checks and clear instead call method handles on the map, each linked lazily
 * through a private bootstrap and cached in one of six slots of a static atomic array. Iteration
 * is handed to EntryIterator19, which reads this view's map field. add, addEntry and addAll always
 * throw UnsupportedOperationException, so the view can shrink but not grow.
 */
package gnu.trove.charshort;

import gnu.trove.a.dA;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ObjectShortEntrySet extends AbstractSet {
    /**
     * Backing map, read directly by EntryIterator19 and by the size and remove methods here.
     */
    public final dA map;

    public ObjectShortEntrySet(dA map) {
        this.map = map;
    }

    @Override
    public int size() {
        // Counts through map.b, whereas isEmpty goes through the handle in slot 0.
        return map.b.size();
    }

    @Override
    public boolean isEmpty() {
        // Result comes from the handle in cache slot 0, called with the map.
        return invokeIsEmpty(map);
    }

    @Override
    public boolean contains(Object o) {
        // Anything that is not a Map.Entry, null included, is reported absent, so remove can cast
        // safely after this check.
        if (o instanceof Map.Entry) {
            Object key = ((Map.Entry) o).getKey();
            Object value = ((Map.Entry) o).getValue();
            // Needs both a true result from the slot-2 handle for the key and equality between the
            // slot-4 handle's Short and the entry value. Objects.equals treats two nulls as equal.
            // It uses Short.equals, so an entry holding Integer 7 does not match a stored Short 7.
            return invokeContainsKey(map, key)
                    && java.util.Objects.equals(invokeGetValue(map, key), value);
        } else {
            return false;
        }
    }

    @Override
    public Iterator iterator() {
        // Each call creates a fresh iterator that reads this view's map.
        return new EntryIterator19(this);
    }

    public boolean addEntry(Map.Entry entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // Removes only when both key and value match, because contains checks both. An entry with
        // the right key but another value leaves the map unchanged.
        if (contains(o)) {
            Object key = ((Map.Entry) o).getKey();
            // j_'s return value is ignored, so the method reports true whenever contains passed.
            map.b.j_(key);
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // Delegates to the handle in cache slot 5, called with the map.
        invokeClear(map);
    }

    @Override
    public boolean add(Object obj) {
        // The cast runs first, so a non-entry argument raises ClassCastException instead of
        // UnsupportedOperationException.
        return addEntry((Map.Entry) obj);
    }

    /**
     * Uses the same scheme as EntryIterator19's bootstrap. Four seed ints come from the first
     * eight chars of name, encoded is XOR-unscrambled in 8-char blocks, and the result names an
     * owner class, a method and a descriptor. The method is then wrapped in a constant call site
     * adapted to the requested type.
     */
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String encoded) {
        int i = 0;
        Object thisObject = (Object) null;
        int attempts = 0;
        Exception lastError = null;
        // Runs once. Any exception falls through to a BootstrapMethodError with no cause attached.
        while (attempts == 0) {
            try {
                attempts++;
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int[] seed = new int[4];
                char[] nameChars = name.toCharArray();
                seed[0] = nameChars[1] << 16 | nameChars[0];
                seed[1] = nameChars[3] << 16 | nameChars[2];
                seed[2] = nameChars[5] << 16 | nameChars[4];
                seed[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    // The 48 mixing rounds run at indices 0, 8, 16 and so on. State persists
                    // across blocks, so later blocks use later stream values.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8)
                                    + (seed[round % 4] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8)
                                    + (seed[round % 4] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8)
                                    + (seed[round % 4] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8)
                                    + (seed[round % 4] + round);
                        }
                    }
                    // Even block positions take the high half of state0 or state2, and odd
                    // positions take the low 16 bits of state1 or state3.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (state0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (state1 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (state2 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (state3 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (state0 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (state1 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (state2 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (state3 ^ chars[index]);
                    }
                }
                // chars[1] is the class-name length, starting at index 2. The char at chars[1]+2
                // gives the method-name length, and the descriptor fills whatever remains after
                // the method name.
                Class owner = Class.forName(new String(chars, 2,
                        chars[1]));
                java.lang.invoke.MethodHandle target;
                switch (chars[0]) {
                    case '\u00b8':
                        target = lookup.findStatic(owner,
                                new String(chars, chars[1] + 3,
                                        chars[chars[1] + 2]),
                                java.lang.invoke.MethodType
                                        .fromMethodDescriptorString(
                                                new String(chars,
                                                        (chars[1]
                                                                + chars[chars[1]
                                                                + 2]) + 3,
                                                        (chars.length
                                                                - (chars[1]
                                                                + chars[chars[1]
                                                                + 2] + 3))),
                                                ObjectShortEntrySet.class.getClassLoader()));
                        break;
                    default:
                        target = lookup.findVirtual(owner,
                                new String(chars, chars[1] + 3,
                                        chars[chars[1] + 2]),
                                java.lang.invoke.MethodType
                                        .fromMethodDescriptorString(
                                                new String(chars,
                                                        (chars[1]
                                                                + chars[chars[1]
                                                                + 2]) + 3,
                                                        (chars.length
                                                                - (chars[1]
                                                                + chars[chars[1]
                                                                + 2] + 3))),
                                                ObjectShortEntrySet.class.getClassLoader()));
                }
                // Adapts to the requested call type. An impossible conversion throws inside the
                // try and ends in BootstrapMethodError.
                java.lang.invoke.MethodHandle adapted = target
                        .asType(type);
                return new java.lang.invoke.ConstantCallSite(adapted);
            } catch (Exception exception) {
                lastError = exception;
            }
        }
        throw new java.lang.BootstrapMethodError();
    }

    /**
     * Uses cache slot 0. It links a site typed (Object)boolean once, then calls it exactly with
     * the map; a cached link failure is rethrown on every call.
     */
    private static boolean invokeIsEmpty(Object object) {
        ObjectShortEntrySet.CallSiteLinker linker = ((ObjectShortEntrySet.CallSiteLinker) ObjectShortEntrySet.CallSiteLinker.cells
                .get(0));
        if (linker == null) {
            try {
                Object site = ObjectShortEntrySet.CallSiteLinker
                        .site(bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(), "",
                                isEmptyType(), "");
                // First writer wins. If another thread stored first, its cell is returned and
                // used.
                linker = ObjectShortEntrySet.CallSiteLinker.keep(0, site,
                        (java.lang.LinkageError) null);
            } catch (java.lang.LinkageError error) {
                linker = ObjectShortEntrySet.CallSiteLinker.keep(0,
                        (java.lang.Object) null, error);
            }
        }
        try {
            // The boolean cast and the single Object argument must match isEmptyType() exactly for
            // invokeExact to succeed.
            return (boolean) ((java.lang.invoke.CallSite) linker.get())
                    .getTarget().invokeExact(object);
        } catch (Throwable throwable) {
            throw ObjectShortEntrySet.CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Uses cache slot 1, which every other slot's linking goes through. A failure cached here
     * makes every not-yet-linked operation fail as well.
     */
    private static MethodHandle bootstrapHandle() {
        ObjectShortEntrySet.CallSiteLinker linker = ((ObjectShortEntrySet.CallSiteLinker) ObjectShortEntrySet.CallSiteLinker.cells
                .get(1));
        if (linker == null) {
            try {
                java.lang.invoke.MethodHandle methodHandle = MethodHandles
                        .lookup().findStatic(ObjectShortEntrySet.class, "",
                                bootstrapType());
                linker = ObjectShortEntrySet.CallSiteLinker.keep(1,
                        methodHandle, (java.lang.LinkageError) null);
            } catch (java.lang.ReflectiveOperationException error) {
                linker = ObjectShortEntrySet.CallSiteLinker.keep(1,
                        (java.lang.Object) null,
                        ObjectShortEntrySet.CallSiteLinker.failure(error));
            } catch (java.lang.LinkageError error) {
                linker = ObjectShortEntrySet.CallSiteLinker.keep(1,
                        (java.lang.Object) null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Must equal the bootstrap's own signature, or the findStatic above cannot find it.
     */
    private static MethodType bootstrapType() {
        Class[] classignore;
        classignore = new Class[] { MethodHandles.Lookup.class, String.class,
                MethodType.class, String.class };
        return MethodType.methodType(Object.class, classignore);
    }

    private static MethodType isEmptyType() {
        Class[] classignore;
        classignore = new Class[] { Object.class };
        return MethodType.methodType(Boolean.TYPE, classignore);
    }

    /**
     * Uses cache slot 2. It is called with the map and a key, and its boolean decides the first
     * half of contains.
     */
    private static boolean invokeContainsKey(Object object, Object value) {
        ObjectShortEntrySet.CallSiteLinker linker = ((ObjectShortEntrySet.CallSiteLinker) ObjectShortEntrySet.CallSiteLinker.cells
                .get(2));
        if (linker == null) {
            try {
                Object site = ObjectShortEntrySet.CallSiteLinker
                        .site(bootstrapHandle(),
                                MethodHandles.lookup(), "", containsType(),
                                "");
                linker = ObjectShortEntrySet.CallSiteLinker.keep(2, site,
                        (LinkageError) null);
            } catch (java.lang.LinkageError error) {
                linker = ObjectShortEntrySet.CallSiteLinker.keep(2,
                        (java.lang.Object) null, error);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linker.get())
                    .getTarget().invokeExact(object, value);
        } catch (Throwable throwable) {
            throw ObjectShortEntrySet.CallSiteLinker.pass(throwable);
        }
    }

    /**
     * (Object, Object)boolean, shared by slots 2 and 3.
     */
    private static MethodType containsType() {
        Class[] classignore;
        classignore = new Class[] { Object.class, Object.class };
        return MethodType.methodType(Boolean.TYPE, classignore);
    }

    /**
     * Uses cache slot 3, with the same call type as slot 2 but a separately linked site.
     */
    private static boolean invokeValueEquals(Object object, Object value) {
        ObjectShortEntrySet.CallSiteLinker linker = ((ObjectShortEntrySet.CallSiteLinker) ObjectShortEntrySet.CallSiteLinker.cells
                .get(3));
        if (linker == null) {
            try {
                Object site = ObjectShortEntrySet.CallSiteLinker
                        .site(bootstrapHandle(),
                                MethodHandles.lookup(), "", containsType(),
                                "");
                linker = ObjectShortEntrySet.CallSiteLinker.keep(3, site,
                        (LinkageError) null);
            } catch (java.lang.LinkageError error) {
                linker = ObjectShortEntrySet.CallSiteLinker.keep(3,
                        (java.lang.Object) null, error);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linker.get())
                    .getTarget().invokeExact(object, value);
        } catch (Throwable throwable) {
            throw ObjectShortEntrySet.CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Uses cache slot 4. It returns a boxed Short for the map and key, which contains compares
     * with the entry value.
     */
    private static Short invokeGetValue(Object object, Object value) {
        ObjectShortEntrySet.CallSiteLinker linker = ((ObjectShortEntrySet.CallSiteLinker) ObjectShortEntrySet.CallSiteLinker.cells
                .get(4));
        if (linker == null) {
            try {
                Object site = ObjectShortEntrySet.CallSiteLinker
                        .site(bootstrapHandle(), MethodHandles.lookup(),
                                "", getValueType(), "");
                linker = ObjectShortEntrySet.CallSiteLinker.keep(4, site,
                        (LinkageError) null);
            } catch (java.lang.LinkageError error) {
                linker = ObjectShortEntrySet.CallSiteLinker.keep(4,
                        (java.lang.Object) null, error);
            }
        }
        try {
            // The Short cast and the two Object arguments must match getValueType() exactly.
            return (Short) ((CallSite) linker.get()).getTarget()
                    .invokeExact(object, value);
        } catch (Throwable throwable) {
            throw ObjectShortEntrySet.CallSiteLinker.pass(throwable);
        }
    }

    /**
     * (Object, Object)Short, so the caller receives a boxed value that may be null.
     */
    private static MethodType getValueType() {
        Class[] classignore;
        classignore = new Class[] { Object.class, Object.class };
        return MethodType.methodType(Short.class, classignore);
    }

    /**
     * Uses cache slot 5. The linked handle returns void and is called only with the map.
     */
    private static void invokeClear(Object object) {
        ObjectShortEntrySet.CallSiteLinker linker = ((ObjectShortEntrySet.CallSiteLinker) ObjectShortEntrySet.CallSiteLinker.cells
                .get(5));
        if (linker == null) {
            try {
                Object site = ObjectShortEntrySet.CallSiteLinker
                        .site(bootstrapHandle(),
                                MethodHandles.lookup(), "", clearType(), "");
                linker = ObjectShortEntrySet.CallSiteLinker.keep(5, site,
                        (LinkageError) null);
            } catch (java.lang.LinkageError error) {
                linker = ObjectShortEntrySet.CallSiteLinker.keep(5,
                        (java.lang.Object) null, error);
            }
        }
        // invokeExact is used as a statement here, which matches the void return in clearType().
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(object);
        } catch (Throwable throwable) {
            throw ObjectShortEntrySet.CallSiteLinker.pass(throwable);
        }
    }

    private static MethodType clearType() {
        Class[] classignore;
        classignore = new Class[] { Object.class };
        return MethodType.methodType(Void.TYPE, classignore);
    }

    /**
     * Cache cell holding either a linked value or the LinkageError produced while linking it.
     */
    private static final class CallSiteLinker {
        final Object value;

        CallSiteLinker(Object object, java.lang.LinkageError error) {
            value = object;
            this.error = error;
        }

        static ObjectShortEntrySet.CallSiteLinker keep(int i,
                java.lang.Object object, java.lang.LinkageError error) {
            // Only the first store per slot succeeds. The stored cell is returned even when it
            // came from another thread.
            cells.compareAndSet(i, (ObjectShortEntrySet.CallSiteLinker) null,
                    new ObjectShortEntrySet.CallSiteLinker(object, error));
            return (cells.get(i));
        }

        /**
         * Throws the cached error if one exists, so a failed slot fails identically on every later
         * use.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap handle and requires a CallSite whose target type equals objects[2].
         * Errors propagate unchanged, and other throwables become BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle methodhandle,
                Object... objects) {
            try {
                Object obj = methodhandle.invokeWithArguments(objects);
                if (!(obj instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((java.lang.invoke.CallSite) obj).getTarget().type()
                        .equals(objects[2]))) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return obj;
            } catch (java.lang.Error error) {
                throw error;
            } catch (final java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only handles with at least two parameters and a Lookup first. The result is cast
         * through an identity handle for the class in objects[2].
         */
        static Object constant(java.lang.invoke.MethodHandle methodhandle,
                Object... objects) {
            try {
                if (methodhandle.type().parameterCount() < 2
                        || (methodhandle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
                    throw new java.lang.BootstrapMethodError();
                }
                return (java.lang.invoke.MethodHandles
                        .identity((java.lang.Class) (objects[2])).invoke(
                                methodhandle.invokeWithArguments(objects)));
            } catch (final java.lang.Error error) {
                throw error;
            } catch (final java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps reflective failures to LinkageErrors. A LinkageError cause is returned directly;
         * otherwise the matching Error subtype is built, defaulting to
         * IncompatibleClassChangeError.
         */
        static java.lang.LinkageError failure(
                java.lang.ReflectiveOperationException ex) {
            if (ex.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) (ex.getCause());
            }
            java.lang.LinkageError error = (new java.lang.IncompatibleClassChangeError(
                    ex.getMessage()));
            if (ex instanceof java.lang.IllegalAccessException) {
                error = (new java.lang.IllegalAccessError(ex.getMessage()));
            }
            if (ex instanceof java.lang.NoSuchMethodException) {
                error = (new java.lang.NoSuchMethodError(ex.getMessage()));
            }
            if (ex instanceof java.lang.NoSuchFieldException) {
                error = (new java.lang.NoSuchFieldError(ex.getMessage()));
            }
            error.initCause(((ex.getCause() == null) ? ex : ex.getCause()));
            return error;
        }

        /**
         * Rethrows any throwable unchecked and never returns normally. The RuntimeException return
         * type lets callers use it in a throw statement.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        final java.lang.LinkageError error;
        /**
         * Six slots: 0 for isEmpty, 1 for the bootstrap handle, 2 and 3 for the two (Object,
         * Object)boolean sites, 4 for the Short lookup and 5 for clear.
         */
        static final AtomicReferenceArray<ObjectShortEntrySet.CallSiteLinker> cells = new AtomicReferenceArray(
                6);
    }
}

/*
 * Presents a ByteCharHashMap as a Set of byte-to-char entries, so that removing or clearing
 * through the set changes the map itself. size reads map.hash directly. isEmpty, contains, remove
 * and clear go through private static helpers, each of which links a CallSite on first use and
 * then invokes its target. The bootstrap method handle and every linked site, or the LinkageError
 * raised while linking, are cached in a shared seven-slot AtomicReferenceArray. Later calls reuse
 * the cached result instead of linking again, and a cached error is rethrown each time.
 */
package gnu.trove.charshort;

import gnu.trove.a.g;
import gnu.trove.a.ByteCharHashMap;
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
 * Entry-set view backed by the map; adding is not supported, and removal and clearing act on the
 * backing map.
 */
public class ByteCharMapHolder extends AbstractSet<Map.Entry<Byte, Character>> {

    /**
     * The backing map, shared with its owner; every query below reads it live.
     */
    public final ByteCharHashMap map;

    public ByteCharMapHolder(ByteCharHashMap map) {
        this.map = map;
    }

    public int size() {
        // Size comes from the map's inner hash structure, so it tracks the map directly.
        return map.hash.size();
    }

    public boolean isEmpty() {
        return isEmptyMap(map);
    }

    public boolean contains(Object o) {
        // Anything that is not a Map.Entry can never match, so it returns false without touching
        // the map.
        if(o instanceof Map.Entry) {
            Object key = ((Map.Entry) o).getKey();
            Object value = ((Map.Entry) o).getValue();
            // The key must be present and the stored value must equal the entry's value under
            // Objects.equals; a matching key with a different value is not contained.
            return containsKey(map, key) && java.util.Objects.equals(getValueOf(map, key), value);
        } else {
            return false;
        }
    }

    public Iterator<Map.Entry<Byte, Character>> iterator() {
        // The iterator is built over this view, so it sees the same backing map.
        return new g(this);
    }

    public boolean addEntry(Map.Entry<Byte, Character> entry) {
        // Always throws, and add forwards here, so entries can never be inserted through this
        // view.
        throw new UnsupportedOperationException();
    }


    public boolean remove(Object o) {
        boolean modified = false;
        // Removal happens only when both key and value match, so the method returns true only when
        // an entry was actually dropped.
        if(contains(o)) {
            Byte k = (Byte) ((Map.Entry) o).getKey();
            // The byte that keyIndexOf returns for the key is passed to map.hash.e_.
            map.hash.e_(keyIndexOf(map, ((Byte) k)));
            modified = true;
        }
        return modified;
    }


    public boolean addAll(Collection<? extends Map.Entry<Byte, Character>> collection) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        clearMap(map);
    }

    public boolean add(Map.Entry<Byte, Character> o) {
        // Forwards to addEntry, which always throws UnsupportedOperationException.
        return addEntry(((Map.Entry) o));
    }

    // Each call site below is linked lazily through the bootstrap method; the call site or the
    // linkage error is cached in its own cell.

    private static byte keyIndexOf(Object map, Object key) {
        // Slot 5 holds this site. On the first call the site is built via site(). A LinkageError
        // is stored in the same slot, so later calls rethrow that error without retrying.
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", keyIndexOfType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            // invokeExact takes its expected type from the byte cast and the two Object arguments,
            // (Object,Object)byte, which must equal keyIndexOfType exactly.
            return (byte) ((CallSite) linked.get()).getTarget().invokeExact(map, key);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged, checked or not.
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType keyIndexOfType() {
        // site() compares this type for equality with the linked target's type, so it must match
        // the invokeExact call shape exactly.
        return MethodType.methodType(byte.class,Object.class, Object.class);
    }

    private static boolean isEmptyMap(Object map) {
        // Slot 0 caches the isEmpty site; the pattern matches keyIndexOf.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyMapType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(map);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle itself, which every other helper needs before it can
        // link its own site.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ByteCharMapHolder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A failed reflective lookup is turned into the matching LinkageError before it is
                // cached, so callers only ever see errors.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        // If the lookup failed, get() rethrows the cached error here.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches resolveCallSite's parameters: lookup, key string, requested type, encoded
        // description, returning Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType isEmptyMapType() {
        return MethodType.methodType(boolean.class, Object.class);
    }
    
    private static boolean containsKey(Object map, Object key) {
        // Slot 2 caches the containsKey site.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", containsKeyType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(map, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType containsKeyType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }
    
    private static boolean valueEquals(Object o1, Object o2) {
        // Slot 3; it reuses containsKeyType because this call has the same (Object,Object)boolean
        // shape.
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", containsKeyType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(o1, o2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static Character getValueOf(Object map, Object key) {
        // Slot 4 caches the value-lookup site; the cast makes the expected type
        // (Object,Object)Character.
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", getValueOfType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (Character) ((CallSite) linked.get()).getTarget().invokeExact(map, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType getValueOfType() {
        return MethodType.methodType(Character.class, Object.class, Object.class);
    }
    
    private static void clearMap(Object map) {
        // Slot 6; the call is a plain statement with no cast, so invokeExact expects a void
        // return, matching clearMapType.
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", clearMapType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(map);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType clearMapType(){
        return MethodType.methodType(void.class, Object.class);
    }

    // Decodes the encoded target description in schema with a key taken from bsm and binds the target.
    private static Object resolveCallSite(MethodHandles.Lookup caller, String bsm, MethodType type, String schema)  {
        // Runs once: every path either breaks with a handle or throws, and any exception is
        // replaced by a BootstrapMethodError with no cause attached.
        MethodHandle mh = null;
        while (true) {
            try {
                MethodHandle resolved;
                int d0, d1, d2, d3;
                int[] keyWords = new int[4];
                char[] chars = bsm.toCharArray();
                // Chars are packed in pairs into 32-bit words, the even-indexed char in the low
                // half and the odd-indexed char in the high half. bsm shorter than eight chars
                // throws and ends in BootstrapMethodError.
                keyWords[0] = (chars[1] << 16) | chars[0];
                keyWords[1] = (chars[3] << 16) | chars[2];
                keyWords[2] = (chars[5] << 16) | chars[4];
                keyWords[3] = (chars[7] << 16) | chars[6];
                d0 = 0; d1 = 0; d2 = 0; d3 = 0;
                // The schema's chars are transformed in place, in blocks of eight.
                for (int i = 0, length = (chars = schema.toCharArray()).length; i < length; ++i) {
                    if (i % 8 == 0) {
                        // At the start of each block of eight chars, the four state words go
                        // through 48 mixing rounds that use the key words, so every block gets
                        // fresh state.
                        for (int round = 0; round <= 47; ++round) {
                            d1 += (d0 + ((d0 << 6) ^ (d0 >> 8)) + (keyWords[round % 4] + round));
                            d0 += (d1 + ((d1 << 6) ^ (d1 >> 8)) + (keyWords[round % 4] + round));
                            d3 += (d2 + ((d2 << 6) ^ (d2 >> 8)) + (keyWords[round % 4] + round));
                            d2 += (d3 + ((d3 << 6) ^ (d3 >> 8)) + (keyWords[round % 4] + round));
                        }
                    }
                    // Each position in the block XORs its char with 16 bits of one state word: the
                    // high half of d0 or d2, or the low half of d1 or d3.
                    switch (i % 8) {
                        case 0: chars[i] ^= (char) (d0 >> 16); break;
                        case 1: chars[i] ^= (char) d1; break;
                        case 2: chars[i] ^= (char) (d2 >> 16); break;
                        case 3: chars[i] ^= (char) d3; break;
                        case 4: chars[i] ^= (char) (d0 >> 16); break;
                        case 5: chars[i] ^= (char) d1; break;
                        case 6: chars[i] ^= (char) (d2 >> 16); break;
                        case 7: chars[i] ^= (char) d3; break;
                    }
                }
                // The decoded layout is: char 0 is the kind, char 1 is the owner-name length n,
                // the owner name follows, the char after it is the method-name length m, then the
                // name, and the remaining chars are the method descriptor.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                // Kind 184 selects a static lookup; any other kind selects a virtual lookup on the
                // owner class.
                switch (chars[0]) {
                    case 184:
                        resolved = caller.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ByteCharMapHolder.class.getClassLoader()));
                        break;
                    default:
                        resolved = caller.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ByteCharMapHolder.class.getClassLoader()));
                }
                // The resolved handle is adapted to the requested type, so site()'s exact type
                // check passes; keyIndexOf, for example, asks for (Object,Object)byte.
                mh = resolved.asType(type);
                break;
            } catch (Exception e) {
                throw new BootstrapMethodError();
            }
        }
        // A ConstantCallSite never changes target, so caching it once per slot is enough.
        return new ConstantCallSite(mh);
    }

    private static final class CallSiteLinker {
        /**
         * Slot map: 0 isEmpty, 1 bootstrap handle, 2 containsKey, 3 valueEquals, 4 value lookup, 5
         * keyIndexOf, 6 clear.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(7);
        /**
         * Exactly one of value and error is non-null in every cell created by this class.
         */
        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int i, Object build, LinkageError error) {
            // compareAndSet installs a cell only into an empty slot. When threads race, the
            // losers' results are discarded, and every thread gets back whichever cell was stored
            // first.
            cells.compareAndSet(i, null,
                new CallSiteLinker(build, error));
            return cells.get(i);
        }

        Object get() {
            // A cached linkage failure is thrown again on every use instead of returning a value.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType. A non-CallSite result or a target with a
         * different type raises a runtime exception, which is wrapped in BootstrapMethodError,
         * while Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

       static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).
                    invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned as is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to the
         * like-named errors, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException){
                error = new IllegalAccessError(e.getMessage());
            }
            if(e instanceof NoSuchMethodException){
                error = new NoSuchMethodError(e.getMessage());
            }
            if(e instanceof  NoSuchFieldException){
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error keeps the original cause, or the exception itself when there is none.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T{
            // The cast to T is erased, so any throwable, checked ones included, leaves without
            // being declared. The RuntimeException return type lets callers write throw pass(x) as
            // a terminal statement.
            throw (T) e;
        }
    }
}

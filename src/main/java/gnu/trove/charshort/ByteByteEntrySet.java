/*
 * Presents a byte-to-byte hash map as a java.util Set of Map.Entry objects. Size is read straight
 * from the map's inner hash, and iteration is handed to c_2. Emptiness, key lookup, value lookup,
 * removal and clearing go through private static helpers. Each helper links a call site once
 * through a bootstrap that decodes its target from a character string, then caches the result in a
 * shared atomic array slot. Adding is not supported, and removal checks contains before removing
 * the key.
 */
package gnu.trove.charshort;

import gnu.trove.a.c_2;
import gnu.trove.a.ByteByteHashMap;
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
 * Raw AbstractSet, so element types appear only on iterator; the equals and hashCode inherited
 * from AbstractSet build on size, iterator and contains.
 */
public class ByteByteEntrySet extends AbstractSet {
    public ByteByteEntrySet(ByteByteHashMap map) {
        super();
        // Only the reference is kept and every method reads through it, so the set reflects later
        // changes to the map.
        this.map = map;
    }

    @Override
    public int size() {
        return this.map.hash.size();
    }

    @Override
    public boolean isEmpty() {
        // Routed through the call site cached in slot 0, invoked with the map as its only
        // argument.
        return siteIsEmpty(this.map);
    }

    @Override
    public boolean contains(Object o) {
        // Anything that is not a Map.Entry, null included, is reported as absent.
        if (o instanceof Map.Entry) {
            // The key must be present and its stored value must equal the entry's value by
            // Objects.equals, so entry (3, 7) matches only when key 3 maps to 7; the key check
            // runs first, so the value lookup is skipped for absent keys.
            if (siteContainsKey(this.map, ((Map.Entry) o).getKey()) && java.util.Objects.equals(siteGetValue(this.map, ((Map.Entry) o).getKey()), ((Map.Entry) o).getValue())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public Iterator<Map.Entry<Byte, Byte>> iterator() {
        // A fresh c_2 is built over this set on each call.
        return new c_2(this);
    }

    public boolean addEntry(Map.Entry<Byte, Byte> entry) {
        // Always throws, and add delegates here, so the set cannot grow through this view.
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        boolean didRemove = false;
        
        // Absent or mismatched entries leave the map untouched and return false; only a full key
        // and value match removes anything.
        if (this.contains(o)) {
            // The key is cast to Byte, and the byte returned by the removal helper is passed to
            // the inner hash's a_ method.
            this.map.hash.a_(siteRemoveKey(this.map, (Byte) ((Map.Entry) o).getKey()));
            didRemove = true;
        }
        
        return didRemove;
    }

    @Override
    public boolean addAll(Collection collection) {
        // Throws for every argument, even an empty collection.
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // Clears the backing map through the call site in slot 6.
        siteClear(this.map);
    }

    @Override
    public boolean add(Object o) {
        // The cast runs first, so a non-entry argument fails with ClassCastException before
        // addEntry can throw.
        return this.addEntry((Map.Entry) o);
    }

    /**
     * Public and final; the view is bound to one map for its whole life.
     */
    public final ByteByteHashMap map;

    /**
     * Resolves a method handle from an encoded descriptor and wraps it in a fixed call site. The
     * first eight chars of name form four 32-bit key words; a shorter name raises an index
     * exception, which the catch turns into BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        MethodHandle methodHandle;
        try {
            // These four accumulators start at zero and carry their state across the whole data
            // string, so each char's key depends on every earlier mixing round.
            int v = 0;
            int w = 0;
            int x = 0;
            int y = 0;
            char[] s = name.toCharArray();
            int[] k = new int[] {
                (s[1] << 16) | s[0],
                (s[3] << 16) | s[2],
                (s[5] << 16) | s[4],
                (s[7] << 16) | s[6]
            };
            char[] chars = data.toCharArray();
            int length = chars.length;
            
            for (int j = 0; j < length; j++) {
                // the key stream is advanced every eight characters
                if (j % 8 == 0) {
                    // 48 mixing rounds run at j = 0, 8, 16 and so on, and each group of eight
                    // chars reuses the state from its round.
                    for (int o = 0; o <= 47; o++) {
                        w += v + (v << 6 ^ v >> 8) + (k[o % 4] + o);
                        v += w + (w << 6 ^ w >> 8) + (k[o % 4] + o);
                        y += x + (x << 6 ^ x >> 8) + (k[o % 4] + o);
                        x += y + (y << 6 ^ y >> 8) + (k[o % 4] + o);
                    }
                }
                
                // Positions 0 to 7 in each group take, in turn, high half of v, w, high half of x,
                // y, then repeat; the char cast keeps only the low 16 bits of the XOR.
                switch (j % 8) {
                    case 0:
                        chars[j] = (char) (v >> 16 ^ chars[j]);
                        
                        break;
                    case 1:
                        chars[j] = (char) (w ^ chars[j]);
                        
                        break;
                    case 2:
                        chars[j] = (char) (x >> 16 ^ chars[j]);
                        
                        break;
                    case 3:
                        chars[j] = (char) (y ^ chars[j]);
                        
                        break;
                    case 4:
                        chars[j] = (char) (v >> 16 ^ chars[j]);
                        
                        break;
                    case 5:
                        chars[j] = (char) (w ^ chars[j]);
                        
                        break;
                    case 6:
                        chars[j] = (char) (x >> 16 ^ chars[j]);
                        
                        break;
                    case 7:
                        chars[j] = (char) (y ^ chars[j]);
                        
                        break;
                    // Not reached, since j is never negative and j % 8 is always 0 to 7.
                    default:
                        break;
                }
            }
            
            // decoded layout: kind, owner length, owner, name length, name, descriptor
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle tempResult;
            
            // A kind value of 184 selects findStatic; every other value selects findVirtual.
            switch (chars[0]) {
                case 184:
                    // With owner length L = chars[1] and name length N = chars[L + 2], the name
                    // starts at L + 3 and the descriptor runs from L + N + 3 to the end; for L = 5
                    // and N = 3 that is owner 2..6, name 8..10, descriptor from 11.
                    tempResult = lookup.findStatic(owner, new String(chars, (chars[1] + 3), chars[(chars[1] + 2)]),
                        MethodType.fromMethodDescriptorString(new String(chars, (chars[1] + chars[(chars[1] + 2)] + 3),
                        (chars.length - (chars[1] + chars[(chars[1] + 2)] + 3))), ByteByteEntrySet.class.getClassLoader()));
                    
                    break;
                default:
                    tempResult = lookup.findVirtual(owner, new String(chars, (chars[1] + 3), chars[(chars[1] + 2)]),
                        MethodType.fromMethodDescriptorString(new String(chars, (chars[1] + chars[(chars[1] + 2)] + 3),
                        (chars.length - (chars[1] + chars[(chars[1] + 2)] + 3))), ByteByteEntrySet.class.getClassLoader()));
                    
                    break;
            }
            
            // Adapts the handle to the call-site type; an incompatible type throws here and lands
            // in the catch below.
            methodHandle = tempResult.asType(type);
        } catch (Exception exception) {
            // Any failure, from decoding, lookup or adaptation, becomes a BootstrapMethodError
            // with no cause attached.
            throw new java.lang.BootstrapMethodError();
        }
        
        // A ConstantCallSite keeps this target for the life of the site.
        return new ConstantCallSite(methodHandle);
    }

    private static boolean siteIsEmpty(Object map) {
        CallSiteLinkage site;
        
        // Slot 0 is filled lazily; keep stores only the first result, so racing threads all end up
        // using the same site.
        if ((site = CallSiteLinkage.cells.get(0)) == null) {
            try {
                site = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), null);
            } catch (LinkageError xyz) {
                // A link failure is stored too, so later calls rethrow the same error instead of
                // retrying.
                site = CallSiteLinkage.keep(0, null, xyz);
            }
        }
        
        try {
            // invokeExact needs the exact (Object)boolean type, which site already checked against
            // the target.
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(map);
        } catch (Throwable xyz) {
            // pass rethrows whatever the target threw, checked or not, without wrapping.
            throw CallSiteLinkage.pass(xyz);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage site;
        
        // Slot 1 caches the handle to the bootstrap static in this class, shared by every helper.
        if ((site = CallSiteLinkage.cells.get(1)) == null) {
            try {
                site = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ByteByteEntrySet.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException xyz) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // being stored.
                site = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(xyz));
            } catch (LinkageError xyz) {
                site = CallSiteLinkage.keep(1, null, xyz);
            }
        }
        
        return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap's signature: lookup, name, call-site type and encoded data,
        // returning Object.
        MethodType result = MethodType.methodType(Object.class, new Class[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            String.class
        });
        
        return result;
    }

    private static MethodType isEmptyType() {
        MethodType result = MethodType.methodType(boolean.class, new Class[] {
            Object.class
        });
        
        return result;
    }

    private static boolean siteContainsKey(Object map, Object key) {
        CallSiteLinkage site;
        
        if ((site = CallSiteLinkage.cells.get(2)) == null) {
            try {
                // Slot 2 uses the same (Object, Object)boolean shape as slot 3.
                site = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (LinkageError xyz) {
                site = CallSiteLinkage.keep(2, null, xyz);
            }
        }
        
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(map, key);
        } catch (Throwable xyz) {
            throw CallSiteLinkage.pass(xyz);
        }
    }

    private static MethodType containsType() {
        MethodType result = MethodType.methodType(boolean.class, new Class[] {
            Object.class,
            Object.class
        });
        
        return result;
    }

    private static boolean siteContainsValue(Object actual, Object expected) {
        CallSiteLinkage site;
        
        if ((site = CallSiteLinkage.cells.get(3)) == null) {
            try {
                site = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (LinkageError xyz) {
                site = CallSiteLinkage.keep(3, null, xyz);
            }
        }
        
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(actual, expected);
        } catch (Throwable xyz) {
            throw CallSiteLinkage.pass(xyz);
        }
    }

    private static Byte siteGetValue(Object map, Object key) {
        CallSiteLinkage site;
        
        // Slot 4 returns a Byte reference, which contains compares by Objects.equals.
        if ((site = CallSiteLinkage.cells.get(4)) == null) {
            try {
                site = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getValueType(), ""), null);
            } catch (LinkageError xyz) {
                site = CallSiteLinkage.keep(4, null, xyz);
            }
        }
        
        try {
            return (Byte) ((CallSite) site.get()).getTarget().invokeExact(map, key);
        } catch (Throwable xyz) {
            throw CallSiteLinkage.pass(xyz);
        }
    }

    private static MethodType getValueType() {
        MethodType result = MethodType.methodType(Byte.class, new Class[] {
            Object.class,
            Object.class
        });
        
        return result;
    }

    private static byte siteRemoveKey(Object map, Object key) {
        CallSiteLinkage site;
        
        // Slot 5 returns a primitive byte, which remove passes on to the inner hash.
        if ((site = CallSiteLinkage.cells.get(5)) == null) {
            try {
                site = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeKeyType(), ""), null);
            } catch (LinkageError xyz) {
                site = CallSiteLinkage.keep(5, null, xyz);
            }
        }
        
        try {
            return (byte) ((CallSite) site.get()).getTarget().invokeExact(map, key);
        } catch (Throwable xyz) {
            throw CallSiteLinkage.pass(xyz);
        }
    }

    private static MethodType removeKeyType() {
        MethodType result = MethodType.methodType(byte.class, new Class[] {
            Object.class,
            Object.class
        });
        
        return result;
    }

    private static void siteClear(Object map) {
        CallSiteLinkage site;
        
        if ((site = CallSiteLinkage.cells.get(6)) == null) {
            try {
                site = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), null);
            } catch (LinkageError xyz) {
                site = CallSiteLinkage.keep(6, null, xyz);
            }
        }
        
        try {
            ((CallSite) site.get()).getTarget().invokeExact(map);
        } catch (Throwable xyz) {
            throw CallSiteLinkage.pass(xyz);
        }
    }

    private static MethodType clearType() {
        MethodType result = MethodType.methodType(void.class, new Class[] {
            Object.class
        });
        
        return result;
    }

    /**
     * Holds one cached outcome, either a linked value or the LinkageError raised while linking.
     */
    private static final class CallSiteLinkage {
        /**
         * Slots 0 to 6 hold isEmpty, the bootstrap handle, containsKey, containsValue, get, remove
         * and clear.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        
        CallSiteLinkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means a losing thread's entry is dropped and the winner's
            // entry is returned.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every access.
            if (this.error != null) {
                throw this.error;
            }
            
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result;
                
                // arguments are lookup, name, type and data; the bootstrap must return a CallSite
                // whose target type equals arguments[2] exactly.
                if (!((result = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
                    throw new ClassCastException();
                }
                
                if (!(((CallSite) result).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }
                
                return result;
            } catch (Error xyz) {
                throw xyz;
            } catch (Throwable xyz) {
                throw new BootstrapMethodError(xyz);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error xyz) {
                throw xyz;
            } catch (Throwable xyz) {
                throw new BootstrapMethodError(xyz);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception kind picks the
            // error, so a NoSuchMethodException with no cause becomes a NoSuchMethodError caused
            // by that exception.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            
            if (thrown.getCause() == null) {
                error.initCause(thrown);
                
                return error;
            }
            
            error.initCause(thrown.getCause());
            
            return error;
        }

        /**
         * The cast to T is erased, so the original throwable is rethrown unchanged even when
         * checked; the return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Every shown call to keep sets exactly one of value and error.
         */
        final Object value;
        final LinkageError error;
    }
}

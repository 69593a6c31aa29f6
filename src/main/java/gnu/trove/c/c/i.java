/*
 * Wraps a TByteFloatMap as a read-only view. Reads, key and value arrays, procedure walks, equals,
 * hashCode and toString all go to the wrapped map, while each mutating method throws
 * UnsupportedOperationException. keySet and valueCollection are built lazily through two linked
 * call sites, fed with the wrapped map's own key set and value collection, and cached in transient
 * fields. The nested Linkage$ class keeps each linkage outcome, success or error, in an atomic
 * array cell so later calls reuse it. Nu is the bootstrap that turns an encoded string into a
 * method handle for those sites, and iteration is handed to j.
 */
package gnu.trove.c.c;

import gnu.trove.TFloatCollection;
import gnu.trove.function.TFloatFunction;
import gnu.trove.iterator.TByteFloatIterator;
import gnu.trove.map.TByteFloatMap;
import gnu.trove.procedure.TByteFloatProcedure;
import gnu.trove.procedure.TByteProcedure;
import gnu.trove.procedure.TFloatProcedure;
import gnu.trove.set.TByteSet;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class i implements TByteFloatMap, Serializable {

    private static final long a = -1034234728574286014L;

    /**
     * The wrapped map is final and checked non-null by the constructor. Every read sees its
     * current contents, including changes made to it directly.
     */
    private final TByteFloatMap b;
    /**
     * Lazily created key-set view. Being transient, it is null again after deserialization and is
     * rebuilt on the next keySet call.
     */
    private transient TByteSet c = null;
    /**
     * Lazily created value-collection view, transient for the same reason as c.
     */
    private transient TFloatCollection d = null;

    public i(TByteFloatMap map) {
        // Rejects null at construction, so no later delegating call can fail on a missing map.
        if (map == null)
            throw new NullPointerException();
        this.b = map;
    }

    @Override
    public int size() {
        return b.size();
    }

    @Override
    public boolean isEmpty() {
        return b.isEmpty();
    }

    @Override
    public boolean containsKey(byte key) {
        return b.containsKey(key);
    }

    @Override
    public boolean containsValue(float value) {
        return b.containsValue(value);
    }

    @Override
    public float get(byte key) {
        // For a missing key the wrapped map's no-entry value comes back, the same value
        // getNoEntryValue reports.
        return b.get(key);
    }

    @Override
    public float put(byte key, float value) {
        // Rejected like every mutator here, so holders of this view cannot change the wrapped map
        // through it.
        throw new UnsupportedOperationException();
    }

    @Override
    public float remove(byte key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(TByteFloatMap map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map<? extends Byte, ? extends Float> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public TByteSet keySet() {
        // The first call converts the wrapped map's key set through site$0 and caches the result;
        // later calls return that same object.
        if (c == null)
            c = site$0(b.keySet());
        return c;
    }

    @Override
    public byte[] keys() {
        return b.keys();
    }

    @Override
    public byte[] keys(byte[] array) {
        return b.keys(array);
    }

    @Override
    public TFloatCollection valueCollection() {
        // Same lazy pattern as keySet, using site$1 and the d field.
        if (d == null)
            d = site$1(b.valueCollection());
        return d;
    }

    @Override
    public float[] values(float[] array) {
        return b.values(array);
    }

    @Override
    public float[] values() {
        return b.values();
    }


    @Override
    public boolean equals(Object o) {
        // Identity short-circuits. Otherwise equality is decided by the wrapped map, so this view
        // equals whatever its backing map equals.
        return o == this || b.equals(o);
    }

    @Override
    public int hashCode() {
        // Uses the wrapped map's hash, which keeps it consistent with equals.
        return b.hashCode();
    }

    @Override
    public String toString() {
        return b.toString();
    }

    @Override
    public byte getNoEntryKey() {
        return b.getNoEntryKey();
    }

    @Override
    public float getNoEntryValue() {
        return b.getNoEntryValue();
    }

    @Override
    public boolean forEachKey(TByteProcedure procedure) {
        // The procedure goes to the wrapped map unchanged, and its boolean result, false when the
        // procedure stopped the walk, is passed back.
        return b.forEachKey(procedure);
    }

    @Override
    public boolean forEachValue(TFloatProcedure procedure) {
        return b.forEachValue(procedure);
    }

    @Override
    public boolean forEachEntry(TByteFloatProcedure procedure) {
        return b.forEachEntry(procedure);
    }

    @Override
    public void transformValues(TFloatFunction function) {
        // Also rejected: transformValues, retainEntries and the increment, adjust and
        // put-if-absent methods would all write to the wrapped map.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainEntries(TByteFloatProcedure procedure) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean increment(byte key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean adjustValue(byte key, float amount) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float putIfAbsent(byte key, float value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float adjustOrPutValue(byte key, float amount, float putAmount) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TByteFloatIterator iterator() {
        // The iterator receives this view, not the wrapped map, and reaches a map through its own
        // call site.
        return new j(this);
    }

    /**
     * Static accessor returning the private wrapped map, so code outside this class can read field
     * b.
     */
    static TByteFloatMap access$100(i owner) {
        return owner.b;
    }

    // Resolves an encoded method reference into a constant call site.
    private static Object Nu(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        // Bootstrap that derives a key from the first eight characters of name, unscrambles
        // encoded with it, and resolves the result as a static or virtual method adapted to type.
        // A name shorter than eight characters makes the key reads throw, which ends in
        // BootstrapMethodError.
        int count = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        // state is set to 2 at once, so the body runs a single time. Success returns a call site,
        // and a caught exception's continue leaves the loop and falls through to the
        // BootstrapMethodError below.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int high0 = 0;
                int low0 = 0;
                int high1 = 0;
                int low1 = 0;
                // Each key word packs two name characters, with the higher-index one in the top 16
                // bits; for example, characters 0 and 1 form key[0].
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                // At each eighth position, 48 mixing rounds advance the four state words, cycling
                // through the key words with the round number added. The eight characters that
                // follow are XORed with parts of that state.
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            low0 += high0 + (high0 << 6 ^ high0 >> 8) + (key[round % 4] + round);
                            high0 += low0 + (low0 << 6 ^ low0 >> 8) + (key[round % 4] + round);
                            low1 += high1 + (high1 << 6 ^ high1 >> 8) + (key[round % 4] + round);
                            high1 += low1 + (low1 << 6 ^ low1 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Even slots take the top 16 bits of high0 or high1. Odd slots take the low 16
                    // bits of low0 or low1 through the char cast. Slots 4 to 7 repeat slots 0 to 3
                    // with the same state.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (high0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (low0 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (high1 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (low1 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (high0 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (low0 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (high1 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (low1 ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: chars[0] is the kind tag and chars[1] is the class name length,
                // with the class name starting at index 2. Then comes one method-name length
                // character, the method name, and a method descriptor for the rest. With chars[1]
                // = 5, the method-name length sits at index 7 and the method name starts at index
                // 8.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // Only the tag checked below selects findStatic. Any other tag resolves a virtual
                // method, whose handle takes the receiver as its first parameter.
                switch (chars[0]) {
                    case '\u00b8': // static method
                        // The descriptor is parsed with this class's loader, so every type it
                        // names must be visible there.
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), i.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), i.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the requested type, which is what lets the
                // type check in Linkage$.site pass.
                handle = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception cause = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Links cell 0 on first use through the bootstrap from handle$0, then calls the target with
     * the receiver. The Object parameter and the TByteSet cast match type$1 exactly, as
     * invokeExact requires. A linkage error is stored in the cell and rethrown on every later
     * call.
     */
    private static TByteSet site$0(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // Throwables from the target, checked ones included, are rethrown through pass without
            // wrapping.
            return (TByteSet) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Looks up the bootstrap once and keeps it in cell 1. A ReflectiveOperationException is first
     * converted to a LinkageError, so the cell holds either a handle or a LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(i.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap shape, the same as Nu: a Lookup, a name, the call-site type and one String,
     * returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site type for the key-set conversion: one Object in, TByteSet out.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(TByteSet.class, parameters);
    }

    /**
     * Same pattern as site$0 but with cell 2 and type$2, so the value collection has its own
     * cached site.
     */
    private static TFloatCollection site$1(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (TFloatCollection) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(TFloatCollection.class, parameters);
    }

    /**
     * Holds one linkage outcome: either a value or the error that linking raised.
     */
    private static final class Linkage$ {
        /**
         * Three cells: 0 for the key-set site, 1 for the bootstrap handle, and 2 for the
         * value-collection site.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored outcome. A thread that loses the race returns
            // the winner's entry, so all callers see one result.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown on every access rather than linking again.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with lookup, name, type and extra argument. It rejects results that
         * are not call sites or whose target type differs from arguments[2], the requested type.
         * Errors pass through unchanged, and other throwables become BootstrapMethodError.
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
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first. It then passes the
         * bootstrap's result through an identity handle on the class in arguments[2], which checks
         * the result against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField failures get their own Error types and anything else becomes
         * IncompatibleClassChangeError. The original exception, or its cause, is chained.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable without declaring it: T is inferred as an unchecked type at call
         * sites and the cast is erased. The RuntimeException return type only lets callers write
         * throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

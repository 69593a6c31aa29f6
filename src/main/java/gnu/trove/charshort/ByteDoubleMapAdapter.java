/*
 * Presents a primitive byte-to-double map as a java.util.Map of Byte keys and Double values: boxed
 * arguments are unwrapped, passed to the wrapped map, and results boxed again. Null keys and
 * values are replaced by values the wrapped map supplies, and any result equal to map.b() is
 * reported as null. Boxing and unboxing run through four static helpers that resolve a method
 * handle through bootstrap on first use and cache the call site, or the linkage error, in a fixed
 * slot of CallSiteCell.cells. Serialization writes one format byte before the wrapped map, and
 * reading expects that same order.
 */
package gnu.trove.charshort;


import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Class that adapts a primitive map so it conforms to the
 * {@link java.util.Map} interface.  The adapter uses an underlying
 * primitive map to shield the caller from dealing primitive
 * types.
 */
public class ByteDoubleMapAdapter extends AbstractMap
    implements Externalizable, Cloneable, Map {

    /**
     * Fixed at 1 so streams written by writeExternal stay readable while this number is unchanged.
     */
    static final long serialVersionUID = 1L;

    /** The implementation of the map as passed to the constructor. */
    public gnu.trove.f.c_2 map;

    /** Creates a new instance of the adapter. */
    public ByteDoubleMapAdapter() {
        // Leaves map null; it must be set, for example by readExternal, before any map operation,
        // since every operation dereferences it.
        super();
    }

    /** Creates a new instance of the adapter with the supplied map. */
    public ByteDoubleMapAdapter(gnu.trove.f.c_2 map) {
        super();
        this.map = map;
    }

    /**
     * Returns the primitive map that backs this adapter.
     *
     * @return a <code>TByteDoubleMap</code> 
     * value
     */
    public gnu.trove.f.c_2 getMap() {
        // Returns the same instance the adapter writes through, so changes made to it show up in
        // this view.
        return this.map;
    }

    /**
     * Put a key/value pair into the map.
     *
     * @param key an <code>Object</code> value
     * @param v an <code>Object</code> value
     * @return the previous value associated with <tt>key</tt>,
     * or <tt>null</tt> if none was found.
     */
    public Double putBoxed(Byte key, Double v) {
        byte k;

        if (key == null) {
            // A null key is replaced by whatever map.a() returns, so put(null, v) and put(map.a(),
            // v) address the same entry.
            k = this.map.a();
        } else {
            k = toPrimitiveKey(key);
        }
        double retval;

        if (v == null) {
            // A null value is stored as map.b(), the same value that is later read back as "no
            // previous value".
            retval = this.map.b();
        } else {
            retval = unwrapValue(v);
        }

        retval = this.map.a(k, retval);
        // The previous value is compared with map.b(); a match yields null, so a stored value
        // equal to map.b() cannot be told apart from an absent one.
        if (retval == this.map.b()) {
            return null;
        }
        return boxValue(retval);
    }

    /**
     * Retrieves the value for <tt>key</tt>
     *
     * @param key an <code>Object</code> value
     * @return the value of <tt>key</tt> or null if no such mapping exists.
     */
    public Double getBoxed(Object key) {
        byte k;

        if (key != null) {
            // Keys of any other boxed type return null without touching the wrapped map, so
            // get((short) 1) misses even when (byte) 1 is present.
            if (!(key instanceof Byte)) {
                return null;
            }
            k = toPrimitiveKey(key);
        } else {
            k = this.map.a();
        }

        double v = this.map.b(k);

        // Same sentinel rule as putBoxed: a lookup result equal to map.b() is reported as a
        // missing mapping.
        if (v == this.map.b()) {
            return null;
        }
        return boxValue(v);
    }

    /**
     * Empties the map.
     */
    @Override
    public void clear() {
        this.map.clear();
    }

    /**
     * Deletes a key/value pair from the map.
     *
     * @param key an <code>Object</code> value
     * @return the removed value, or <tt>null</tt> if no
     * mapping for <tt>key</tt> existed
     */
    public Double removeBoxed(Object key) {
        byte k;

        if (key != null) {
            if (!(key instanceof Byte)) {
                // Non-Byte keys cannot be present, so nothing is removed and null is returned.
                return null;
            }
            k = toPrimitiveKey(key);
        } else {
            k = this.map.a();
        }

        // The wrapped map's return value for the removed key is checked against map.b() before
        // boxing, so absent keys and entries equal to map.b() both yield null.
        double v = this.map.i_(k);

        if (v == this.map.b()) {
            return null;
        }
        return boxValue(v);
    }

    /**
     * Returns a <code>Set</code> view on the entries of the map.
     *
     * @return a <code>Set</code> value
     */
    @Override
    public Set<Map.Entry<Byte, Double>> entrySet() {
        // A new ByteDoubleMap over this adapter is built on each call rather than cached.
        return new ByteDoubleMap(this);
    }

    /**
     * Checks for the presence of <tt>val</tt> in the values of the map.
     *
     * @param val an <code>Object</code> value
     * @return a <code>boolean</code> value
     */
    @Override
    public boolean containsValue(Object val) {
        double v;

        // Only Double arguments are searched; null and other Number types, such as a Float with an
        // equal numeric value, return false.
        if (val instanceof Double) {
            v = unwrapValue(val);
        } else {
            return false;
        }
        return this.map.a(v);
    }

    /**
     * Checks for the present of <tt>key</tt> in the keys of the map.
     *
     * @param key an <code>Object</code> value
     * @return a <code>boolean</code> value
     */
    @Override
    public boolean containsKey(Object key) {
        if (key == null) {
            // Mirrors putBoxed: a null key is looked up as map.a(), so containsKey(null) is true
            // whenever that key is stored.
            return this.map.j_(this.map.a());
        }
        if (!(key instanceof Byte)) {
            return false;
        } else {
            byte k = toPrimitiveKey(key);
            return this.map.j_(k);
        }
    }

    /**
     * Returns the number of entries in the map.
     *
     * @return the map's size.
     */
    @Override
    public int size() {
        return this.map.size();
    }

    /**
     * Indicates whether map has any entries.
     *
     * @return true if the map is empty
     */
    @Override
    public boolean isEmpty() {
        // Goes through size() so a subclass overriding size() also changes this result.
        return size() == 0;
    }

    /**
     * Copies all of the mappings from the specified map to this one.
     *
     * @param map the map to copy into this one.
     */
    @Override
    public void putAll(Map map) {
        // The loop runs exactly map.size() times over the entry iterator instead of testing
        // hasNext(); each key and value is cast, so a non-Byte key or non-Double value throws
        // ClassCastException part way, leaving earlier entries already copied.
        Iterator it = map.entrySet().iterator();

        for (int i = map.size(); i-- > 0;) {
            Map.Entry e = (Map.Entry) it.next();
            putBoxed((Byte) e.getKey(), (Double) e.getValue());
        }
    }

    /**
     * Wraps a key
     *
     * @param k key in the underlying map
     * @return an Object representation of the key
     */
    protected Byte boxKey(byte k) {
        // Every boxing helper delegates to a static linker that resolves its target on first call
        // and reuses it afterwards.
        return boxKeyLink(k);
    }

    /**
     * Unwraps a key
     *
     * @param key wrapped key
     * @return an unwrapped representation of the key
     */
    protected byte toPrimitiveKey(Object key) {
        // The cast runs before linking, so a non-Byte argument fails with ClassCastException here
        // rather than inside the linked call.
        return toPrimitiveKeyLink((Byte)key);
    }

    /**
     * Wraps a value
     *
     * @param v value in the underlying map
     * @return an Object representation of the value
     */
    protected Double boxValue(double v) {
        return boxValueLink(v);
    }

    /**
     * Unwraps a value
     *
     * @param value wrapped value
     * @return an unwrapped representation of the value
     */
    protected double unwrapValue(Object value) {
        // A null value is never passed here by putBoxed, which substitutes map.b() first.
        return unwrapValueLink((Double)value);
    }

    ////////////////////////////////////////////////
    // Externalizable implementation
    ////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        // VERSION
        in.readByte();

        // MAP
        map = (gnu.trove.f.c_2) in.readObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // VERSION
        out.writeByte(0);

        // MAP
        out.writeObject(map);
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public Object remove(Object b) {
        // Delegates to removeBoxed, so non-Byte keys simply yield null instead of throwing.
        return removeBoxed(b);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object put(Object b, Object b2) {
        // Unlike get and remove, a key that is not a Byte throws ClassCastException here.
        return putBoxed((Byte) b, (Double) b2);
    }

    /** {@inheritDoc} */
    @Override
    public Object get(Object b) {
        return getBoxed(b);
    }

    ////////////////////////////////////////////////
    // Linkers
    ////////////////////////////////////////////////

    /**
     * Decodes the target class, member name and descriptor from the
     * call-site arguments and binds a constant call site to that member.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup,
                                    String name,
                                    MethodType type,
                                    String data) {
        // The loop body runs once: state becomes 2 before any work, so an exception ends the loop
        // and falls through to BootstrapMethodError, and success returns from inside.
        int state = 0;
        Exception ex = null;
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] seed = new int[4];
                char[] nameChars = name.toCharArray();
                // Each seed word packs two name characters, the odd-indexed one in the high 16
                // bits; the name must have at least eight characters, otherwise indexing throws
                // and linking fails.
                seed[0] = ((nameChars[1] << 16) | nameChars[0]);
                seed[1] = ((nameChars[3] << 16) | nameChars[2]);
                seed[2] = ((nameChars[5] << 16) | nameChars[4]);
                seed[3] = ((nameChars[7] << 16) | nameChars[6]);
                char[] chars = data.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; ++index) {
                    // Every eighth character the four accumulators are stirred by 48 more rounds;
                    // they are never reset, so each block's key stream depends on all earlier
                    // blocks.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            mixB += mixA + ((mixA << 6) ^ (mixA >> 8)) + (seed[round % 4] + round);
                            mixA += mixB + ((mixB << 6) ^ (mixB >> 8)) + (seed[round % 4] + round);
                            mixD += mixC + ((mixC << 6) ^ (mixC >> 8)) + (seed[round % 4] + round);
                            mixC += mixD + ((mixD << 6) ^ (mixD >> 8)) + (seed[round % 4] + round);
                        }
                    }
                    // Positions 0 to 3 and 4 to 7 of a block are XORed with the same pattern: high
                    // half of mixA, low half of mixB, high half of mixC, low half of mixD.
                    switch (index % 8) {
                    case 0:
                        chars[index] ^= (char) (mixA >> 16);
                        break;
                    case 1:
                        chars[index] ^= (char) mixB;
                        break;
                    case 2:
                        chars[index] ^= (char) (mixC >> 16);
                        break;
                    case 3:
                        chars[index] ^= (char) mixD;
                        break;
                    case 4:
                        chars[index] ^= (char) (mixA >> 16);
                        break;
                    case 5:
                        chars[index] ^= (char) mixB;
                        break;
                    case 6:
                        chars[index] ^= (char) (mixC >> 16);
                        break;
                    case 7:
                        chars[index] ^= (char) mixD;
                        break;
                    default:
                        break;
                    }
                }
                // After the XOR pass, chars[1] is the length n of the owner class name stored from
                // index 2; with n = 5 the name spans indexes 2 to 6.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle resolved;
                // chars[0] selects the lookup kind: 184 resolves a static method, any other value
                // a virtual one.
                switch (chars[0]) {
                case 184: {
                    // The member name length m sits at index n + 2 and the name follows from n +
                    // 3; the method descriptor runs from n + m + 3 to the end, so with n = 5 and m
                    // = 3 it starts at index 11.
                    resolved = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ByteDoubleMapAdapter.class.getClassLoader()));
                    break;
                }
                default: {
                    resolved = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ByteDoubleMapAdapter.class.getClassLoader()));
                    break;
                }
                }
                // asType adapts the resolved handle to the call-site type so that invokeExact at
                // the caller matches it exactly; an incompatible shape throws and ends in
                // BootstrapMethodError.
                target = resolved.asType(type);
            } catch (Exception e) {
                ex = e;
                continue;
            }
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    private static java.lang.Byte boxKeyLink(byte key) {
        // Slot 0 holds the boxKey call site; slots 1 to 4 belong to the bootstrap handle and the
        // other three linkers.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(0);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", boxKeyType(), (Object)""), null);
            } catch (LinkageError err) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // from get() instead of retrying.
                callSiteCell = CallSiteCell.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the static call shape, a byte argument cast to Byte, to equal
            // boxKeyType exactly, or it throws WrongMethodTypeException.
            return (java.lang.Byte)((CallSite)callSiteCell.get()).getTarget().invokeExact(key);
        } catch (Throwable t) {
            // pass rethrows the original throwable unchanged, including checked ones, while the
            // throw statement satisfies the compiler.
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
        if (callSiteCell == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final Class<?> clazz = ByteDoubleMapAdapter.class;
                // The bootstrap handle is looked up on this class with bootstrapType, the
                // four-argument shape that bootstrap declares.
                callSiteCell = CallSiteCell.keep(1, (Object)lookup.findStatic(clazz, "", bootstrapType()), null);
            } catch (ReflectiveOperationException err2) {
                // Reflective lookup failures are converted to the matching LinkageError before
                // caching, since cells store only LinkageError.
                callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(err2));
            } catch (LinkageError err) {
                callSiteCell = CallSiteCell.keep(1, null, err);
            }
        }
        return (MethodHandle)callSiteCell.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // The shape is Lookup, String name, MethodType, String data, returning Object, matching
        // the argument order used by CallSiteCell.site.
        final java.lang.invoke.MethodType type = MethodType.methodType(java.lang.Object.class, (Class<?>[])new Class[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class });
        return type;
    }

    private static java.lang.invoke.MethodType boxKeyType() {
        final java.lang.invoke.MethodType type = MethodType.methodType(java.lang.Byte.class, (Class<?>[])new Class[] { Byte.TYPE });
        return type;
    }

    private static byte toPrimitiveKeyLink(Object key) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(2);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", toPrimitiveKeyType(), (Object)""), null);
            } catch (LinkageError err) {
                callSiteCell = CallSiteCell.keep(2, null, err);
            }
        }
        try {
            // The argument is typed Object and the result cast to byte, matching
            // toPrimitiveKeyType (Object)byte; changing either side breaks invokeExact.
            return (byte)((CallSite)callSiteCell.get()).getTarget().invokeExact(key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static java.lang.invoke.MethodType toPrimitiveKeyType() {
        final java.lang.invoke.MethodType type = MethodType.methodType(java.lang.Byte.TYPE, (Class<?>[])new Class[] { java.lang.Object.class });
        return type;
    }

    private static java.lang.Double boxValueLink(double value) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(3);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", boxValueType(), (Object)""), null);
            } catch (LinkageError err) {
                callSiteCell = CallSiteCell.keep(3, null, err);
            }
        }
        try {
            // Like boxKeyLink but with shape (double)Double, cached in slot 3.
            return (java.lang.Double)((CallSite)callSiteCell.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static java.lang.invoke.MethodType boxValueType() {
        final java.lang.invoke.MethodType type = MethodType.methodType(java.lang.Double.class, (Class<?>[])new Class[] { Double.TYPE });
        return type;
    }

    private static double unwrapValueLink(Object value) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(4);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", unwrapValueType(), (Object)""), null);
            } catch (LinkageError err) {
                callSiteCell = CallSiteCell.keep(4, null, err);
            }
        }
        try {
            // Cached in slot 4 with shape (Object)double; the caller's Double is passed as Object
            // to keep the exact type.
            return (double)((CallSite)callSiteCell.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static java.lang.invoke.MethodType unwrapValueType() {
        final java.lang.invoke.MethodType type = MethodType.methodType(java.lang.Double.TYPE, (Class<?>[])new Class[] { java.lang.Object.class });
        return type;
    }

    private static final class CallSiteCell
    {
        /**
         * One slot per linker, each written at most once; the array size of 5 must cover every
         * slot index used above.
         */
        static final AtomicReferenceArray<CallSiteCell> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteCell keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet only fills an empty slot, so when threads race the first stored cell
            // wins and every caller uses the value read back from the array.
            CallSiteCell.cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return CallSiteCell.cells.get(cell);
        }
        
        /**
         * Yields the cached value, or throws the stored error when linking failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                // arguments[2] is the requested MethodType; the returned call site's target must
                // have exactly that type for the caller's invokeExact to succeed.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first, otherwise
                // BootstrapMethodError is thrown before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                // The bootstrap result is passed through an identity handle of the class in
                // arguments[2], which converts it to that type or fails.
                return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise a default
            // IncompatibleClassChangeError is replaced by the more specific error matching the
            // exception type.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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
            // The new error's cause is the exception's own cause when present, else the exception
            // itself.
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // T is inferred as RuntimeException at call sites, so any throwable, checked or not,
            // escapes without being declared; the method never returns normally.
            throw (T)thrown;
        }
        
        static {
            // Created once during class initialization, before any linker can read a slot.
            cells = new AtomicReferenceArray<CallSiteCell>(5);
        }
    }
}

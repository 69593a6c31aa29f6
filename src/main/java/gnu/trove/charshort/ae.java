/*
 * Adapts the wrapped map in field b, which takes char keys and long values, to java.util.Map: each
 * Map call boxes or unboxes its arguments and forwards them to b. A null key is replaced by the
 * char from b.a(), a null value by the long from b.b(), and any result equal to b.b() is returned
 * as null. Boxing and unboxing run through four static helpers, each of which links a call site on
 * first use and caches it, or the LinkageError raised while linking, in one slot of
 * CallSiteLinker.cells. The bootstrap method works out each call site's owner class, method name
 * and descriptor from its string arguments at run time.
 */
package gnu.trove.charshort;

import gnu.trove.f.n;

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
 * A simple wrapper to adapt a trove map to a standard <tt>Map</tt>.
 * Each operation on the <tt>Map</tt> is passed through (after boxing,
 * obviously) to the wrapped trove <tt>Map</tt>.
 */
public class ae extends AbstractMap
    implements Externalizable, Cloneable, Map {

    static final long a = 1L;
    /** the wrapped trove Map object */
    public n b;

    /**
     * A no-arg constructor to support the Externalizable interface.
     * DO NOT USE THIS to create a new empty Map!
     */
    public ae() {
        super();
    }

    /**
     * Create a new ae to wrap the given trove
     * <tt>n</tt>.
     */
    public ae(n map) {
        // The given map itself is stored, not copied, so changes made through this wrapper or
        // directly on the map are seen by both.
        this.b = map;
    }

    /** Access the wrapped trove Map object */
    public n a() {
        return b;
    }

    /**
     * Add a value to the wrapped trove Map.
     */
    public Long a(Character key, Long value) {

        Long oldValue = null;
        char k;
        // A null key is stored under the char returned by b.a(), so null and that char address the
        // same entry.
        if (key != null) {
            k = c( key );
        } else {
            k = b.a();
        }

        long v;
        if (value != null) {
            v = d( value );
        } else {
            v = b.b();
        }

        // The previous value comes back as a primitive; one equal to b.b() is taken to mean there
        // was no earlier entry, so it yields null, just like a missing key.
        long old = b.a( k, v );
        if ( old != b.b() ) {
            oldValue = a( old );
        }
        return oldValue;
    }

    /**
     * Get a value from the wrapped trove Map.
     */
    public Long a(Object key) {

        char k;
        if (key != null) {
            // A key of any other type returns null instead of throwing, as Map.get allows.
            if (!(key instanceof Character))
                return null;
            k = c( key );
        } else {
            k = b.a();
        }

        long v = b.b( k );
        if ( v == b.b() ) {
            return null;
        } else {
            return a( v );
        }
    }

    /** {@inheritDoc} */
    public void clear() {
        b.clear();
    }

    /**
     * Remove an entry from the wrapped trove Map.
     */
    public Long b(Object key) {
        char k;
        if (key != null) {
            if (!(key instanceof Character))
                return null;
            k = c( key );
        } else {
            k = b.a();
        }

        // b.u_ returns the removed value; as in the lookup above, a result equal to b.b() is
        // reported as null.
        long v = b.u_( k);
        if ( v == b.b() ) {
            return null;
        } else {
            return a( v );
        }
    }

    /** {@inheritDoc} */
    public Set<Map.Entry<Character,Long>> entrySet() {
        return new af( this );
    }

    /** {@inheritDoc} */
    public boolean containsValue( Object v ) {
        // Only Long arguments are unboxed; any other type, null included, answers false without
        // touching the wrapped map.
        return ( v instanceof Long ) &&
               ( b.a( d( v ) ) );
    }

    /** {@inheritDoc} */
    public boolean containsKey( Object k ) {
        if ( k == null ) {
            // A null key is checked as the char from b.a(), matching how the put and lookup
            // methods store and find null keys.
            return b.v_( b.a() );
        } else {
            return ( k instanceof Character ) &&
                   ( b.v_( c( k ) ) );
        }
    }

    /** {@inheritDoc} */
    public int size() {
        return b.size();
    }

    /** {@inheritDoc} */
    public boolean isEmpty() {
        return ( size() == 0 );
    }

    /** {@inheritDoc} */
    public void putAll( Map map ) {
        Iterator it = map.entrySet().iterator();
        // The loop runs map.size() times over the entry iterator; any key that is not a Character
        // or value that is not a Long fails its cast with ClassCastException, and entries before
        // it stay inserted.
        for ( int i = map.size(); i-- > 0; ) {
            Map.Entry entry = ( Map.Entry ) it.next();
            a( ( Character ) entry.getKey(),
               ( Long ) entry.getValue() );
        }
    }

    /**
     * Wrap a primitive key in its Object representation.
     */
    protected Character a(char k) {
        Character key = null;
        // Boxing goes through the linked call site in boxKeySite instead of a direct Character
        // conversion.
        key  = (Character) boxKeySite(k);

        return key;
    }

    /**
     * Unwrap a primitive key from an Object representation.
     */
    protected char c( Object o ) {
        char key = 0;
        // The cast throws ClassCastException for anything other than a Character; the callers in
        // this class check the type first or have a Character-typed parameter.
        key  = (char)   toPrimitiveKeySite((Character)o);

        return key;
    }

    /**
     * Wrap a primitive value in its Object representation.
     */
    protected Long a(long v) {
        Long value = null;
        value  = (Long) boxValueSite(v);

        return value;
    }

    /**
     * Unwrap a primitive value from an Object representation.
     */
    protected long d( Object o ) {
        long value = 0;
        // The (Long) cast here and the (long) cast on the result give the exact types that
        // unwrapValueSite and its invokeExact expect.
        value  = (long)   unwrapValueSite((Long)o);

        return value;
    }

    /** {@inheritDoc} */
    public void readExternal( ObjectInput in )
        throws IOException, ClassNotFoundException {

        // VERSION
        in.readByte();

        // MAP
        b = ( n ) in.readObject();
    }

    /** {@inheritDoc} */
    public void writeExternal( ObjectOutput out ) throws IOException {
        // VERSION
        out.writeByte( 0 );

        // MAP
        out.writeObject( b );
    }

    public Object remove(Object key){
        return b(key);
    }

    public Object put(Object key, Object value){
        // Non-Character keys or non-Long values fail these casts with ClassCastException before
        // the wrapped map is touched.
        return a((Character) key, (Long) value);
    }

    public Object get(Object key){ return a(key); }

    private static Object bootstrap(MethodHandles.Lookup caller, final String name, final MethodType callType, String stuff) {
        MethodHandle startPoint;
        try {
            int a=0, b=0, c=0, d=0;
            final int[] x = new int[4];
            final char key[] = name.toCharArray();
            // The first eight characters of name are packed in pairs into four 32-bit words, the
            // higher index in the top half; a name shorter than eight characters throws here, and
            // the catch below turns that into BootstrapMethodError.
            x[0] = (key[1] << 16) | key[0];
            x[1] = (key[3] << 16) | key[2];
            x[2] = (key[5] << 16) | key[4];
            x[3] = (key[7] << 16) | key[6];
            final char[] buf = stuff.toCharArray();
            for(int i=0, len=buf.length; i<len; i++) {
                // refresh the keystream every eight characters
                if(i%8 == 0) {
                    // Forty-eight rounds mix all four accumulators with the words from name; they
                    // run before characters 0, 8, 16 and so on, so each block of eight characters
                    // gets fresh state.
                    for(int j=0; j<=47; j++) {
                        b += a + ((a << 6) ^ (a>>8)) + (x[j%4]+j);
                        a += b + ((b << 6) ^ (b>>8)) + (x[j%4]+j);
                        d += c + ((c << 6) ^ (c>>8)) + (x[j%4]+j);
                        c += d + ((d << 6) ^ (d>>8)) + (x[j%4]+j);
                    }

                }
                // The compound ^= keeps only the low 16 bits, so a>>16 and c>>16 apply the upper
                // halves of a and c while b and d apply their lower halves.
                switch(i%8) {
                    case 0: buf[i] ^= a>>16; break;
                    case 1: buf[i] ^= b; break;
                    case 2: buf[i] ^= c>>16; break;
                    case 3: buf[i] ^= d; break;
                    case 4: buf[i] ^= a>>16; break;
                    case 5: buf[i] ^= b; break;
                    case 6: buf[i] ^= c>>16; break;
                    case 7: buf[i] ^= d; break;
                }
            }
            // Layout of the result: buf[0] selects the lookup kind, buf[1] is the class name
            // length and the class name starts at index 2. For example, with buf[1]=5 the name
            // fills 2..6, buf[7] holds the method name length L, the method name fills 8..7+L, and
            // the descriptor runs from 8+L to the end.
            Class<?> owner = Class.forName(new String(buf, 2, buf[1]));
            MethodHandle target;
            switch(buf[0]) {
                // 0xb8 is the invokestatic opcode
                case '\u00b8':
                    target = caller.findStatic(owner, new String(buf, buf[1]+3, buf[buf[1]+2]),
                            MethodType.fromMethodDescriptorString(new String(buf, buf[1]+buf[buf[1]+2]+3, buf.length-(buf[1]+buf[buf[1]+2]+3)), ae.class.getClassLoader()));
                    break;
                default:
                    // Every kind other than the invokestatic code is looked up as a virtual method
                    // on the owner class.
                    target = caller.findVirtual(owner, new String(buf, buf[1]+3, buf[buf[1]+2]),
                            MethodType.fromMethodDescriptorString(new String(buf, buf[1]+buf[buf[1]+2]+3, buf.length-(buf[1]+buf[buf[1]+2]+3)), ae.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the type the caller requested, and a
            // ConstantCallSite keeps that target for good.
            startPoint = target.asType(callType);
        } catch (Exception e) {
            // Every failure, whether a short name, a bad layout, a missing class or a failed
            // lookup, surfaces as a BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(startPoint);
    }

    private static Character boxKeySite(char k) {
        // Slot 0 holds this site. The first caller links it, and a LinkageError from linking is
        // stored too, so every later call rethrows that same error instead of trying again.
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",  boxKeyType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the char argument and the Character cast to match boxKeyType
            // exactly, or it throws WrongMethodTypeException.
            return (Character) ((CallSite) linker.get()).getTarget().invokeExact(k);
        } catch (Throwable t) {
            // pass rethrows the throwable unchanged, checked ones included, so target exceptions
            // are not wrapped.
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle that all four helpers share; a reflective failure is
        // turned into a LinkageError through failure() before it is stored.
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ae.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        // This parameter list (Lookup, String, MethodType, String) returning Object matches the
        // bootstrap method's declared signature.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType boxKeyType() {
        return MethodType.methodType(Character.class, new Class<?>[]{char.class});
    }

    private static char toPrimitiveKeySite(Object o) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                // The MethodType passed here lands in args[2], which site() compares against the
                // linked target's type.
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",  toPrimitiveKeyType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (char) ((CallSite) linker.get()).getTarget().invokeExact(o);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }

    private static MethodType toPrimitiveKeyType() {
        return MethodType.methodType(char.class, new Class<?>[]{Object.class});
    }

    private static Long boxValueSite(long v) {
        // Slot 3, linked and cached the same way as slot 0.
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",  boxValueType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (Long) ((CallSite) linker.get()).getTarget().invokeExact(v);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }

    private static MethodType boxValueType() {
        return MethodType.methodType(Long.class, new Class<?>[]{long.class});
    }

    private static long unwrapValueSite(Object o) {
        // Slot 4, linked and cached the same way as slot 0.
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",  unwrapValueType(), ""), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (long) ((CallSite) linker.get()).getTarget().invokeExact(o);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }

    private static MethodType unwrapValueType() {
        return MethodType.methodType(long.class, new Class<?>[]{Object.class});
    }

    private static final class CallSiteLinker {
        /**
         * Five slots: 0, 2, 3 and 4 hold the call sites of the four helpers, and 1 holds the
         * bootstrap handle.
         */
        final static AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(final int index, Object value, LinkageError error) {
            // compareAndSet lets only the first stored holder win when threads race, and reading
            // the slot back hands every racer that winning holder.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * A holder carrying an error rethrows it on each call, so a failed link stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, and a site whose target type differs is
                // rejected.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; the
                // identity handle for args[2] then casts the result to that class.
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

        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error: access maps to IllegalAccessError, missing method to NoSuchMethodError,
            // missing field to NoSuchFieldError, and anything else to
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast to T is erased, so any throwable escapes without being wrapped,
            // and the RuntimeException return type lets callers write throw pass(t).
            throw (T) t;
        }
    }
} // ae

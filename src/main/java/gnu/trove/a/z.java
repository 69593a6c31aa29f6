/*
 * Adapts a primitive byte-keyed map, held in field map, to the java.util.Map<Byte, V> interface.
 * Byte keys are converted to byte, and reads, writes, removals and size queries are routed to that
 * map. A null key is replaced by the value map.ap_() returns. Key boxing and unboxing go through
 * method handles: each conversion helper resolves a call site through the private bootstrap on
 * first use, caches the result in a shared four-slot table, and invokes its target on later calls.
 * The map is serialized as a version byte followed by the wrapped object.
 */
package gnu.trove.a;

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

public class z<V>
        extends AbstractMap<Byte, V>
        implements Externalizable, Cloneable, Map<Byte, V> {

    static final long SERIAL_VERSION = 1L;
    /**
     * Backing primitive map; it stays null after the no-arg constructor until readExternal assigns
     * it, so map operations before then throw NullPointerException.
     */
    protected gnu.trove.f.g<V> map;

    /**
     * Public no-arg constructor that Externalizable deserialization requires; it leaves map unset.
     */
    public z() {
    }

    public z(gnu.trove.f.g<V> map) {
        this.map = map;
    }

    public gnu.trove.f.g<V> getMap() {
        return map;
    }

    /**
     * Shared by put and putAll: converts the key (null becomes map.ap_()) and returns whatever
     * map.a(k, value) returns.
     */
    public V store(Byte key, V value) {
        byte k;
        if (key == null) {
            k = map.ap_();
        } else {
            k = unboxKey(key);
        }
        return map.a(k, value);
    }

    @Override
    public V get(Object key) {
        byte k;
        if (key == null) {
            k = map.ap_();
        } else {
            // A key of any other type cannot be in a Byte map, so null is returned without
            // consulting map; remove does the same.
            if (!(key instanceof Byte)) return null;
            k = unboxKey((Byte) key);
        }
        return map.b(k);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public V remove(Object key) {
        byte k;
        if (key == null) {
            k = map.ap_();
        } else {
            if (!(key instanceof Byte)) return null;
            k = unboxKey((Byte) key);
        }
        return map.c(k);
    }

    @Override
    public Set<Entry<Byte, V>> entrySet() {
        return new A(this);
    }

    @Override
    public boolean containsValue(Object val) {
        return map.a(val);
    }

    @Override
    public boolean containsKey(Object key) {
        if (key == null) return map.y_(map.ap_());
        // Non-Byte keys give false; Byte keys are unboxed through the slot 0 call site, which is
        // separate from the slot 3 site that unboxKey uses, though both are linked with the same
        // (Object)byte type.
        return (key instanceof Byte) && map.y_(unboxKeySiteForLookup((Byte) key));
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public void putAll(Map<? extends Byte, ? extends V> other) {
        Iterator<? extends Entry<? extends Byte, ? extends V>> i =
                other.entrySet().iterator();
        // The loop runs exactly other.size() times instead of checking hasNext, so the count is
        // fixed before the first entry is stored; a two-entry map calls store twice.
        int n = other.size();
        while (n-- > 0) {
            Entry<? extends Byte, ? extends V> e = i.next();
            store(e.getKey(), e.getValue());
        }
    }

    protected Byte boxKey(byte k) {
        return boxKeySite(k);
    }

    protected byte unboxKey(Byte k) {
        return unboxKeySite(k);
    }

    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Consumes the version byte that writeExternal writes first; its value is not checked, but
        // reading it keeps the stream aligned for readObject.
        in.readByte(); // ignored version

        map = (gnu.trove.f.g<V>) in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order must mirror readExternal: the version byte, then the map object.
        out.writeByte(0); // version

        out.writeObject(map);
    }

    @Override
    public V put(Byte key, V val) {
        return store((Byte) key, (V) val);
    }


    // Bootstrap method: decodes the target descriptor and builds the call site
    private static Object bootstrap(final MethodHandles.Lookup caller, final String info, final MethodType type, final String name) {
        // Four ints of key material, each packing two chars of info, with the odd-indexed char in
        // the high 16 bits and the even-indexed one in the low 16, so info needs at least eight
        // chars.
        final int[] hash = new int[4];
        Exception ex = null;
        MethodHandle implementation;
        try {
            int a = 0, b = 0, c = 0, d = 0;
            final char[] keys = info.toCharArray();
            hash[0] = (keys[1] << 16) | keys[0];
            hash[1] = (keys[3] << 16) | keys[2];
            hash[2] = (keys[5] << 16) | keys[4];
            hash[3] = (keys[7] << 16) | keys[6];
            final char[] methodInfo = name.toCharArray();
            final int size = methodInfo.length;
            for (int i = 0; i < size; i++) {
                // a, b, c and d are never reset, so each 8-char block of name is XORed with state
                // carried from all earlier blocks plus another 48 mixing rounds.
                if (i % 8 == 0) { // advance the key state every 8 chars, 48 rounds
                    for (int j = 0; j <= 47; j++) {
                        b += a + (((a << 6) ^ (a >> 8))) + (hash[j % 4] + j);
                        a += b + (((b << 6) ^ (b >> 8))) + (hash[j % 4] + j);
                        d += c + (((c << 6) ^ (c >> 8))) + (hash[j % 4] + j);
                        c += d + (((d << 6) ^ (d >> 8))) + (hash[j % 4] + j);
                    }
                }
                // Chars 0 and 4 of each block take bits 16 to 31 of a, chars 1 and 5 the low 16
                // bits of b, chars 2 and 6 bits 16 to 31 of c, and chars 3 and 7 the low bits of
                // d; compound XOR on a char keeps only 16 bits.
                switch (i % 8) {
                    case 0: methodInfo[i] ^= a >> 16; break;
                    case 1: methodInfo[i] ^= b; break;
                    case 2: methodInfo[i] ^= c >> 16; break;
                    case 3: methodInfo[i] ^= d; break;
                    case 4: methodInfo[i] ^= a >> 16; break;
                    case 5: methodInfo[i] ^= b; break;
                    case 6: methodInfo[i] ^= c >> 16; break;
                    case 7: methodInfo[i] ^= d; break;
                }
            }
            // Decoded layout: char 0 selects the lookup kind and char 1 is the class-name length
            // L, with the class name in chars 2 to L+1. Char L+2 is the method-name length M, the
            // name starts at L+3, and the descriptor runs from L+M+3 to the end. For L=5 and M=3,
            // the name is chars 8 to 10 and the descriptor starts at 11.
            final Class<?> c0 = Class.forName(new String(methodInfo, 2, methodInfo[1]));
            // A selector of 184 resolves a static method; any other value resolves a virtual
            // method on c0.
            switch(methodInfo[0]) {
                case 184: // invokestatic
                    implementation = caller.findStatic(c0, new String(methodInfo,
                            methodInfo[1] + 3, methodInfo[methodInfo[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(methodInfo,
                            methodInfo[1] + methodInfo[methodInfo[1] + 2] + 3, methodInfo.length
                                - (methodInfo[1] + methodInfo[methodInfo[1] + 2] + 3)),
                                z.class.getClassLoader()));
                    break;
                default: // invokevirtual
                    implementation = caller.findVirtual(c0, new String(methodInfo,
                            methodInfo[1] + 3, methodInfo[methodInfo[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(methodInfo,
                            methodInfo[1] + methodInfo[methodInfo[1] + 2] + 3, methodInfo.length -
                                (methodInfo[1] + methodInfo[methodInfo[1] + 2] + 3)),
                                z.class.getClassLoader()));
            }
            // Adapts the handle to the call site's requested type so that invokeExact at the
            // helper sites matches exactly.
            implementation = implementation.asType(type);
            return new ConstantCallSite(implementation);
        } catch(Exception e) {
            ex = e;
        }
        // Reached only when decoding, class loading or lookup threw; the caught exception is not
        // attached to the error.
        throw new BootstrapMethodError();
    }

    private static byte unboxKeySiteForLookup(Object p0) {
        CallSiteLinkage link;
        // Slot 0 of cells caches this site and is linked on first use. A LinkageError is cached as
        // well, so later calls rethrow it instead of relinking.
        if((link = CallSiteLinkage.cells.get(0)) == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", unboxKeyType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(0, null, e);
            }                                                             
        }
        try {
            // invokeExact needs the static signature (Object)byte, hence the Object parameter and
            // the byte cast; site() has already checked that the target has that type.
            return (byte) ((CallSite) link.get()).getTarget().invokeExact(p0);
        } catch (Throwable t) {
            // pass rethrows t unchanged, whether checked or not; the throw keyword only satisfies
            // the compiler, because pass never returns.
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link;
        // Slot 1 caches the bootstrap handle; reflective lookup failures are converted by failure
        // into the matching LinkageError before caching.
        if((link = CallSiteLinkage.cells.get(1)) == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                            z.class, "",
                            bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(1, null, e);
            }                                                             
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameter list (Lookup, String, MethodType, String) with an Object
        // return.
        Class<?>[] args = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType unboxKeyType() {
        Class<?>[] args = new Class<?>[] {Object.class};
        return MethodType.methodType(byte.class, args);
    }

    private static Byte boxKeySite(byte p0) {
        CallSiteLinkage link;
        // Same lazy-link pattern as the other helpers, using slot 2 and the (byte)Byte type.
        if((link = CallSiteLinkage.cells.get(2)) == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", boxKeyType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(2, null, e);
            }                                                             
        }
        try {
            return (Byte) ((CallSite) link.get()).getTarget().invokeExact(p0);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType boxKeyType() {
        Class<?>[] args = new Class<?>[] {byte.class};
        return MethodType.methodType(Byte.class, args);
    }

    private static byte unboxKeySite(Object p0) {
        CallSiteLinkage link;
        // Slot 3 is distinct from slot 0 even though both use unboxKeyType, so each caller gets
        // its own call site.
        if((link = CallSiteLinkage.cells.get(3)) == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", unboxKeyType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(3, null, e);
            }                                                             
        }
        try {
            return (byte) ((CallSite) link.get()).getTarget().invokeExact(p0);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that linking produced; instances are
     * immutable and shared through cells.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(4);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet keeps whichever result was stored first, and a thread that loses the race
         * gets the winner from cells.get(i), so all callers see one result per slot.
         */
        static CallSiteLinkage keep(int i, Object value, LinkageError error) { cells.compareAndSet(i, null, new CallSiteLinkage(value, error)); return cells.get(i); }
        /**
         * Rethrows a cached error on every call, so a slot that failed once keeps failing the same
         * way.
         */
        Object get() { if (error != null) throw error; return value; }
        static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object site = bootstrap.invokeWithArguments(args);
            // Rejects a bootstrap result that is not a CallSite or whose target type differs from
            // the requested MethodType in args[2].
            if ( ! (site instanceof CallSite) ) throw new ClassCastException();
            if ( ! ((CallSite) site).getTarget().type().equals(args[2]) )
                     throw new WrongMethodTypeException();
            return site;
        } catch (Error e) { // including LinkageError
            throw e;
        } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
        }}
        static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            // Requires at least two parameters with Lookup first. It then invokes the bootstrap
            // and passes the result through identity on the class in args[2], which casts it to
            // that type.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                throw new BootstrapMethodError(); //basic requirements
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) { // including LinkageError
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }}
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise a more specific error replaces the
            // default IncompatibleClassChangeError when the exception type matches, and the cause
            // points to the original cause or to the exception itself.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) linkageError = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(e.getMessage());
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }
        /**
         * T is inferred as RuntimeException at the call sites and the cast is erased, so any
         * Throwable, checked ones included, is thrown without being declared.
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable toss) throws T { throw (T) toss; }
    }
}

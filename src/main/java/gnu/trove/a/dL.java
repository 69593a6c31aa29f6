/*
 * Holds one short-to-char entry made by dK: a boxed key, the value read at creation, and a current
 * value that setValue replaces. setValue stores the new value locally, then passes key and value
 * to a call site on the target object reached through the owning iterator, and returns that call's
 * result. equals compares key and current value with any Map.Entry. hashCode adds two call-site
 * results taken from key and value. Call sites link lazily into the four cells of Linkage$, each
 * caching a site or its linking error.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class dL implements Map.Entry
{
    /**
     * Owning iterator. c.a.a is the same object dK passes to its boxing call sites.
     */
    final dK c;
    /**
     * Current value. It starts equal to a and is the only value field setValue changes.
     */
    private Character d;
    /**
     * Value read when the entry was built; setValue leaves it unchanged.
     */
    final Character a;
    /**
     * Boxed key. It is null when the raw key matched the key dK compares against.
     */
    final Short b;
    
    dL(final dK owner, final Character originalValue, final Short key) {
        this.c = owner;
        this.a = originalValue;
        this.b = key;
        this.d = this.a;
    }
    
    @Override
    public boolean equals(final Object o) {
        // Objects.equals lets null keys and values compare without throwing. Because the current
        // value d is compared, equality can change after setValue.
        return o instanceof Map.Entry && java.util.Objects.equals(((Map.Entry)o).getKey(), this.b) && java.util.Objects.equals(((Map.Entry)o).getValue(), this.d);
    }
    
    public Short a() {
        return this.b;
    }
    
    public Character b() {
        return this.d;
    }
    
    @Override
    public int hashCode() {
        // Sum of the slot-0 result for the key and the slot-2 result for the current value. The
        // int addition wraps on overflow.
        return site$0(this.b) + site$1(this.d);
    }
    
    public Character a(final Character value) {
        // d is set before the call, so if the call throws, the entry already shows the new value.
        this.d = value;
        // Returns whatever the slot-3 site gives for target, key and value.
        return site$2(this.c.a.a, this.b, value);
    }
    
    @Override
    public Object setValue(final Object o) {
        // A non-Character argument fails this cast with ClassCastException before anything
        // changes.
        return this.a((Character)o);
    }
    
    @Override
    public Object getValue() {
        return this.b();
    }
    
    @Override
    public Object getKey() {
        return this.a();
    }
    
    // Decodes the call target packed in encoded, keyed by the characters of name, and binds it as a constant call site.
    // The decoded data holds the lookup kind, then the owner class, method name and method descriptor.
    private static Object sh(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String encoded) {
        int index = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                // Setting state to 2 first means a caught failure leaves the loop at the next
                // test, so the decode runs once.
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                final int[] key = new int[4];
                final char[] keyChars = name.toCharArray();
                // Key words pack name chars in pairs, high half from the odd index. A name under
                // eight chars fails here and surfaces as BootstrapMethodError.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                final char[] data = encoded.toCharArray();
                final int length = data.length;
                for (int pos = 0; pos < length; pos++) {
                    // The mixing words are refreshed by 48 keyed rounds once per 8-char block, and
                    // round numbers are added in.
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // The mask cycles through h0 high, h1 low, h2 high and h3 low, then repeats
                    // that order for positions 4 to 7 of the block.
                    switch (pos % 8) {
                        case 0:
                            data[pos] = (char) (h0 >> 16 ^ data[pos]);
                            break;
                        case 1:
                            data[pos] = (char) (h1 ^ data[pos]);
                            break;
                        case 2:
                            data[pos] = (char) (h2 >> 16 ^ data[pos]);
                            break;
                        case 3:
                            data[pos] = (char) (h3 ^ data[pos]);
                            break;
                        case 4:
                            data[pos] = (char) (h0 >> 16 ^ data[pos]);
                            break;
                        case 5:
                            data[pos] = (char) (h1 ^ data[pos]);
                            break;
                        case 6:
                            data[pos] = (char) (h2 >> 16 ^ data[pos]);
                            break;
                        case 7:
                            data[pos] = (char) (h3 ^ data[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // Owner name length is data[1] and the name starts at index 2. The method-name
                // length sits just after it, followed by the name and then the descriptor filling
                // the rest.
                final Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), dL.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), dL.class.getClassLoader()));
                        break;
                }
                // The handle is adapted to the exact type the caller requested, so the
                // ConstantCallSite has that type.
                handle = found.asType(type);
            } catch (Exception ex) {
                failure = ex;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        final Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }
    
    /**
     * Cell 0 holds a site of type (Object) -> int, applied by hashCode to the key.
     */
    private static int site$0(final Object target) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(0, null, linkageError);
            }
        }
        try {
            // The cast to int and the single Object argument make the invocation match type$1
            // exactly.
            return (int)((CallSite)linked.get()).getTarget().invokeExact(target);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * Looks up and caches the bootstrap handle in cell 1. The result is shared by site$0, site$1
     * and site$2.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(dL.class, "", type$0()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage$.keep(1, null, Linkage$.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }
    
    private static MethodType type$1() {
        // (Object) -> int, used by both cell 0 and cell 2.
        return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
    }
    
    /**
     * Same shape as site$0 but in cell 2, applied by hashCode to the current value. It is linked
     * separately even though its type matches.
     */
    private static int site$1(final Object target) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(2, null, linkageError);
            }
        }
        try {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(target);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * Cell 3, type (Object, Object, Object) -> Character. All three parameters are Object, so
     * invokeExact needs no conversion at the call.
     */
    private static Character site$2(final Object target, final Object key, final Object value) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            return (Character)((CallSite)linked.get()).getTarget().invokeExact(target, key, value);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static MethodType type$2() {
        return MethodType.methodType(Character.class, new Class[] { Object.class, Object.class, Object.class });
    }
    
    /**
     * Cached link result holding either a value or a LinkageError, never replaced once stored.
     */
    private static final class Linkage$
    {
        /**
         * Four slots: 0, 2 and 3 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells;
        final Object value;
        final LinkageError error;
        
        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage$ keep(final int n, final Object o, final LinkageError linkageError) {
            // Only the first store into an empty slot takes effect. Every caller then reads back
            // that same entry.
            Linkage$.cells.compareAndSet(n, null, new Linkage$(o, linkageError));
            return Linkage$.cells.get(n);
        }
        
        Object get() {
            if (this.error != null) {
                // A stored link error is thrown again on each access instead of retrying the link.
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Checks that the bootstrap returned a CallSite typed exactly as array[2]. Non-Error
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // A handle with fewer than two parameters, or one not taking a Lookup first, is
                // rejected before being invoked.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Turns reflective lookup failures into the LinkageError subtype with the matching
         * meaning, or reuses a LinkageError cause directly.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Unchecked rethrow through erasure: the caught Throwable propagates with its original
         * type.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            cells = new AtomicReferenceArray<Linkage$>(4);
        }
    }
}

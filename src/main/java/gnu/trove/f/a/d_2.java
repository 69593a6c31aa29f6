/*
 * Wraps an owner object: iteration walks it through gnu.trove.d.a.a, and the queries a and b hand
 * the owner and an argument to call sites linked on first use. Each site$N method fetches its cell
 * in Linkage$. On the first call it links that cell through the bootstrap handle from handle$0,
 * and afterwards it calls the fixed target with invokeExact. The bootstrap we rebuilds a class, a
 * method name and a descriptor from an encoded spec, looks the method up and binds it in a
 * ConstantCallSite.
 */
package gnu.trove.f.a;

import gnu.trove.f.linkage.e;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class d_2 extends e
{
    /**
     * Kept here as well as passed to super, so these methods can read the owner's field t and pass
     * the owner to the call sites.
     */
    final a a;
    
    protected d_2(final a owner) {
        super(owner);
        this.a = owner;
    }
    
    @Override
    public Iterator iterator() {
        // Each call creates a new iterator over the current owner.
        return new gnu.trove.d.a.a<>(this.a);
    }
    
    @Override
    public boolean a(final Object o) {
        // True when the byte site$0 yields for the owner and o differs from the owner's t. If t is
        // 0, a result of 0 gives false and a result of 5 gives true.
        return this.a.t != site$0((this.a), o);
    }
    
    @Override
    public boolean b(final Object o) {
        // Returns site$1's boolean unchanged, with no further check here.
        return site$1((this.a), o);
    }
    
    /**
     * Bootstrap that turns spec, keyed by the first eight characters of name, into a handle of the
     * requested type and fixes it in a ConstantCallSite. A short name, an unknown class or member,
     * or a type asType cannot reach each ends as a BootstrapMethodError.
     */
    private static Object we(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String spec) {
        int count = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        // state becomes 2 as soon as the try starts, so a caught exception continues into a false
        // condition and the body runs at most once.
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                int r0 = 0;
                int r1 = 0;
                int r2 = 0;
                int r3 = 0;
                final int[] key = new int[4];
                final char[] keyChars = name.toCharArray();
                // Two characters per key word, the odd-indexed one in the high half; eight
                // characters fill all four words.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                final char[] data = spec.toCharArray();
                final int length = data.length;
                // The key stream is advanced by 48 mixing rounds before every block of eight characters.
                for (int index = 0; index < length; index++) {
                    // A 17-character spec triggers the refill at indexes 0, 8 and 16, and the
                    // registers keep their values between blocks.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            r1 += r0 + (r0 << 6 ^ r0 >> 8) + (key[round % 4] + round);
                            r0 += r1 + (r1 << 6 ^ r1 >> 8) + (key[round % 4] + round);
                            r3 += r2 + (r2 << 6 ^ r2 >> 8) + (key[round % 4] + round);
                            r2 += r3 + (r3 << 6 ^ r3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Even positions take the high 16 bits of r0 or r2 and odd ones the low 16
                    // bits of r1 or r3, XORed in place into data.
                    switch (index % 8) {
                        case 0: {
                            data[index] = (char)(r0 >> 16 ^ data[index]);
                            break;
                        }
                        case 1: {
                            data[index] = (char)(r1 ^ data[index]);
                            break;
                        }
                        case 2: {
                            data[index] = (char)(r2 >> 16 ^ data[index]);
                            break;
                        }
                        case 3: {
                            data[index] = (char)(r3 ^ data[index]);
                            break;
                        }
                        case 4: {
                            data[index] = (char)(r0 >> 16 ^ data[index]);
                            break;
                        }
                        case 5: {
                            data[index] = (char)(r1 ^ data[index]);
                            break;
                        }
                        case 6: {
                            data[index] = (char)(r2 >> 16 ^ data[index]);
                            break;
                        }
                        case 7: {
                            data[index] = (char)(r3 ^ data[index]);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // data[0] selects static or virtual lookup, data[1] is the class name length; name and descriptor follow.
                final Class<?> targetClass = Class.forName(new String(data, 2, data[1]));
                // Worked layout: a 4-character class name sits in data[2..5], data[6] holds the
                // method name length, say 2, the name fills data[7..8] and the descriptor starts
                // at data[9].
                MethodHandle found;
                switch (data[0]) {
                    case '\u00b8': {
                        // The descriptor is parsed with this class's loader, which must see every
                        // type it names.
                        found = lookup.findStatic(targetClass, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), d_2.class.getClassLoader()));
                        break;
                    }
                    default: {
                        // Any other first character leads to findVirtual, whose handle takes the
                        // receiver as its first argument.
                        found = lookup.findVirtual(targetClass, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), d_2.class.getClassLoader()));
                        break;
                    }
                }
                // Adapts the handle to the call site's exact type; if no adaptation exists, the
                // exception is caught and ends the attempt.
                target = found.asType(type);
            }
            catch (Exception e) {
                failure = e;
                continue;
            }
            return new ConstantCallSite(target);
        }
        final Exception last = failure;
        throw new BootstrapMethodError();
    }    
    
    /**
     * Cell 0, typed by type$1. The first caller links it and later callers reuse the stored call
     * site or rethrow the stored LinkageError.
     */
    private static byte site$0(final Object o, final Object o2) {
        Linkage$ linkage;
        if ((linkage = Linkage$.cells.get(0)) == null) {
            try {
                linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage$.keep(0, null, linkageError);
            }
        }
        try {
            // The (byte) cast and Object arguments keep the call type equal to type$1, as
            // invokeExact requires.
            return (byte)((CallSite)linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            // Any throwable from the target propagates unchanged through pass.
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * Looks up the bootstrap once, caches it in cell 1 for both site methods, and stores a mapped
     * LinkageError on failure.
     */
    private static MethodHandle handle$0() {
        Linkage$ linkage;
        if ((linkage = Linkage$.cells.get(1)) == null) {
            try {
                linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(d_2.class, "", type$0()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage$.keep(1, null, Linkage$.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage$.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType type$0() {
        final Class<?>[] array = new Class[4];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        array[3] = String.class;
        return MethodType.methodType(Object.class, array);
    }
    
    /**
     * Returns primitive byte, so the exact call yields a byte without boxing.
     */
    private static MethodType type$1() {
        final Class<?>[] array = new Class[2];
        array[0] = Object.class;
        array[1] = Object.class;
        return MethodType.methodType(Byte.TYPE, array);
    }
    
    /**
     * Cell 2, typed by type$2 with a primitive boolean result, linked and cached in the same way
     * as site$0.
     */
    private static boolean site$1(final Object o, final Object o2) {
        Linkage$ linkage;
        if ((linkage = Linkage$.cells.get(2)) == null) {
            try {
                linkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage$.keep(2, null, linkageError);
            }
        }
        try {
            return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static MethodType type$2() {
        final Class<?>[] array = new Class[2];
        array[0] = Object.class;
        array[1] = Object.class;
        return MethodType.methodType(Boolean.TYPE, array);
    }
    
    // Lazily links the dynamic call sites of this class and caches the result or the linkage error per cell.
    private static final class Linkage$
    {
        /**
         * Three slots indexed by the fixed numbers the callers use; each is set from null once and
         * then kept.
         */
        static final AtomicReferenceArray<Linkage$> cells;
        final Object value;
        final LinkageError error;
        
        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage$ keep(final int n, final Object o, final LinkageError linkageError) {
            // Only the first compareAndSet for a slot succeeds; every caller then reads back
            // whichever linkage won.
            Linkage$.cells.compareAndSet(n, null, new Linkage$(o, linkageError));
            return Linkage$.cells.get(n);
        }
        
        /**
         * A stored failure is thrown again, as the same object, on each access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs the bootstrap with array as arguments, requires a CallSite whose target type equals
         * array[2], passes Errors through and wraps other throwables in BootstrapMethodError.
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
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Converts a reflective exception to the LinkageError of the same kind, defaulting to
         * IncompatibleClassChangeError, and returns an existing LinkageError cause directly.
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
            // Chains the underlying cause if present, otherwise the reflective exception itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Rethrows t as is, checked or not; the declared return type only serves the throw pass(t)
         * form in callers.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Three cells: 0 and 2 for the site methods and 1 for handle$0.
            cells = new AtomicReferenceArray<Linkage$>(3);
        }
    }
}

/*
 * Wraps a char-float map of type gnu.trove.f.l so callers can read it but not change it: queries,
 * array copies, procedure calls, equals, hashCode and toString are forwarded to the wrapped map,
 * while the methods that would change it throw UnsupportedOperationException. The two view
 * accessors build their views once from the wrapped map's own views and cache them in transient
 * fields. They do this through call sites linked at run time by the private static helpers at the
 * end. Those helpers decode a method reference from a string, look it up, and keep the first
 * stored link outcome, success or error, in a shared atomic array slot.
 */
package gnu.trove.c.c;

import gnu.trove.f_2;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An unmodifiable view of a char-float map.
 */

public class C implements gnu.trove.f.l, Serializable {
    private static final long a = -1034234728574286014L;

    /**
     * The wrapped map. It is never null, because the constructor rejects null, and every read
     * below forwards to it.
     */
    private final gnu.trove.f.l b;
    /**
     * Lazily built b_2 view returned by c(). Being transient, it is null again after
     * deserialization and is rebuilt on the next call.
     */
    private transient gnu.trove.i.b_2 c = null;
    /**
     * Lazily built f_2 view returned by aL_(). Being transient, it is likewise rebuilt on first
     * use after deserialization.
     */
    private transient f_2 d = null;

    public C(gnu.trove.f.l map) {
        // A null map is rejected at once, so no forwarding method has to check b later.
        if (map == null)
        { throw new NullPointerException(); }
        this.b = map;
    }

// Query Operations

    @Override
    public int size() {
        return b.size();
    }
    @Override
    public boolean isEmpty() {
        return b.isEmpty();
    }
    @Override
    public boolean n_(char key) {
        return b.n_(key);
    }
    @Override
    public boolean a(float val) {
        return b.a(val);
    }
    @Override
    public float b(char key) {
        return b.b(key);
    }

// Modification Operations

    @Override
    public float a(char key, float value) {
        // Writes are refused here rather than forwarded, which is what keeps the wrapped map
        // unchanged through this view.
        throw new UnsupportedOperationException();
    }
    @Override
    public float m_(char key) {
        throw new UnsupportedOperationException();
    }

// Bulk Operations

    @Override
    public void a(gnu.trove.f.l map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(Map<? extends Character, ? extends Float> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

// Views

    @Override
    public gnu.trove.i.b_2 c() {
        // The first call builds the view from b.c() via linkKeySet and stores it, and later calls
        // return the same object.
        if (c == null)
          c = linkKeySet(b.c());
        return c;
    }

    @Override
    public char[] aK_() {
        // The arrays come back exactly as the wrapped map produces them, with no extra copying in
        // this class.
        return b.aK_();
    }
    @Override
    public char[] a(char[] dest) {
        return b.a(dest);
    }

    @Override
    public f_2 aL_() {
        // Same lazy scheme as c(): b.aL_() is passed through linkValues once, and the result is
        // cached in d.
        if (d == null)
          d = linkValues(b.aL_());
        return d;
    }

    @Override
    public float[] aM_() {
        return b.aM_();
    }
    @Override
    public float[] a(float[] dest) {
        return b.a(dest);
    }

// Comparison and hashing

    @Override
    public boolean equals(Object o) {
        // Identity short-circuits the check. Otherwise the wrapped map decides, so this view
        // equals whatever object the wrapped map equals.
        return o == this || b.equals(o);
    }
    @Override
    public int hashCode() {
        return b.hashCode();
    }
    @Override
    public String toString() {
        return b.toString();
    }

    @Override
    public char a() {
        return b.a();
    }
    @Override
    public float b() {
        return b.b();
    }

    @Override
    public boolean d_(gnu.trove.g.q procedure) {
        return b.d_(procedure);
    }
    @Override
    public boolean a(gnu.trove.g.I procedure) {
        return b.a(procedure);
    }
    @Override
    public boolean a(gnu.trove.g.m procedure) {
        return b.a(procedure);
    }

// Iterator creation

    @Override
    public gnu.trove.d.n g() {
        // Each call returns a fresh D built from this view. D forwards reads and refuses changes
        // in the same way.
        return new D(this);
    }

// Unsupported methods

    @Override
    public float b(char key, float value) { throw new UnsupportedOperationException(); }
    @Override
    public void a(gnu.trove.b.d_2 function) { throw new UnsupportedOperationException(); }
    @Override
    public boolean b(gnu.trove.g.m procedure) { throw new UnsupportedOperationException(); }
    @Override
    public boolean o_(char key) { throw new UnsupportedOperationException(); }
    @Override
    public boolean c(char key, float value) { throw new UnsupportedOperationException(); }
    @Override
    public float a(char key, float amount, float putAmount) { throw new UnsupportedOperationException(); }

    /**
     * Static package-level accessor that returns a given owner's wrapped map without going through
     * its public methods.
     */
    static gnu.trove.f.l access$100(C owner) {
        return owner.b;
    }

    /**
     * Builds a constant call site from an encoded method reference. The first eight chars of name
     * are packed two per int into four keys, which drive four running hashes. Each char of
     * constantPool is XORed with one of those hashes, chosen by its position mod 8. The decoded
     * chars name a class, a method and a descriptor. A name shorter than eight chars fails while
     * packing and ends in BootstrapMethodError.
     */
    @SuppressWarnings({"DuplicatedCode", "unchecked", "rawtypes"})
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type, String constantPool) {
        boolean success = false;
        MethodHandle callSite = null;
        Exception failure = null;
        
        try {
            int h0 = 0;
            int h1 = 0;
            int h2 = 0;
            int h3 = 0;
            
            final int[] keys = new int[4];
            final char[] keyChars = name.toCharArray();
            // Each key holds the higher-indexed char in its upper 16 bits. For example, chars 'a'
            // then 'b' give ('b' << 16) | 'a', which is 0x00620061.
            keys[0] = (keyChars[1] << 16) | keyChars[0];
            keys[1] = (keyChars[3] << 16) | keyChars[2];
            keys[2] = (keyChars[5] << 16) | keyChars[4];
            keys[3] = (keyChars[7] << 16) | keyChars[6];
            
            final char[] encoded = constantPool.toCharArray();
            final int len = encoded.length;
            
            for (int i = 0; i < len; ++i) {
                //rehash
                if ((i % 8) == 0) {
                    for (int j = 0; j <= 47; ++j) {
                        h1 += h0 + ((h0 << 6) ^ (h0 >> 8)) + (keys[j % 4] + j);
                        h0 += h1 + ((h1 << 6) ^ (h1 >> 8)) + (keys[j % 4] + j);
                        h3 += h2 + ((h2 << 6) ^ (h2 >> 8)) + (keys[j % 4] + j);
                        h2 += h3 + ((h3 << 6) ^ (h3 >> 8)) + (keys[j % 4] + j);
                    }
                }
                // seed each step from hash
                switch (i % 8) {
                    case 4: // fall through
                    case 0: {
                        encoded[i] ^= (h0 >> 16) ;
                        break;
                    }
                    case 1: // fall through
                    case 5: {
                        encoded[i] ^= h1;
                        break;
                    }
                    case 2: // fall through
                    case 6: {
                        encoded[i] ^= (h2 >> 16);
                        break;
                    }
                    case 3: // fall through
                    case 7: {
                        encoded[i] ^= h3;
                        break;
                    }
                    // no default
                }
            }
            
            // Decoded layout: char 0 selects the lookup kind and char 1 is the class-name length
            // n. Chars 2 to n+1 hold the class name, char n+2 holds the method-name length m, and
            // chars n+3 to n+m+2 hold the method name. The rest is the method descriptor.
            final Class<?> targetClass = Class.forName(new String(encoded, 2, encoded[1]));
            
            final MethodHandle target;
    
            switch (encoded[0]) {
                case '\u00B8': 
                    target = caller.findStatic(
                        targetClass,
                        new String(encoded, (encoded[1] + 3), encoded[encoded[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                            new String(
                                encoded, 
                                (encoded[1] + encoded[encoded[1] + 2] + 3), 
                                encoded.length - (encoded[1] + encoded[encoded[1] + 2] + 3)
                            ),
                            C.class.getClassLoader()
                        )
                    );
                    break;    
                default:
                    target = caller.findVirtual(
                        targetClass,
                        new String(encoded, (encoded[1] + 3), encoded[encoded[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                            new String(
                                encoded, 
                                (encoded[1] + encoded[encoded[1] + 2] + 3), 
                                encoded.length - (encoded[1] + encoded[encoded[1] + 2] + 3)
                            ),
                            C.class.getClassLoader()
                        )
                    );
            }
    
            // asType adapts the found handle to the type the call site was requested with. A type
            // that cannot be adapted throws and ends in the catch below.
            callSite = target.asType(type);
    
            success = true;
        }
        //IllegalAccess, NoSuchMethod, NoSuchField, ClassNotFound
        catch (Exception e) {
            // Any exception lands here, whether from a short name, a bad layout, a missing class
            // or member, or an access check. It leads to the BootstrapMethodError thrown below.
            failure = e;
        }

        if (success) {
            // A constant call site fixes its target, so every later invocation reuses the same
            // handle.
            return new ConstantCallSite(callSite);
        }
        
        throw new BootstrapMethodError();
    }
    
    /**
     * Slot 0 of cells caches this link. The first call runs the bootstrap through site, and later
     * calls reuse the stored outcome. A LinkageError is stored as well, so later calls rethrow it
     * instead of retrying. invokeExact works because arg0 is typed Object and the result is cast
     * to b_2, matching keySetType() exactly. Anything the target throws is rethrown unchanged via
     * pass.
     */
    private static gnu.trove.i.b_2 linkKeySet(Object arg0) {
        BootstrapLinkage result = BootstrapLinkage.cells.get(0);
        if (result == null) {
            try {
                result = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",keySetType(),""), null);
            } catch (LinkageError error) {
                result = BootstrapLinkage.keep(0, null, error);
            }
        }
        try {
            return (gnu.trove.i.b_2) ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable e) {
            throw BootstrapLinkage.pass(e);
        }
    }
    
    /**
     * Slot 1 caches the handle of the static bootstrap method on C, looked up with
     * bootstrapType(). A reflective failure is turned into the matching LinkageError by failure,
     * cached, and thrown again by get on each call.
     */
    private static MethodHandle bootstrapHandle() {
        BootstrapLinkage result = BootstrapLinkage.cells.get(1);
        if (result == null) {
            try {
                result = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(C.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                result = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(error));
            } catch (LinkageError error) {
                result = BootstrapLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) result.get();
    }
    
    private static MethodType bootstrapType() {
        // Gives (Lookup, String, MethodType, String) -> Object, the same shape as
        // bootstrapCallSite.
        Class<?>[] pTypes = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class};
        return MethodType.methodType(Object.class, pTypes);
    }
    
    private static MethodType keySetType() {
        Class<?>[] pTypes = {java.lang.Object.class};
        return MethodType.methodType(gnu.trove.i.b_2.class, pTypes);
    }
    
    private static f_2 linkValues(Object arg0) {
        // Same scheme as linkKeySet but using slot 2 and valuesType(), so the result is an f_2.
        BootstrapLinkage result = BootstrapLinkage.cells.get(2);
        if (result == null) {
            try {
                result = BootstrapLinkage.keep(2, BootstrapLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",valuesType(),""), null);
            } catch (LinkageError error) {
                result = BootstrapLinkage.keep(2, null, error);
            }
        }
        try {
            return (f_2) ((CallSite) result.get()).getTarget().invokeExact(arg0);
        } catch (Throwable e) {
            throw BootstrapLinkage.pass(e);
        }
    }
    
    private static MethodType valuesType() {
        Class<?>[] pTypes = {java.lang.Object.class};
        return MethodType.methodType(f_2.class, pTypes);
    }
    
    /**
     * Holds one link outcome: either a value or the LinkageError raised while producing it. The
     * static cells array has three slots: 0 for linkKeySet, 1 for bootstrapHandle and 2 for
     * linkValues.
     */
    private static final class BootstrapLinkage {
        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(3);
        
        final Object value;
        final LinkageError error;
        
        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static BootstrapLinkage keep(int idx, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot. When two threads link at once, both
            // get back the first stored outcome and the other result is dropped.
            cells.compareAndSet(idx, null, new BootstrapLinkage(value, error));
            return cells.get(idx);
        }
        
        Object get() {
            // A cached error is rethrown on every access, so a failed link stays failed for as
            // long as this class is loaded.
            if (error != null)
                throw error;
            return value;
        }
        
        /**
         * Runs the bootstrap handle with args and accepts the result only if it is a CallSite
         * whose target type equals args[2], the requested MethodType. A non-CallSite raises
         * ClassCastException and a wrong type raises WrongMethodTypeException, and both are then
         * wrapped in BootstrapMethodError. Errors pass through unwrapped, so callers' LinkageError
         * catches see them as thrown.
         */
        static Object site(MethodHandle target, Object... args) {
            try {
                Object result = target.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    if (((CallSite)result).getTarget().type().equals(args[2])) {
                        return result;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires a handle that takes at least two arguments, the first being a Lookup. It
         * invokes the handle and passes the result through an identity handle for the class in
         * args[2], which casts it to that class. A failed check or cast is reported as
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                
                return MethodHandles.identity((Class<?>)args[2]).invoke(target.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Returns the cause directly if it already is a LinkageError. Otherwise it picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception kind, and falls
         * back to IncompatibleClassChangeError for any other kind, such as ClassNotFoundException.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            
            LinkageError ret = new IncompatibleClassChangeError(cause.getMessage());
            
            if (cause instanceof IllegalAccessException) {
                ret = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                ret = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                ret = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the exception's own cause when there is one, else the
            // exception itself.
            ret.initCause(cause.getCause() == null ? cause : cause.getCause());
            return ret;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}// C

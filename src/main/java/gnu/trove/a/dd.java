/*
 * Presents a set of Map.Entry objects that stores nothing itself and answers every query through
 * the parent object it is given. Membership needs two call-site checks on the parent: one on the
 * key, then one that fetches a Byte to compare with the entry's value. Removal is by key, and only
 * after that membership check succeeds; adding throws. Each site$ helper links lazily: on first
 * use it runs the class's own bootstrap, caches the resulting CallSite or its LinkageError in a
 * shared atomic cell table, and then calls the target with invokeExact. Iteration is handed to de.
 */
package gnu.trove.a;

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

class dd extends AbstractSet {
    /**
     * Parent set by the constructor and never reassigned; every method and each iterator reaches
     * the underlying data through it.
     */
    final dc a;

    dd(dc parent) {
        this.a = parent;
    }

    public int size() {
        // The count is read from the parent's b on each call, so it follows changes there; no
        // element count is cached in this view.
        return this.a.b.size();
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public boolean isEmpty() {
        // Emptiness comes from the call site linked in cell 0, which takes the parent and returns
        // a boolean; size() is not compared with zero.
        return site$0(this.a);
    }

    public boolean contains(Object o) {
        // Anything that is not a Map.Entry, null included, is never a member.
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Object k = ((Map.Entry) o).getKey();
        Object v = ((Map.Entry) o).getValue();
        // Short-circuit order matters: site$3 fetches a value only after site$1 accepts the key.
        // The fetched Byte must then equal v by Objects.equals, so a null v matches only a null
        // result. For example, an entry (k, Byte 5) is not a member when site$3 returns Byte 6 for
        // k.
        return site$1(this.a, k) && java.util.Objects.equals(site$3(this.a, k), v);
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.lang.Iterable, java.util.Set
    public Iterator iterator() {
        // Each call builds a fresh de over this view, so separate iterators keep separate
        // positions.
        return new de(this);
    }

    public boolean a(Map.Entry entry) {
        // Adding entries is not supported; add forwards here and always ends in this exception.
        throw new UnsupportedOperationException();
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public boolean remove(Object o) {
        // Going through contains first means the mapping is dropped only when both key and value
        // match. A matching key with a different value is left in place, and false is returned.
        if (contains(o)) {
            // This cast cannot fail, because contains returns true only for a Map.Entry.
            Object key = ((Map.Entry) o).getKey();
            this.a.b.a_(key);
            return true;
        }
        return false;
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public boolean addAll(Collection collection) {
        // Bulk adds are refused outright, even for an empty collection, instead of falling back to
        // add for each element.
        throw new UnsupportedOperationException();
    }

    @Override // java.util.AbstractCollection, java.util.Collection
    public void clear() {
        // Clearing goes to the call site in cell 5, which receives the parent and returns nothing.
        site$4(this.a);
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public boolean add(Object o) {
        // The cast runs before a is reached, so an argument that is not an entry raises
        // ClassCastException rather than UnsupportedOperationException.
        return a((Map.Entry) o);
    }
    
    // Call-site bootstrap: decodes the last argument into an owner class, member name and descriptor
    private static Object Yn(MethodHandles.Lookup lookup, String methodName, java.lang.invoke.MethodType methodType, String encoded) {
        Exception exception = null; int n = 0; Object result = null; 
        // The body runs at most once. n becomes 2 before any work, so after a caught exception,
        // continue goes to the loop test, the loop exits, and BootstrapMethodError is thrown.
        while (n == 0) {
            try {
                n = 2;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                final int[] keys = new int[4];
                final char[] methodNameChars = methodName.toCharArray();
                // Four key words are packed from the first eight chars of the call name, two chars
                // per int, with the higher-indexed char in the upper 16 bits. A name shorter than
                // eight chars throws an index exception, which also ends in BootstrapMethodError.
                keys[0] = (int) methodNameChars[1] << 16 | (int) methodNameChars[0];
                keys[1] = (int) methodNameChars[3] << 16 | (int) methodNameChars[2];
                keys[2] = (int) methodNameChars[5] << 16 | (int) methodNameChars[4];
                keys[3] = (int) methodNameChars[7] << 16 | (int) methodNameChars[6];
                final char[] cc = encoded.toCharArray();
                // Decoding works in place on a char copy of the argument. At every eighth position
                // the four state words are stirred by 48 mixing rounds. The state carries over
                // between blocks, so each block depends on all the blocks before it.
                for (int x = 0, length = cc.length; x < length; x++) {
                    if ((x % 8) == 0) {
                        for (int round = 0; round <= 47; round++) {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (keys[round % 4] + round);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (keys[round % 4] + round);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (keys[round % 4] + round);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (keys[round % 4] + round);
                        }
                    }
                    // Each char is XORed with the low 16 bits of one state word: the upper half of
                    // s0 and s2, the lower half of s1 and s3. Positions 4 to 7 repeat the pattern
                    // of 0 to 3 with the same state.
                    switch(x % 8) {
                        case 0: cc[x] = (char)(s0 >> 16 ^ cc[x]); break;
                        case 1: cc[x] = (char)(s1 ^ cc[x]); break;
                        case 2: cc[x] = (char)(s2 >> 16 ^ cc[x]); break;
                        case 3: cc[x] = (char)(s3 ^ cc[x]); break;
                        case 4: cc[x] = (char)(s0 >> 16 ^ cc[x]); break;
                        case 5: cc[x] = (char)(s1 ^ cc[x]); break;
                        case 6: cc[x] = (char)(s2 >> 16 ^ cc[x]); break;
                        case 7: cc[x] = (char)(s3 ^ cc[x]); break;
                        default: break;
                    }
                }
                // Decoded layout: cc[1] is the owner class name's length, and the name starts at
                // index 2. The next char holds the member name's length, the member name follows
                // it, and all remaining chars form the descriptor. For example, with cc[1] = 5 the
                // class is cc[2..6], cc[7] holds m, the member is cc[8..7+m], and the descriptor
                // starts at 8+m. A first char of 0x00B8 selects a static lookup; any other selects
                // a virtual one.
                switch((Character)cc[0]) {
                    case 0x00B8:
                        result = lookup.findStatic(Class.forName(new String(cc, 2, cc[1])), new String(cc, cc[1] + 3, cc[cc[1] + 2]), MethodType.fromMethodDescriptorString(new String(cc, cc[1] + cc[cc[1] + 2] + 3, cc.length - (cc[1] + cc[cc[1] + 2] + 3)), dd.class.getClassLoader()));
                        break;
                    default:
                        result = lookup.findVirtual(Class.forName(new String(cc, 2, cc[1])), new String(cc, cc[1] + 3, cc[cc[1] + 2]), MethodType.fromMethodDescriptorString(new String(cc, cc[1] + cc[cc[1] + 2] + 3, cc.length - (cc[1] + cc[cc[1] + 2] + 3)), dd.class.getClassLoader()));
                        break;
                }
                // Adapting to the requested type lets the target pass the type check in
                // Linkage$.site and the exact invocations in the helpers; an incompatible type
                // throws and ends in BootstrapMethodError.
                result = ((MethodHandle)result).asType(methodType);
            } catch(Exception ee) {
                exception = ee;
                continue;
            }
            // A ConstantCallSite is returned, so the target never changes after linking.
            return new ConstantCallSite((MethodHandle)result);
        }
        throw new BootstrapMethodError();
    }
    
    /**
     * On the first call, cell 0 is filled with either the linked call site or the LinkageError
     * from linking. Later calls reuse that cell, so a link failure is rethrown on each call rather
     * than retried.
     */
    private static boolean site$0(Object testObject1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if(linked == null) {
            try {
                MethodType methodType = type$1();
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", methodType, ""), null);
            } catch(LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static types to match type$1 exactly, which the Object
            // argument and the boolean cast provide.
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(testObject1);
        } catch (Throwable t) {
            // Any Throwable from the target escapes without wrapping, checked ones included, by
            // way of pass.
            throw Linkage$.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Finds this class's static bootstrap by the type$0 signature and caches it in cell 1, which
     * every site$ helper shares. A reflective failure is converted to the matching LinkageError
     * and cached just as a success would be.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(dd.class, "", type$0()), null);
            } catch(ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch(LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType type$0() {
        final Class[] paraTypes = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, paraTypes);
    }
    
    private static MethodType type$1() {
        final Class[] paraTypes = {Object.class};
        return MethodType.methodType(boolean.class, paraTypes);
    }
    
    /**
     * Same lazy linking as site$0, cached in cell 2, for a boolean test on (parent, key); contains
     * calls it before site$3.
     */
    private static boolean site$1(Object testObject1, Object testObject2) {
        Linkage$ linked = Linkage$.cells.get(2);
        if(linked == null) {
            try {
                MethodType methodType = type$2();
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", methodType, ""), null);
            } catch(LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(testObject1, testObject2);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }
    
    private static MethodType type$2() {
        final Class[] paraTypes = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, paraTypes);
    }
    
    private static boolean site$2(Object testObject1, Object testObject2) {
        Linkage$ linked = Linkage$.cells.get(3);
        if(linked == null) {
            try {
                MethodType methodType = type$2();
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", methodType, ""), null);
            } catch(LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(testObject1, testObject2);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Cell 4 holds the link for a fetch that takes the parent and a key and returns a Byte, which
     * may be null; contains compares that result with the entry's value.
     */
    private static Byte site$3(Object map, Object key) {
        Linkage$ linked = Linkage$.cells.get(4);
        if(linked == null) {
            try {
                MethodType methodType = type$3();
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", methodType, ""), null);
            } catch(LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (Byte)((CallSite)linked.get()).getTarget().invokeExact(map, key);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }
    
    private static MethodType type$3() {
        final Class[] paraTypes = {Object.class, Object.class};
        return MethodType.methodType(Byte.class, paraTypes);
    }
    
    /**
     * Cell 5 holds the link for the clear operation, whose void target type comes from type$4.
     */
    private static void site$4(Object map) {
        Linkage$ linked = Linkage$.cells.get(5);
        if(linked == null) {
            try {
                MethodType methodType = type$4();
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", methodType, ""), null);
            } catch(LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(map);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }
    
    private static MethodType type$4() {
        final Class[] paraTypes = {Object.class};
        return MethodType.methodType(void.class, paraTypes);
    }
    
    /**
     * Cache of linked results for this class, one cell per helper index, each cell written at most
     * once.
     */
    private static final class Linkage$ {
        /**
         * Sized for indices 0 to 5, the ones the helpers read.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(6);
        final Object value;
        final LinkageError error;
        
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
       
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result when threads race, and the re-read
            // returns that winner. So every caller ends up using the same call site, or sees the
            // same error.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }
        
        Object get() {
            // A stored error is thrown on each access, so a failed link fails every later call the
            // same way.
            if(error != null) {
                throw error;
            } else {
                return value;
            }
        }
        
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if(!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    // arguments[2] is the MethodType the caller asked for; a target of any other
                    // type is rejected before a helper can call invokeExact on it.
                    if(!(((CallSite)result).getTarget().type().equals(arguments[2]))) {
                        throw new WrongMethodTypeException();
                    } else {
                        return result;
                    }
                }
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)(arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Turns a reflective failure into the LinkageError a normal link would raise. A
         * LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is the
         * default, replaced by the specific error for an access, missing-method or missing-field
         * failure. The original cause is attached, or the exception itself when it has no cause.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if(exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if(exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }
                if(exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }
                if(exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }
                error.initCause(exception.getCause() == null ? exception : exception.getCause());
                return error;
            }
        }
        
        /**
         * Relies on erasure: the unchecked cast to T lets any Throwable, checked or not, be
         * rethrown without being declared. The RuntimeException return type only lets callers
         * write throw in front of the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}

/*
 * Represents one map entry with a Double key and a Character value, created by the ay iterator.
 * getKey returns the key and getValue the current value, which starts as the value given at
 * construction. setValue casts its argument to Character, stores it, then passes the owning map,
 * the key and the new value to a linked call site and returns that site's result. equals and
 * hashCode both use the key and the current value, with hashCode summing two more linked calls.
 * All call sites are linked lazily and cached in Linkage$.cells, shared by every instance.
 */
package gnu.trove.charshort;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class az implements Map.Entry {

    /**
     * Value given at construction; it stays fixed while d follows setValue.
     */
    final Character a;

    final Double b;

    /**
     * Current value: starts as the constructor value, is replaced by every setValue, and is the
     * value used by getValue, equals and hashCode.
     */
    private Character d;

    /**
     * Owning iterator; c.a.a is the object handed to call site 3 on every setValue.
     */
    final ay c;

    az( ay _owner,
        Character val,
        Double key ) {
        c = _owner;
        a = val;
        this.b = key;
        this.d = val;
    }

    /**
     * Matches any Map.Entry whose key and value equal this entry's key and current value;
     * Objects.equals makes null compare equal only to null.
     */
    public boolean equals( Object o ) {
        return ( o instanceof Map.Entry )
            && java.util.Objects.equals( ((Map.Entry)o).getKey(), b )
            && java.util.Objects.equals( ((Map.Entry)o).getValue(), d );
    }

    public Double a() {
        return b;
    }

    public Character b() {
        return d;
    }

    /**
     * Sum of call site 0 applied to the key and call site 1 applied to the current value, with int
     * overflow wrapping. Both sites take Object, so a null key or value is passed on unchanged.
     */
    public int hashCode() {
        return site$0(b) +
                site$1(d);
    }

    /**
     * d changes before the map call, so the entry already shows the new value even if that call
     * throws. The call's Character result is returned unchanged.
     */
    public Character a(Character val) {
        d = val;
        return site$2(c.a.a, b, val);
    }

    public Object setValue(Object value) {
        // A non-Character argument fails this cast with ClassCastException before any state
        // changes; null passes through.
        return a(
                (Character) value);
    }

    public Object getValue() {
        return b();
    }

    public Object getKey() {
        return a();
    }

    // Bootstrap for the call sites below: decodes the target class, method name and descriptor from the options string.
    private static Object bO(final MethodHandles.Lookup lookup, final String name, 
    		MethodType methodType, final String options) {
        // Packs the name's first eight chars into four key words, the higher-indexed char of each
        // pair in the upper 16 bits; for example chars 0x61 then 0x62 give 0x00620061.
        class decode {
            final int[] key = new int[4];
            final char[] data;
            int pos2 = 0, pos4 = 0, idx = 0, h2 = 0, h4 = 0;
            
            decode() {
                char[] tmp1 = name.toCharArray();
                key[0] = tmp1[1] << 16 | tmp1[0];
                key[1] = tmp1[3] << 16 | tmp1[2];
                key[2] = tmp1[5] << 16 | tmp1[4];
                key[3] = tmp1[7] << 16 | tmp1[6];
                data = options.toCharArray();
                // Transforms the options chars in place. Before each block of eight, the four
                // counters run 48 mixing rounds with key[i % 4] + i.
                for(char c : data) {
                    if (idx++ % 8 == 0) {
                        for(int i = 0x0; i <= 0x2f; i++) {
                            int k2 = key[i % 4] + i;
                            pos2 += h2 + (h2 << 6 ^ h2 >> 8) + k2;
                            h2 += pos2 + (pos2 << 6 ^ pos2 >> 8) + k2;
                            pos4 += h4 + (h4 << 6 ^ h4 >> 8) + k2;
                            h4 += pos4 + (pos4 << 6 ^ pos4 >> 8) + k2;
                        }
                    }
                
                    // Even slots take the upper 16 bits of h2 or h4, and odd slots the low bits of
                    // pos2 or pos4, truncated to 16 by the char cast.
                    switch ((idx-1) % 8) {
                    case 0:
                        data[idx-1] = (char) ((h2 >> 16) ^ c);
                        continue;
                    case 1:
                        data[idx-1] = (char) (pos2 ^ c);
                        continue;
                    case 2:
                        data[idx-1] = (char) ((h4 >> 16) ^ c);
                        continue;
                    case 3:
                        data[idx-1] = (char) (pos4 ^ c);
                        continue;
                    case 4:
                        data[idx-1] = (char) ((h2 >> 16) ^ c);
                        continue;
                    case 5:
                        data[idx-1] = (char) (pos2 ^ c);
                        continue;
                    case 6:
                        data[idx-1] = (char) ((h4 >> 16) ^ c);
                        continue;
                    case 7:
                        data[idx-1] = (char) (pos4 ^ c);
                        continue;
                    }
                }
            }

            MethodHandle decodeStart() throws ReflectiveOperationException {
                // Layout: [0] lookup kind, [1] class-name length n, the class name at 2..n+1, the
                // method-name length at n+2, then the method name, with the descriptor filling the
                // rest. With n = 4 and a name length of 2, the method name is chars 7-8 and the
                // descriptor starts at 9.
                int nch = data[1];
                char opcode = data[0];
                switch(opcode) {
                        
                // 184 resolves a static method; anything else resolves a virtual method, which
                // adds the receiver as the first handle parameter.
                case 184: {
                    String cls = new String(data, 2, nch);
                    Class declaringClass = Class.forName(cls);
                    int nch4 = data[2+nch];
                    String methodName = new String(data, 3+nch, nch4);
                    int mt = 3+nch+nch4;
                    String methodSig = new String(data, mt, data.length - mt);
                    MethodType methodType = MethodType.fromMethodDescriptorString(methodSig, decode.class.getClassLoader());
                    
                    return lookup.findStatic(declaringClass, methodName, methodType);
                }
                
                default : {
                    String cls = new String(data, 2, nch);
                    Class declaringClass = Class.forName(cls);
                    int nch4 = data[2+nch];
                    String methodName = new String(data, 3+nch, nch4);
                    int mt = 3+nch+nch4;
                    String methodSig = new String(data, mt, data.length - mt);
                    MethodType methodType = MethodType.fromMethodDescriptorString(methodSig, decode.class.getClassLoader());
                    
                    return lookup.findVirtual(declaringClass, methodName, methodType);
                }
                }
            }
        }

        try {
            // ConstantCallSite binds the adapted handle permanently. Any Exception here, from a
            // short name to a bad descriptor, is replaced by a BootstrapMethodError with no cause
            // attached.
            return new ConstantCallSite(new decode().decodeStart().asType(methodType));
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }

    /**
     * On first use, links call site 0 with type (Object)int and stores the site, or its
     * LinkageError, in slot 0. The invokeExact call and the int cast must keep that exact type.
     */
    private static int site$0( Object _obj ) {
        Linkage$ cell;
        if ((cell = Linkage$.cells.get(0)) == null)
            try {
                cell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(0, null, error);
            }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(_obj);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }
    
    /**
     * Single shared bootstrap lookup, a static method of az with the four-argument type$0
     * signature; the handle, or its converted failure, is cached in slot 1.
     */
    private static MethodHandle handle$0() {
        final Linkage$ cell;
        if ((cell = Linkage$.cells.get(1)) == null)
            try {
                return (MethodHandle) Linkage$.keep(1, MethodHandles.lookup().findStatic(az.class, "", type$0()), null).get();
            } catch (ReflectiveOperationException e) {
                return (MethodHandle) Linkage$.keep(1, null, Linkage$.failure(e)).get();
            } catch (LinkageError error) {
                return (MethodHandle) Linkage$.keep(1, null, error).get();
            } 
        return (MethodHandle) cell.get();
    }
    
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }
    
    private static MethodType type$1() {
        return MethodType.methodType(int.class, new Class<?>[] { Object.class });
    }
    
    /**
     * Same as site$0 but in slot 2, so the key and the value go through separately linked sites of
     * identical type.
     */
    private static int site$1( Object _obj ) {
        Linkage$ cell;
        if ((cell = Linkage$.cells.get(2)) == null)
            try {
                cell = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(2, null, error);
            }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(_obj);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }
    
    /**
     * Slot 3 site, typed (Object, Object, Object) to Character; it receives the map, the key and
     * the new value from a(Character).
     */
    private static Character site$2( Object _map, Object k, Object v ) {
        Linkage$ cell;
        if ((cell = Linkage$.cells.get(3)) == null)
            try {
                cell = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(3, null, error);
            }
        try {
            return (Character) ((CallSite) cell.get()).getTarget().invokeExact(_map, k, v);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }
    
    private static MethodType type$2() {
        return MethodType.methodType(Character.class, new Class<?>[] { Object.class, Object.class, Object.class });
    }
    
    private static final class Linkage$ {
        
        /**
         * Four slots: 0, 2 and 3 for call sites, 1 for the bootstrap handle; null means not yet
         * linked.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(4);

        /**
         * The first compareAndSet wins and every caller reads back the stored cell, so each slot
         * settles on one outcome even when several threads link at once.
         */
        static Linkage$ keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage$(value, error));
            return cells.get(i);
        }
        
        final Object value;
        final LinkageError error;
        
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * A stored failure is rethrown on each call instead of retrying the link.
         */
        Object get() {
            if (error == null) return value; else throw error;
        }
    
        /**
         * Invokes the bootstrap with (lookup, name, type, options) and accepts the result only if
         * it is a CallSite whose target type equals args[2]. The ClassCastException or
         * WrongMethodTypeException thrown otherwise is not an Error, so it ends up wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object linkage = bsm.invokeWithArguments(args);
                if (linkage instanceof CallSite) {
                    if (((CallSite)linkage).getTarget().type().equals(args[2])) return linkage;
                    else throw new WrongMethodTypeException();
                } else {
                    throw new ClassCastException();
                
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, then passes
         * its result through an identity handle for the class in args[2].
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || (bsm.type().parameterType(0) != MethodHandles.Lookup.class ))
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Returns a LinkageError cause directly. Otherwise the exception type selects
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
         * IncompatibleClassChangeError, which carries the cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = (e instanceof IllegalAccessException) ?
                new IllegalAccessError(e.getMessage()) : new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
        }

        /**
         * Rethrows e unchanged whatever its type, since the cast to T is unchecked; the declared
         * return type lets callers write it after throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
    }

}

/*
 * Represents one key/value pair produced by the iterator bh, with a Float key and a Character
 * value, as a Map.Entry. The entry keeps the value it was created with, a current value that
 * setValue replaces, and the iterator that made it, so a write can be passed back to the owning
 * object reached through that iterator. equals and hashCode use the key and the current value; the
 * hash and the write-back go through call sites that are linked on first use by the bootstrap SJ
 * and cached in the nested Linkage$ array.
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

/**
 * d is the current value: it starts equal to a and changes on every setValue, while a keeps the
 * value from creation.
 */
class bi implements Map.Entry { private Character d;
    final Character a;
    final Float b;
    /**
     * The iterator that created this entry; setValue reaches the owner through c.a.a.
     */
    final bh c;

    bi(bh _iterator, Character _elt, Float _key ) {
        this.c = _iterator;
        this.a = _elt;
        this.b = _key;
        // Current and original value start out identical until the first setValue.
        this.d = this.a;
    }

    @Override
    public boolean equals( Object o ) {
        // Objects.equals treats two nulls as equal, so an entry whose key or value was mapped to
        // null by the iterator still compares correctly. The comparison uses the current value d,
        // not the original a.
        return o instanceof Map.Entry && java.util.Objects.equals( ((Map.Entry)o).getKey(), this.b ) && java.util.Objects.equals( ((Map.Entry)o).getValue(), this.d );
    }

    public Float a() {
        return this.b;
    }

    public Character b() {
        return this.d;
    }

    @Override
    public int hashCode() {
        // The hash adds the results of two linked sites, one applied to the key and one to the
        // current value; int addition wraps silently on overflow.
        return site$0(this.b) + site$1(this.d);
    }

    /**
     * The local current value is updated before the owner write, so this entry already reports val
     * even if site$2 then throws. The call passes the owner, the key and the new value, and
     * returns whatever site$2 returns.
     */
    public Character a(Character val) {
        this.d = val;
        return site$2(this.c.a.a, this.b, val );
    }
    public Object setValue(Object val) {
            // A non-Character argument fails this cast with ClassCastException before any state
            // changes.
            return a((Character) val);
    }
    public Object getValue() {
            return b();
    }
    public Object getKey() {
            return a();
    }

    /* JSR292-based dispatch */

    private static Object SJ(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
        
                        // SALT is shared between the outer per-char loop and the 48-round mixing
                        // loop; it is reset to 0 at the start of every round batch.
                        int SALT = 0;
                        int index = 0;
                        int state = 0;
                        Exception error = null;
                        // A single pass: state turns 2 as soon as case 0 starts, so an exception
                        // leaves the loop rather than retrying.
                        while(state == 0) {
                            try {
                                switch(index++) {
                                    case 0:
                                        {
                                            state = 2;
                                            int a = 0, b = 0, c = 0, d = 0;
                                            int[] SEED = new int[4];
                                            char[] _char_name = name.toCharArray();
                                            // Each SEED word takes two chars of name, the
                                            // higher-indexed one in the upper 16 bits; names
                                            // shorter than eight chars make this throw.
                                            SEED[0] = (_char_name[1] << 16) | _char_name[0];
                                            SEED[1] = (_char_name[3] << 16) | _char_name[2];
                                            SEED[2] = (_char_name[5] << 16) | _char_name[4];
                                            SEED[3] = (_char_name[7] << 16) | _char_name[6];
                                            char[] A_TYPE = info.toCharArray();
                                            int b_len = A_TYPE.length;
                                            for(int idx = 0; idx < b_len; idx++) {
                                                if(idx % 8 == 0) {
                                                    // 48 mixing rounds run at the start of each
                                                    // eight-char block, cycling through the four SEED
                                                    // words and adding the round number, so the four
                                                    // running ints keep changing from block to block.
                                                    for(SALT = 0; SALT <= 47; SALT++) {
                                                        a += b + ((b << 6) ^ (b >> 8)) + (SEED[(SALT) % 4] + SALT);
                                                        b += a + ((a << 6) ^ (a >> 8)) + (SEED[(SALT) % 4] + SALT);
                                                        c += d + ((d << 6) ^ (d >> 8)) + (SEED[(SALT) % 4] + SALT);
                                                        d += c + ((c << 6) ^ (c >> 8)) + (SEED[(SALT) % 4] + SALT);
                                                    }
                                                }
                                                // The block position chooses which running int masks
                                                // the char: b or d shifted right by 16, or a or c
                                                // taken as is; only the low 16 bits survive the char
                                                // store.
                                                switch(idx % 8) {
                                                    case 0:
                                                        A_TYPE[idx] ^= (b >> 16);
                                                        break;
                                                    case 1:
                                                        A_TYPE[idx] ^= a;
                                                        break;
                                                    case 2:
                                                        A_TYPE[idx] ^= (d >> 16);
                                                        break;
                                                    case 3:
                                                        A_TYPE[idx] ^= c;
                                                        break;
                                                    case 4:
                                                        A_TYPE[idx] ^= (b >> 16);
                                                        break;
                                                    case 5:
                                                        A_TYPE[idx] ^= a;
                                                        break;
                                                    case 6:
                                                        A_TYPE[idx] ^= (d >> 16);
                                                        break;
                                                    case 7:
                                                        A_TYPE[idx] ^= c;
                                                        break;
                                                }
                                            }
                                            // The decoded text is length-prefixed: index 1 gives
                                            // the class-name length. Example: with A_TYPE[1] = 4
                                            // the class name is chars 2 to 5, A_TYPE[6] holds the
                                            // member-name length, say 2, the name is chars 7 and
                                            // 8, and chars from 9 to the end form the descriptor.
                                            Class owner = Class.forName(new String(A_TYPE, 2, A_TYPE[1]));
                                            MethodHandle mh;
                                            // The first char selects the lookup: 184 means
                                            // findStatic, any other value findVirtual.
                                            switch(A_TYPE[0]) {
                                                
                                                case 184:             
                                                    mh = lookup.findStatic(
                                                        owner, 
                                                        new String(A_TYPE, A_TYPE[1] + 3, A_TYPE[A_TYPE[1] + 2]), 
                                                        MethodType.fromMethodDescriptorString(
                                                            new String(A_TYPE, (A_TYPE[1] + A_TYPE[A_TYPE[1] + 2] + 3), 
                                                              A_TYPE.length - (A_TYPE[1] + A_TYPE[A_TYPE[1] + 2] + 3)), 
                                                            bi.class.getClassLoader()
                                                        ));
                                                    break;
                                                
                                                default:             
                                                    // Uses this class's loader to resolve descriptor
                                                    // types, so each type named there must be reachable
                                                    // from it.
                                                    mh = lookup.findVirtual(
                                                        owner, 
                                                        new String(A_TYPE, A_TYPE[1] + 3, A_TYPE[A_TYPE[1] + 2]), 
                                                        MethodType.fromMethodDescriptorString(
                                                            new String(A_TYPE, (A_TYPE[1] + A_TYPE[A_TYPE[1] + 2] + 3),
                                                                A_TYPE.length - (A_TYPE[1] + A_TYPE[A_TYPE[1] + 2] + 3)), 
                                                            bi.class.getClassLoader()
                                                        ));
                                                    break;
                                            }
                                            // The constant call site holds the adapted handle for
                                            // good, so a site is resolved at most once.
                                            return new ConstantCallSite(mh.asType(type));
                                        }
                                }
                            } catch(Exception e) {
                                error = e;
                            }
                        }
                        // Any failure in the pass ends here; the exception stored in error is not
                        // attached.
                        throw new BootstrapMethodError();
                    }
    /**
     * Linked through cell 0 on first call; returns the int produced for hashCode from the given
     * object.
     */
    private static int site$0(Object caller) {
                Linkage$ linker = Linkage$.cells.get(0);
                if(linker == null) {
                    try {
                        // The requested type must equal the target type exactly, or Linkage$.site
                        // throws and the error is cached.
                        linker = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
                    } catch(LinkageError e) {
                        linker = Linkage$.keep(0, null, e);
                    }
                }
                try {
                    // invokeExact needs the precise (Object)int type, hence the cast to int right
                    // at the call.
                    return (int)((CallSite)linker.get()).getTarget().invokeExact(caller);
                } catch(Throwable t) {throw (RuntimeException)Linkage$.pass(t);}
            }
    /**
     * Finds the static bootstrap method in this class once and caches it in cell 1, or caches the
     * resulting error.
     */
    private static MethodHandle handle$0() {
                Linkage$ linker = Linkage$.cells.get(1);
                if(linker == null) {
                    try {
                        linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(bi.class, "", type$0()), null);
                    } catch(ReflectiveOperationException e) {
                        // failure converts the checked reflective exception into a LinkageError so
                        // one cell type can hold it.
                        linker = Linkage$.keep(1, null, Linkage$.failure(e));
                    } catch(LinkageError e) {
                        linker = Linkage$.keep(1, null, e);
                    }
                }
                // A cached failure is thrown here and then cached again by the calling site in its
                // own cell.
                return (MethodHandle)linker.get();
            }
    /**
     * Bootstrap type: (Lookup, String, MethodType, String) returning Object.
     */
    private static MethodType type$0() {
                return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
            }
    /**
     * Shared by site$0 and site$1: both take one Object and return an int.
     */
    private static MethodType type$1() {
                return MethodType.methodType(int.class, new Class<?>[] {Object.class});
            }
    /**
     * Same shape as site$0 but cached in cell 2, so the key hash and the value hash link and cache
     * independently.
     */
    private static int site$1(Object caller) {
                Linkage$ linker = Linkage$.cells.get(2);
                if(linker == null) {
                    try {
                        linker = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
                    } catch(LinkageError e) {
                        linker = Linkage$.keep(2, null, e);
                    }
                }
                try {
                    return (int)((CallSite)linker.get()).getTarget().invokeExact(caller);
                } catch(Throwable t) {throw (RuntimeException)Linkage$.pass(t);}
            }
    /**
     * Linked in cell 3; called by setValue with the owner, the key and the new value, and returns
     * a Character.
     */
    private static Character site$2(Object caller, Object p1, Object p2) {
                Linkage$ linker = Linkage$.cells.get(3);
                if(linker == null) {
                    try {
                        linker = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
                    } catch(LinkageError e) {
                        linker = Linkage$.keep(3, null, e);
                    }
                }
                try {
                    // All three arguments are typed Object, so the Float key and Character value
                    // pass as objects and invokeExact matches type$2.
                    return (Character)((CallSite)linker.get()).getTarget().invokeExact(caller, p1, p2);
                } catch(Throwable t) {throw (RuntimeException)Linkage$.pass(t);}
            }
    private static MethodType type$2() {
                return MethodType.methodType(Character.class, new Class<?>[] {Object.class, Object.class, Object.class});
            }

        private static final class Linkage$ {
            /**
             * Four cells here: 0 and 2 for the hash sites, 1 for the bootstrap handle, 3 for the
             * setValue site.
             */
            static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(4);
            final Object value;
            final LinkageError error;
            Linkage$(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }

            /**
             * Only the first non-null store into a cell takes effect; every caller gets back
             * whatever the cell holds after the attempt.
             */
            static Linkage$ keep(int index, Object value, LinkageError error) {
                Linkage$.cells.compareAndSet(index, null, new Linkage$(value, error));
                return Linkage$.cells.get(index);
            }

            /**
             * Rethrowing the stored error on each access keeps a failed link failing the same way
             * instead of retrying it.
             */
            Object get() {
                if(error != null) throw error;
                return value;
            }

            /**
             * Runs the bootstrap with info as its arguments and checks that the result is a
             * CallSite whose target type matches info[2]; Errors pass through unchanged and
             * anything else is wrapped in BootstrapMethodError.
             */
            static Object site(MethodHandle root, Object... info) {
                Object ret;
                try {
                    ret = root.invokeWithArguments(info);
                    if(!(ret instanceof CallSite)) throw new ClassCastException();
                    CallSite val = (CallSite)ret;
                    if(!val.getTarget().type().equals(info[2])) throw new WrongMethodTypeException();
                } catch(Error e) {
                    throw e;
                } catch(Throwable t) {
                    throw new BootstrapMethodError(t);
                }
                return ret;
            }

            /**
             * Requires a Lookup as the first of at least two parameters; the bootstrap result is
             * passed through an identity handle for info[2], which casts it to that class.
             */
            static Object constant(MethodHandle root, Object... info) {
                Object ret;
                try {
                    if(root.type().parameterCount() < 2 || root.type().parameterType(0) != MethodHandles.Lookup.class)
                            throw new BootstrapMethodError();
                    Object val = root.invokeWithArguments(info);
                    ret = MethodHandles.identity((Class<?>)info[2]).invoke(val);
                } catch(Error e) {
                    throw e;
                } catch(Throwable t) {
                    throw new BootstrapMethodError(t);
                }
                return ret;
            }

            /**
             * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
             * Error counterparts; any other reflective exception maps to
             * IncompatibleClassChangeError.
             */
            static LinkageError failure(ReflectiveOperationException ex) {
                if(ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
                LinkageError ret = new IncompatibleClassChangeError(ex.getMessage());
                if(ex instanceof IllegalAccessException) ret = new IllegalAccessError(ex.getMessage());
                if(ex instanceof NoSuchMethodException) ret = new NoSuchMethodError(ex.getMessage());
                if(ex instanceof NoSuchFieldException) ret = new NoSuchFieldError(ex.getMessage());
                // The original cause is kept when present, otherwise the reflective exception
                // itself becomes the cause.
                ret.initCause(ex.getCause() == null ? ex : ex.getCause());
                return ret;
            }

            /**
             * Erased generic throw: lets a checked Throwable escape an unchecked path; the method
             * never returns normally.
             */
            static<T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
        }
    }

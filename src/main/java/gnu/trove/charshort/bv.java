/*
 * Presents a gnu.trove.e.d_2 map as a java.util.List of Float, using each list index as a map key.
 * The get, set, add and remove methods delegate to the map's a, a, c and b methods. The map's a()
 * value is turned into null, and values are converted between float and Float through call sites
 * linked lazily on first use. Each site$ method caches its linked CallSite, or the LinkageError
 * raised while linking, in a slot of Linkage$.cells; handle$0 supplies the bootstrap handle and kY
 * builds the target. Serialization writes one marker byte followed by the map.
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
import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bv extends 
        AbstractList implements Externalizable, Cloneable, List { 

    static final long a = 1L; 
    
    /**
     * Backing map; it stays null after the no-argument constructor until readExternal assigns it,
     * so every other method needs it set first.
     */
    protected gnu.trove.e.d_2 b; 

    public bv() { 
    }

    public bv(gnu.trove.e.d_2 map) { 
        this.b = map; 
    }

    public gnu.trove.e.d_2 a() {
        return b; 
    }

    public int size() {
        return b.size(); 
    }

    /**
     * The map's a() value marks a missing entry, so a stored value equal to it also reads as null;
     * other values are boxed through site$0.
     */
    public Float a(int key) {
        float v = b.a(key); 

        if (v == b.a()) {
            return null; 
        } else {
            return site$0(v); 
        }
    }

    /**
     * Unboxes value through site$1, stores it under key and returns the previous value, or null
     * when the map returns its a() value.
     */
    public Float a(int key, Float value) {
        float v = b.a(key, site$1(value));

        if (v == b.a()) {
            return null; 
        } else {
            return site$2(v); 
        }
    }

    /**
     * Stores the unboxed value without returning the old one; add uses this path.
     */
    public void b(int key, Float value) {
        b.c(key, site$3(value));
    }

    /**
     * Removes key and returns the removed value boxed, or null when the map reports its a() value.
     */
    public Float b(int key) {
        float v = b.b(key); 

        if (v == b.a()) {
            return null; 
        } else {
            return site$4(v); 
        } 
    }

    /**
     * Reads in the same order writeExternal writes: the marker byte is read and discarded, then
     * the map replaces the current one.
     */
    public void readExternal(ObjectInput in) 
            throws IOException, ClassNotFoundException {
        in.readByte(); 
        b = (gnu.trove.e.d_2) in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(0);
        out.writeObject(b);
    }

    /**
     * The index is used directly as a map key, so removal does not shift later entries.
     */
    public Object remove(int index) {
       return b(index); 
    }

    /**
     * Any element other than a Float or null fails the cast with ClassCastException.
     */
    public void add(int index, Object element) {
        b(index, (Float) element); 
    }

    public Object set(int index, Object element) {
        return a(index, (Float) element); 
    }

    public Object get(int index) {
        return a(index); 
    }

    /**
     * Builds a ConstantCallSite from method and descriptor. The first eight chars of method are
     * packed pairwise into four ints in z. Every eighth char, the accumulators a to d are remixed
     * for 48 rounds with z, and descriptor is XORed in place with 16-bit words taken from them.
     * Because recover and seed are the same array, the parsing below reads the decoded chars.
     */
    private static Object kY(MethodHandles.Lookup lookup, String method, MethodType type, String descriptor) {
        int state = 0;
        Exception failure = null;
        // state becomes 2 before any work, so a caught exception ends the loop and the method
        // throws BootstrapMethodError instead of retrying.
        while (state == 0) {
            MethodHandle mh0;
            try {
// decodes the call site's target from the two strings
state = 2;
int a = 0; int b = 0; int c = 0; int d = 0; 

int[] z = new int[4];
char[] shift = method.toCharArray();
// method needs at least eight chars; a shorter one throws here, and linking fails with
// BootstrapMethodError.
z[0] = (shift[1] << 16) | shift[0]; z[1] = (shift[3] << 16) | shift[2]; z[2] = (shift[5] << 16) | shift[4]; z[3] = (shift[7] << 16) | shift[6];
char[] seed = descriptor.toCharArray();
char[] recover = seed;
final int L = recover.length;
for (int _i = 0; _i < L; _i++) { if (_i % 8 == 0) { for (int i = 0; i <= 47; i++) {
		a += b + (( b<<6 ^ b>>8 ) + (z[i%4] + i));
		b += a + (( a<<6 ^ a>>8 ) + (z[i%4] + i));
		c += d + (( d<<6 ^ d>>8 ) + (z[i%4] + i));
		d += c + (( c<<6 ^ c>>8 ) + (z[i%4] + i));
} } switch (_i % 8) {
case 0: recover[_i] ^= ((b>>16)&0xffff); break;
case 1: recover[_i] ^= (a&0xffff); break;
case 2: recover[_i] ^= ((d>>16)&0xffff); break;
case 3: recover[_i] ^= (c&0xffff); break;
case 4: recover[_i] ^= ((b>>16)&0xffff); break;
case 5: recover[_i] ^= (a&0xffff); break;
case 6: recover[_i] ^= ((d>>16)&0xffff); break;
case 7: recover[_i] ^= (c&0xffff); break;
} } int hc = (recover[0] & 0xffff);

 
// Decoded layout: seed[0] selects the lookup kind and seed[1] is the length of the class name
// starting at index 2. The char after the class name gives the length of the member name that
// follows, and the rest is the method descriptor. For example, with seed[1] = 5 the class name is
// chars 2 to 6, the name length is at index 7 and the name starts at 8.
Class c0 = Class.forName(new String(seed, 2, seed[1])); switch (hc) {
 // A selector of 184 resolves a static method; any other value resolves a virtual one.
 case 184: mh0 = lookup.findStatic(c0, new String(seed,3+seed[1],seed[2+seed[1]]), MethodType.fromMethodDescriptorString(new String(seed, 3+seed[1]+seed[2+seed[1]], seed.length-(3+seed[1]+seed[2+seed[1]])), bv.class.getClassLoader())); break;

 default: mh0 = lookup.findVirtual(c0, new String(seed,3+seed[1],seed[2+seed[1]]), MethodType.fromMethodDescriptorString(new String(seed, 3+seed[1]+seed[2+seed[1]], seed.length-(3+seed[1]+seed[2+seed[1]])), bv.class.getClassLoader())); break;
}
// Adapts the found handle to the call site's type; asType throws if the types cannot be converted.
mh0 = mh0.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return new ConstantCallSite(mh0);
        }
        throw new BootstrapMethodError();
    }
    /**
     * On the first call, links slot 0 through handle$0 and Linkage$.site and caches either the
     * result or the LinkageError. invokeExact needs the exact (float)Float signature of type$1,
     * hence the cast on the result.
     */
    private static Float site$0(float value) {
        Linkage$ site = Linkage$.cells.get(0);
        if (site == null) { try { site = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null); } catch (LinkageError error) { site = Linkage$.keep(0, null, error); } } try { return (Float) ((CallSite) site.get()).getTarget().invokeExact(value); } catch (Throwable thrown) { throw Linkage$.pass(thrown); }
    }
    /**
     * Caches in slot 1 the static handle with the four-argument bootstrap shape of type$0; a
     * reflective failure is stored as the matching LinkageError so later calls rethrow it.
     */
    private static MethodHandle handle$0() {
        Linkage$ r = Linkage$.cells.get(1);
        if (r == null) { try { r = Linkage$.keep(1, MethodHandles.lookup().findStatic(bv.class, "", type$0()), null); } catch (ReflectiveOperationException reflective) { r = Linkage$.keep(1, null, Linkage$.failure(reflective)); } catch (LinkageError error) { r = Linkage$.keep(1, null, error); } } return (MethodHandle) r.get();
    }
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }
    private static MethodType type$1() {
        return MethodType.methodType(Float.class, float.class);
    }
    /**
     * Same pattern as site$0 with slot 2 and type$2, unboxing an Object to float; site$2, site$3
     * and site$4 repeat it with slots 3, 4 and 5.
     */
    private static float site$1(Object value) {
        Linkage$ site = Linkage$.cells.get(2);
        if (site == null) { try { site = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null); } catch (LinkageError error) { site = Linkage$.keep(2, null, error); } } try { return (float) ((CallSite) site.get()).getTarget().invokeExact(value); } catch (Throwable thrown) { throw Linkage$.pass(thrown); }
    }
    private static MethodType type$2() {
        return MethodType.methodType(float.class, Object.class);
    }
    private static Float site$2(float value) {
        Linkage$ site = Linkage$.cells.get(3);
        if (site == null) { try { site = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null); } catch (LinkageError error) { site = Linkage$.keep(3, null, error); } } try { return (Float) ((CallSite) site.get()).getTarget().invokeExact(value); } catch (Throwable thrown) { throw Linkage$.pass(thrown); }
    }
    private static float site$3(Object value) {
        Linkage$ site = Linkage$.cells.get(4);
        if (site == null) { try { site = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null); } catch (LinkageError error) { site = Linkage$.keep(4, null, error); } } try { return (float) ((CallSite) site.get()).getTarget().invokeExact(value); } catch (Throwable thrown) { throw Linkage$.pass(thrown); }
    }
    private static Float site$4(float value) {
        Linkage$ site = Linkage$.cells.get(5);
        if (site == null) { try { site = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null); } catch (LinkageError error) { site = Linkage$.keep(5, null, error); } } try { return (Float) ((CallSite) site.get()).getTarget().invokeExact(value); } catch (Throwable thrown) { throw Linkage$.pass(thrown); }
    }
    private static final class Linkage$ {
        /**
         * Six slots: one for each site$ method plus slot 1 for the bootstrap handle. A slot stays
         * null until its first link attempt.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;
        Linkage$(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet keeps only the first result stored; a thread that loses the race gets the
         * winner's entry from cells.get.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new Linkage$(value, error)); return cells.get(index); }
        /**
         * A cached failure is rethrown on every call, so linking is not retried.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals the requested
         * type a[2]. Errors pass through; other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle h, Object... a) { try { Object r = h.invokeWithArguments(a); if (!(r instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) r).getTarget().type().equals(a[2])) throw new WrongMethodTypeException(); return r; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        /**
         * Requires a handle that takes at least two parameters with Lookup first, then passes its
         * result through an identity handle of class a[2], which casts it to that type.
         */
        static Object constant(MethodHandle h, Object... a) { try { if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) a[2]).invoke(h.invokeWithArguments(a)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        /**
         * A LinkageError cause is returned directly; otherwise the error type matching the
         * exception is chosen, defaulting to IncompatibleClassChangeError, and the original cause
         * is kept.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError l = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) l = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) l = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) l = new NoSuchFieldError(e.getMessage());
            l.initCause(e.getCause() == null ? e : e.getCause());
            return l;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}

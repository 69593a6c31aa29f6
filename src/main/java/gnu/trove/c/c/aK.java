/*
 * Wraps an int-to-float map, sends reads such as size, lookups, key and value arrays, equality,
 * hashing, text and traversal straight to it, and makes every method that would change the map
 * throw UnsupportedOperationException. The two views from c() and cG_() are built lazily, once
 * each, by passing the wrapped map's own view through a call site that is linked on first use and
 * cached in an atomic array shared by the class. g() hands out an aL bound to this view. The call
 * sites are linked by a bootstrap method that decodes a class, method name and descriptor from a
 * string argument.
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
 * An unmodifiable view of an int->float map. Every mutating operation throws
 * UnsupportedOperationException.
 */

public class aK implements gnu.trove.f.J, Serializable {

    private static final long a = -1034234728574286014L;

    /**
     * The wrapped map; final and never null, because the constructor rejects null, so each
     * delegating method can use it without a check.
     */
    private final gnu.trove.f.J b;

    public aK(gnu.trove.f.J map) {
        // Null is rejected at construction, so a bad argument fails here and not on some later
        // read.
        if (map == null)
            throw new NullPointerException();
        this.b = map;
    }

    public int size() {
        return b.size();
    }

    public boolean isEmpty() {
        return b.isEmpty();
    }

    /**
     * Overloads are picked by argument type: an int goes to the wrapped map's int overload, and a
     * float goes to its float overload.
     */
    public boolean a(int o) {
        return b.a(o);
    }

    public boolean a(float o) {
        return b.a(o);
    }

    public float b(int o) {
        return b.b(o);
    }

    /**
     * Like each writing method here, this throws before touching the wrapped map, so nothing done
     * through this view can change it.
     */
    public float a(int key, float value) {
        throw new UnsupportedOperationException();
    }

    public float k_(int key) {
        throw new UnsupportedOperationException();
    }

    public void a(gnu.trove.f.J map) {
        throw new UnsupportedOperationException();
    }

    public void a(Map<? extends Integer, ? extends Float> map) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    

    /**
     * Cached view; it is transient, so after deserialization it is null and c() rebuilds it on the
     * next call.
     */
    private transient gnu.trove.i.e c = null;
    /**
     * The first call passes the wrapped map's view through site$0 and stores the result, and later
     * calls return that same object; two threads that race here may each build one, and the last
     * write is kept.
     */
    public gnu.trove.i.e c() {
        if (c == null)
            // no need for synchronization; method is idempotent
            c = site$0(b.c());
        return c;
    }

    public int[] cF_() {
        return b.cF_();
    }

    /**
     * The destination array goes through unchanged, so how it is sized or filled is left to the
     * wrapped map.
     */
    public int[] a(int[] dest) {
        return b.a(dest);
    }
    
    
    
    private transient f_2 d = null;
    /**
     * Same lazy pattern as c(), using the second call site and the wrapped map's cG_() view.
     */
    public f_2 cG_() {
        if (d == null)
            // no need for synchronization; method is idempotent
            d = site$1(b.cG_());
        return d;
    }

    public float[] cH_() {
        return b.cH_();
    }

    public float[] a(float[] dest) {
        return b.a(dest);
    }

    

    /**
     * A view equals itself; for any other object the wrapped map's equals decides, with the
     * argument passed as is.
     */
    public boolean equals(Object o) {
        return o == this || b.equals(o);
    }

    public int hashCode() {
        return b.hashCode();
    }

    public String toString() {
        return b.toString();
    }

    public int a() {
        return b.a();
    }

    public float b() {
        return b.b();
    }

    public boolean d_(gnu.trove.g.R procedure) {
        return b.d_(procedure);
    }

    public boolean a(gnu.trove.g.I procedure) {
        return b.a(procedure);
    }

    public boolean a(gnu.trove.g.N procedure) {
        return b.a(procedure);
    }

    /**
     * Each call makes a new aL tied to this view, so iterators are independent of each other.
     */
    public gnu.trove.d.O g() {
        return new aL(this);
    }

    public float b(int key, float amount) {
        throw new UnsupportedOperationException();
    }

    public void a(gnu.trove.b.d_2 function) {
        throw new UnsupportedOperationException();
    }

    public boolean b(gnu.trove.g.N procedure) {
        throw new UnsupportedOperationException();
    }

    public boolean l_(int key) {
        throw new UnsupportedOperationException();
    }

	public boolean c(int key, float value) {
		throw new UnsupportedOperationException();
	}

	public float a(int key, float amount, float def) {
		throw new UnsupportedOperationException();
	}

    // Accessor for the wrapped map.
    static gnu.trove.f.J access$100(aK view) {
        // Package-private and static, so code in this package can read the private wrapped map
        // from a view.
        return view.b;
    }

// Decodes the target class, method name and descriptor from the encoded string and binds a constant call site to it.
private static Object Xo(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String encoded) {
    java.lang.invoke.MethodHandle handle;
    try {
        // The four state words start at zero for every call, so the stream of XOR values depends
        // only on the first eight chars of the name.
        int first = 0, second = 0, third = 0, fourth = 0;
        int[] key = new int[4];
        char[] nameChars = name.toCharArray();
        // Two name chars go into each int, the higher-indexed one in the upper 16 bits; a name
        // shorter than eight chars throws here, and the catch below turns that into
        // BootstrapMethodError.
        key[0] = (nameChars[1] << 16) | nameChars[0];
        key[1] = (nameChars[3] << 16) | nameChars[2];
        key[2] = (nameChars[5] << 16) | nameChars[4];
        key[3] = (nameChars[7] << 16) | nameChars[6];
        char[] data = encoded.toCharArray();
        int length = data.length;
        // At each position that is a multiple of eight the state is stirred by 48 rounds, so every
        // block of eight chars is XORed with fresh values.
        for (int p = 0; p < length; p++) {
                if (p % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                                second += first + ((first << 6 ^ first >> 8) + (key[round % 4] + round));
                                first += second + ((second << 6 ^ second >> 8) + (key[round % 4] + round));

                                fourth += third + ((third << 6 ^ third >> 8) + (key[round % 4] + round));
                                third += fourth + ((fourth << 6 ^ fourth >> 8) + (key[round % 4] + round));
                        }
                }
                // Positions 0 and 4 of a block use the upper half of first, 1 and 5 the low 16
                // bits of second, 2 and 6 the upper half of third, 3 and 7 the low 16 bits of
                // fourth; the compound XOR narrows each result to a char.
                switch (p % 8) {
                        case 0:
                                data[p] ^= (first >> 16);
                                break;
                        case 1:
                                data[p] ^= (second);
                                break;
                        case 2:
                                data[p] ^= (third >> 16);
                                break;
                        case 3:
                                data[p] ^= (fourth);
                                break;
                        case 4:
                                data[p] ^= (first >> 16);
                                break;
                        case 5:
                                data[p] ^= (second);
                                break;
                        case 6:
                                data[p] ^= (third >> 16);
                                break;
                        case 7:
                                data[p] ^= (fourth);
                                break;
                }
        }
        // The decoded layout is: char 0 picks the lookup kind, char 1 is the class name length n,
        // then comes the class name, char n+2 is the method name length m, then the method name,
        // and the rest is the descriptor; with n = 5 and m = 3 the class name is at 2–6, the name
        // at 8–10, and the descriptor runs from 11 to the end.
        Class owner = Class.forName(new String(data, 2, data[1]));
        java.lang.invoke.MethodHandle found;
        // One particular first char selects a static lookup; any other value selects a virtual
        // one.
        switch (data[0]) {
               case '\u00b8':
        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, (data.length) - (data[1] + data[data[1] + 2] + 3)), aK.class.getClassLoader()));
        break;
    default:
        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, (data.length) - (data[1] + data[data[1] + 2] + 3)), aK.class.getClassLoader()));
        break;
    }
        // asType adapts the found handle to the call site's type; this and every earlier failure
        // end up as a BootstrapMethodError with no cause attached.
        handle = found.asType(type);
    } catch (Exception e) {
        throw new BootstrapMethodError();
    }
    // A ConstantCallSite keeps its target, so the decoding runs once for each call site.
    return new ConstantCallSite(handle);
    }
    /**
     * Caches linkage results one slot per item, keeping either the value or the LinkageError
     * thrown while making it, so a failure is rethrown on every later use and never retried.
     */
    private final static class Linkage$ {
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);
        final Object value; final LinkageError error;
        private Linkage$(Object value,LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet only fills an empty slot and the slot is then read back, so threads that
         * link at the same time all use the first result stored.
         */
        static Linkage$ keep(int cell,Object value,LinkageError error) { cells.compareAndSet(cell,null,new Linkage$(value,error)); return cells.get(cell); }
        Object get() throws LinkageError { if (error != null) throw error; else return value; }
        /**
         * Runs the bootstrap, then requires a CallSite whose target type equals the requested type
         * in arguments[2]; Errors pass through unchanged and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap,Object... arguments) { try { Object made = bootstrap.invokeWithArguments(arguments); if (!(made instanceof CallSite)) throw new ClassCastException(); if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException(); return made; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        static Object constant(MethodHandle bootstrap,Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        /**
         * Turns a reflective exception into a linkage error: its cause if that already is one,
         * otherwise IllegalAccessError, NoSuchMethodError or NoSuchFieldError by kind, or
         * IncompatibleClassChangeError, with the cause attached.
         */
        static LinkageError failure(ReflectiveOperationException e) { if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause(); LinkageError l = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) l = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) l = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) l = new NoSuchFieldError(e.getMessage()); l.initCause(e.getCause() == null ? e : e.getCause()); return l; }
        /**
         * Throws any throwable without checking, so checked exceptions from invokeExact can leave
         * methods that declare none.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
    /**
     * Slot 0 holds the call site for c(); invokeExact needs the exact type Object to gnu.trove.i.e
     * from type$1, so the argument is typed Object and the result is cast.
     */
    private static gnu.trove.i.e site$0(Object arg) { Linkage$ cell = Linkage$.cells.get(0); if (cell == null) { try { cell = Linkage$.keep(0,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null); } catch (LinkageError e) { cell = Linkage$.keep(0,null,e); } } try { return (gnu.trove.i.e)((CallSite)cell.get()).getTarget().invokeExact(arg); } catch (Throwable t) { throw Linkage$.pass(t); } }
    /**
     * Slot 1 caches the bootstrap handle, found by findStatic on this class with the four-argument
     * type from type$0; both call sites share it.
     */
    private static MethodHandle handle$0() { Linkage$ cell = Linkage$.cells.get(1); if (cell == null) { try { cell = Linkage$.keep(1,MethodHandles.lookup().findStatic(aK.class,"",type$0()),null); } catch (ReflectiveOperationException e) { cell = Linkage$.keep(1,null,Linkage$.failure(e)); } catch (LinkageError e) { cell = Linkage$.keep(1,null,e); } } return (MethodHandle)cell.get(); }
    private static MethodType type$0() { return MethodType.methodType(Object.class,new Class<?>[] { MethodHandles.Lookup.class,String.class,MethodType.class,String.class }); }
    private static MethodType type$1() { return MethodType.methodType(gnu.trove.i.e.class,Object.class); }
    /**
     * Same as site$0 but for cG_(), using slot 2 and type$2.
     */
    private static f_2 site$1(Object arg) { Linkage$ cell = Linkage$.cells.get(2); if (cell == null) { try { cell = Linkage$.keep(2,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null); } catch (LinkageError e) { cell = Linkage$.keep(2,null,e); } } try { return (f_2)((CallSite)cell.get()).getTarget().invokeExact(arg); } catch (Throwable t) { throw Linkage$.pass(t); } }
    private static MethodType type$2() { return MethodType.methodType(f_2.class,Object.class); }
}

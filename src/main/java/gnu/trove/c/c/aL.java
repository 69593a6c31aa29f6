/*
 * Gives read-only iteration for an aK view: the int and float reads, c() and hasNext all go to one
 * iterator fetched in the constructor, while setting a value and remove throw
 * UnsupportedOperationException. The map behind the view is reached through a call site linked on
 * first use, with the same bootstrap, decoding and caching scheme as aK but a two-slot cache.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class aL implements gnu.trove.d.O {

    /**
     * The iterator every read uses; it is set only in the constructor.
     */
    gnu.trove.d.O a;
    /**
     * The view this iterator belongs to; it is the argument given to site$0.
     */
    final aK b;

    aL(aK view) {
        // The linked call site turns the view into a gnu.trove.f.J, and that map's g() supplies
        // the iterator; a linking failure here is thrown from the constructor.
        this.b = view; this.a = site$0(this.b).g();
    }

    public int a() {

        return a.a();

    }

    public float cI_() {

        return a.cI_();

    }


    /**
     * Setting a value is refused before the iterator is touched, so the map cannot change through
     * this path.
     */
    public float a(float v) {
        throw new UnsupportedOperationException();
    }

    public void c() {

        a.c();

    }

    public boolean hasNext() {

        return a.hasNext();

    }

    /**
     * Removal is refused for the same reason, and the iterator's own remove is never reached.
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }


// Decodes the target class, method name and descriptor from the encoded string and binds a constant call site to it.
private static Object Bf(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String encoded) {
    java.lang.invoke.MethodHandle handle;
    try {
        // The state starts at zero for each bootstrap call, so identical inputs always decode the
        // same way.
        int first = 0, second = 0, third = 0, fourth = 0;
        int[] key = new int[4];
        char[] nameChars = name.toCharArray();
        // Needs at least eight name chars; a shorter name throws, and the catch turns that into
        // BootstrapMethodError.
        key[0] = (nameChars[1] << 16) | nameChars[0];
        key[1] = (nameChars[3] << 16) | nameChars[2];
        key[2] = (nameChars[5] << 16) | nameChars[4];
        key[3] = (nameChars[7] << 16) | nameChars[6];
        char[] data = encoded.toCharArray();
        int length = data.length;
        // Same stream as in aK: 48 stirring rounds at the start of each eight-char block, then one
        // XOR per char.
        for (int p = 0; p < length; p++) {
                if (p % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                                second += first + ((first << 6 ^ first >> 8) + (key[round % 4] + round));
                                first += second + ((second << 6 ^ second >> 8) + (key[round % 4] + round));

                                fourth += third + ((third << 6 ^ third >> 8) + (key[round % 4] + round));
                                third += fourth + ((fourth << 6 ^ fourth >> 8) + (key[round % 4] + round));
                        }
                }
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
        // Same layout as in aK: lengths are stored inline before the class name and the method
        // name, and the descriptor takes what is left.
        Class owner = Class.forName(new String(data, 2, data[1]));
        java.lang.invoke.MethodHandle found;
        switch (data[0]) {
               case '\u00b8':
        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, (data.length) - (data[1] + data[data[1] + 2] + 3)), aL.class.getClassLoader()));
        break;
    default:
        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, (data.length) - (data[1] + data[data[1] + 2] + 3)), aL.class.getClassLoader()));
        break;
    }
        // Type adaptation can fail as well; all exceptions are reported as BootstrapMethodError
        // without their cause.
        handle = found.asType(type);
    } catch (Exception e) {
        throw new BootstrapMethodError();
    }
    return new ConstantCallSite(handle);
    }
    private final static class Linkage$ {
        /**
         * Two slots: 0 for the call site, 1 for the bootstrap handle.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(2);
        final Object value; final LinkageError error;
        private Linkage$(Object value,LinkageError error) { this.value = value; this.error = error; }
        static Linkage$ keep(int cell,Object value,LinkageError error) { cells.compareAndSet(cell,null,new Linkage$(value,error)); return cells.get(cell); }
        Object get() throws LinkageError { if (error != null) throw error; else return value; }
        static Object site(MethodHandle bootstrap,Object... arguments) { try { Object made = bootstrap.invokeWithArguments(arguments); if (!(made instanceof CallSite)) throw new ClassCastException(); if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException(); return made; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        static Object constant(MethodHandle bootstrap,Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        static LinkageError failure(ReflectiveOperationException e) { if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause(); LinkageError l = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) l = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) l = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) l = new NoSuchFieldError(e.getMessage()); l.initCause(e.getCause() == null ? e : e.getCause()); return l; }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
    /**
     * Links slot 0 once, then calls its target with the exact type Object to gnu.trove.f.J; a
     * stored LinkageError is rethrown on each call.
     */
    private static gnu.trove.f.J site$0(Object arg) { Linkage$ cell = Linkage$.cells.get(0); if (cell == null) { try { cell = Linkage$.keep(0,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null); } catch (LinkageError e) { cell = Linkage$.keep(0,null,e); } } try { return (gnu.trove.f.J)((CallSite)cell.get()).getTarget().invokeExact(arg); } catch (Throwable t) { throw Linkage$.pass(t); } }
    /**
     * The bootstrap handle is looked up statically on aL with the four-argument type from type$0,
     * and a reflective failure is stored as a LinkageError.
     */
    private static MethodHandle handle$0() { Linkage$ cell = Linkage$.cells.get(1); if (cell == null) { try { cell = Linkage$.keep(1,MethodHandles.lookup().findStatic(aL.class,"",type$0()),null); } catch (ReflectiveOperationException e) { cell = Linkage$.keep(1,null,Linkage$.failure(e)); } catch (LinkageError e) { cell = Linkage$.keep(1,null,e); } } return (MethodHandle)cell.get(); }
    private static MethodType type$0() { return MethodType.methodType(Object.class,new Class<?>[] { MethodHandles.Lookup.class,String.class,MethodType.class,String.class }); }
    private static MethodType type$1() { return MethodType.methodType(gnu.trove.f.J.class,Object.class); }
}

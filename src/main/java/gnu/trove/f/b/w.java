/*
 * Reads double values out of the v array of the s map it holds and supports remove(), with every
 * call other than that array read going through method handles linked on first use. Each site$N
 * helper links its call site once through the bootstrap method Yw, which decodes a member
 * reference and binds it to a constant call site. The linked site, the bootstrap handle or the
 * error from linking them is cached in Linkage$.cells, so later calls skip linking. remove() wraps
 * four such calls around the field b, and a() calls the inherited b() before indexing v.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class w extends gnu.trove.c.a.J implements gnu.trove.d.y {

    /**
     * The map whose v array a() reads; remove() also passes it, together with c, to site$2.
     */
    final s d;


    /**
     * Hands the ab to the superclass constructor and keeps the map reference as given.
     */
    w(s map, gnu.trove.c.a.ab iterator) {
        super(iterator);
        this.d=map;
    }


    @Override
    public double a() {
        // b() runs before the read, so anything it throws leaves the array unread; the result is
        // the double at index c of d.v, and an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        b();

        return d.v[c];
    }


    @Override
    public void remove() {
        // Throws ConcurrentModificationException unless the int that site$0 returns for a still
        // equals b; nothing after this test runs when they differ.
        if (b != site$0(a))
            throw new ConcurrentModificationException();
        // site$1 and site$2 run in that order; the finally block runs site$3(a, false) even if
        // either of them throws, and that exception then propagates past the decrement.
        try {
            site$1(a);
            site$2(d, c);
        } finally {
            site$3(a, false);
        }
        // Reached only when all three calls return normally, so b drops by one per completed
        // removal and is left unchanged after a failure.
        b--;
    }

    /**
      Bootstrap method for the call sites of this class: decodes the member reference in
      {@code _obb} with the key held in {@code _obf}, looks the member up and links a
      constant call site to it.
     */
    private static Object Yw(MethodHandles.Lookup lookup, String _obf, MethodType type, String _obb) {
        Exception _bfault = null;
        int _pass = 0;
        // _pass becomes 2 at the top of the body, so the loop body runs once: a caught exception
        // continues into a false test and falls through to the BootstrapMethodError at the end.
        while (_pass == 0) {
            MethodHandle _mh;
            try {
                _pass = 2;
                int _bya = 0, _byb = 0, _byc = 0, _byd = 0;
                // The key needs at least eight chars, paired into four 32-bit constants with the
                // odd-index char in the upper half; a shorter key throws
                // ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
                char[] _bkey = _obf.toCharArray();

                // Pass 1: Decode

                int[] constants = new int[]{_bkey[ 1 ]<<16 | _bkey[ 0 ],
                        _bkey[ 3 ]<<16 | _bkey[ 2 ],
                        _bkey[ 5 ]<<16 | _bkey[ 4 ],
                        _bkey[ 7 ]<<16 | _bkey[ 6 ]};

                char[] _btemplate = _obb.toCharArray();
                int _btlength = _btemplate.length;

                // Every eighth position (0, 8, 16, ...) stirs the four accumulators through 48
                // rounds of shifts, xors and additions that cycle through the four constants; the
                // next seven positions reuse that state, and int overflow simply wraps.
                for (int _i = 0; _i < _btlength; _i++) {
                    if ((_i % 8) == 0) {
                        for (int _z=0; _z <= 47; _z++) {
                            _byb += _bya + (_bya <<  6 ^ _bya >> 8) + (constants[_z % 4] + _z);
                            _bya += _byb + (_byb <<  6 ^ _byb >> 8) + (constants[_z % 4] + _z);
                            _byd += _byc + (_byc <<  6 ^ _byc >> 8) + (constants[_z % 4] + _z);
                            _byc += _byd + (_byd <<  6 ^ _byd >> 8) + (constants[_z % 4] + _z);
                        }
                    }
                    // Each char is xored with part of an accumulator, and the compound assignment
                    // keeps only the low 16 bits: positions 0 and 4 of a group use the upper half
                    // of _bya, 2 and 6 the upper half of _byc, 1 and 5 _byb, 3 and 7 _byd, so
                    // index 13 uses _byb from the state stirred at index 8.
                    switch (_i % 8) {
                        case 0: _btemplate[_i] ^= (_bya >> 16); break;
                        case 1: _btemplate[_i] ^= _byb; break;
                        case 2: _btemplate[_i] ^= (_byc >> 16); break;
                        case 3: _btemplate[_i] ^= _byd; break;
                        case 4: _btemplate[_i] ^= (_bya >> 16); break;
                        case 5: _btemplate[_i] ^= _byb; break;
                        case 6: _btemplate[_i] ^= (_byc >> 16); break;
                        case 7: _btemplate[_i] ^= _byd; break;
                        default: break;
                    }
                }

                // Pass 2: Parse

                Class _bowner = Class.forName(new String(_btemplate, 2, _btemplate[1]));
                MethodHandle _found;
                // In the decoded chars, char 0 chooses the lookup, char 1 is the owner name
                // length, the owner name starts at 2, the char after it holds the member name
                // length, the name follows, and the method descriptor fills the rest; with an
                // owner length of 5 and a name length of n, the name spans 8 to 7+n and the
                // descriptor starts at 8+n.
                switch (_btemplate[0]) {
                    // The value 0xB8 selects findStatic; any other value falls to findVirtual,
                    // whose handle takes the receiver as an extra first parameter.
                    case 0xB8:
                        _found = lookup.findStatic(_bowner, new String(_btemplate, 2+1+_btemplate[1], _btemplate[2+_btemplate[1]]), MethodType.fromMethodDescriptorString(new String(_btemplate, 2+_btemplate[1]+_btemplate[2+_btemplate[1]]+1, _btemplate.length-(2+_btemplate[1]+_btemplate[2+_btemplate[1]]+1)), w.class.getClassLoader()));
                        break;
                    default:
                        _found = lookup.findVirtual(_bowner, new String(_btemplate, 2+1+_btemplate[1], _btemplate[2+_btemplate[1]]), MethodType.fromMethodDescriptorString(new String(_btemplate, 2+_btemplate[1]+_btemplate[2+_btemplate[1]]+1, _btemplate.length-(2+_btemplate[1]+_btemplate[2+_btemplate[1]]+1)), w.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type; an incompatible pair
                // throws WrongMethodTypeException, which is caught like any lookup failure.
                _mh = _found.asType(type);
            } catch (Exception _exception) { _bfault = _exception; continue; }
            // A ConstantCallSite fixes its target, so a linked site keeps the same target for as
            // long as it is used.
            return new ConstantCallSite(_mh);
        }
        throw new BootstrapMethodError();
    }
    /**
     * Cell 0 caches this site or its linkage error; concurrent first callers may each link, but
     * keep stores only the first result and every caller then uses that one.
     */
    private static int    site$0(Object param)
    {
        Linkage$ callsite = Linkage$.cells.get(0);
        if (callsite == null) {
            try {
                callsite = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                callsite = Linkage$.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs exactly the type int(Object) from type$1, which the Object
            // parameter and the int cast supply; any throwable from the target, checked or not, is
            // rethrown unchanged through pass.
            return (int) ((CallSite) callsite.get()).getTarget().invokeExact(param);
        } catch (Throwable $thrown) {
            throw Linkage$.pass($thrown);
        }
    }
    /**
     * Cell 1 holds the bootstrap handle, a static method of w whose signature is type$0, the same
     * shape as Yw; a reflective failure is first turned into a LinkageError by failure and then
     * cached.
     */
    private static MethodHandle    handle$0()
    {
        Linkage$ handle = Linkage$.cells.get(1);
        if (handle == null) {
            try {
                handle = Linkage$.keep(1, MethodHandles.lookup().findStatic(w.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                handle = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                handle = Linkage$.keep(1, null, e);
            }
        }
        // get rethrows a cached error on every later call rather than retrying the lookup.
        return (MethodHandle) handle.get();
    }
    private static MethodType    type$0()
    {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }
    /**
     * Each type$N is the exact signature its site$N uses with invokeExact, and Linkage$.site
     * compares the linked target's type against it.
     */
    private static MethodType    type$1()
    {
        return MethodType.methodType(int.class, new Class<?>[] {Object.class});
    }
    private static void    site$1(Object param)
    {
        Linkage$ callsite = Linkage$.cells.get(2);
        if (callsite == null) {
            try {
                callsite = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                callsite = Linkage$.keep(2, null, e);
            }
        }
        try {
            ((CallSite) callsite.get()).getTarget().invokeExact(param);
        } catch (Throwable $thrown) {
            throw Linkage$.pass($thrown);
        }
    }
    private static MethodType    type$2()
    {
        return MethodType.methodType(void.class, new Class<?>[] {Object.class});
    }
    /**
     * Cell 3; the int parameter stays primitive so the call matches type$3 exactly.
     */
    private static void    site$2(Object param, int param1)
    {
        Linkage$ callsite = Linkage$.cells.get(3);
        if (callsite == null) {
            try {
                callsite = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError e) {
                callsite = Linkage$.keep(3, null, e);
            }
        }
        try {
            ((CallSite) callsite.get()).getTarget().invokeExact(param, param1);
        } catch (Throwable $thrown) {
            throw Linkage$.pass($thrown);
        }
    }
    private static MethodType    type$3()
    {
        return MethodType.methodType(void.class, new Class<?>[] {Object.class, int.class});
    }
    /**
     * Cell 4, with the boolean kept primitive to match type$4.
     */
    private static void    site$3(Object param, boolean param1)
    {
        Linkage$ callsite = Linkage$.cells.get(4);
        if (callsite == null) {
            try {
                callsite = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError e) {
                callsite = Linkage$.keep(4, null, e);
            }
        }
        try {
            ((CallSite) callsite.get()).getTarget().invokeExact(param, param1);
        } catch (Throwable $thrown) {
            throw Linkage$.pass($thrown);
        }
    }
    private static MethodType    type$4()
    {
        return MethodType.methodType(void.class, new Class<?>[] {Object.class, boolean.class});
    }


    /**
     * Holds one linkage outcome per cell, a value or an error; once a cell is set it is never
     * replaced.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) { this.value=value; this.error=error; }

        static Linkage$ keep(int i, Object value, LinkageError error) {
            // compareAndSet from null makes a racing second keep a no-op, and reading the cell
            // back returns whichever result was stored first.
            cells.compareAndSet(i, null, new Linkage$(value, error));
            return cells.get(i);
        }

        Object get() { if (error!=null) throw error; return value; }

        static Object      site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object r = bootstrap.invokeWithArguments(arguments);
                if (!(r instanceof CallSite)) throw new ClassCastException();

                // arguments[2] is the MethodType each site$N passes; a target of any other type is
                // refused with WrongMethodTypeException.
                if (!((CallSite)r).getTarget().type().equals( arguments[2] ))
                    throw new WrongMethodTypeException();

                return r;
            } catch (Error e2) { throw e2; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object      constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount()<2 || bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class)arguments[2]).invoke( (Object) bootstrap.invokeWithArguments(arguments));
            } catch (Error e2) { throw e2; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * A LinkageError cause is returned as is; otherwise each later check overrides the
         * default, so a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
         * cause is that exception.
         */
        static      LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();

            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)   r = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)    r = new    NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)     r = new     NoSuchFieldError(e.getMessage());
            r.initCause( (e.getCause()==null) ? e : e.getCause());

            return r;
        };
        /**
         * Erasure makes the cast to T unchecked, so any throwable leaves here unwrapped; the
         * return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}

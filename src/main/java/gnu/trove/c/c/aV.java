/*
 * Wraps an iterator-style object over short values so it can be read but not changed. The
 * constructor passes the aU it receives to a call site that site$0 links on first use, gets back a
 * gnu.trove.f.N and keeps the iterator that object's g() returns. The read methods forward to that
 * iterator, while a(short) and remove() throw. Linking results, whether a handle or a failure, are
 * kept in the shared Linkage$ cells. The first stored result is reused by every later
 * construction, and a stored failure is rethrown each time.
 */
package gnu.trove.c.c;

import gnu.trove.unmodifiable.aU;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class aV implements gnu.trove.d.T {
    final aU b;
    /**
     * The delegate iterator; a(), cZ_(), c() and hasNext() all forward to it unchanged.
     */
    gnu.trove.d.T a;
    
    /**
     * If linking failed, construction throws the cached LinkageError, so an instance never exists
     * without a delegate.
     */
    public aV(aU u) {
        b = u;
        a = site$0(b).g(); 
    }
    
    @Override
    public int a() {
        return a.a();
    }

    @Override
    public short cZ_() {
        return a.cZ_();
    }

    @Override
    public void c() {
        a.c();        
    }

    @Override 
    public boolean hasNext() { 
        return a.hasNext();
    }

    /**
     * Both mutators throw whatever the argument, so nothing reaches the delegate's remove or set
     * path through this object.
     */
    @Override
    public short a(short value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }   

    /**
     * Bootstrap method. It builds a 128-bit key from the call name m, XORs edata with a keystream
     * derived from that key, and parses the result into owner, method name and descriptor. It then
     * looks the method up through the caller's Lookup c and binds it, adapted to mt, as a
     * ConstantCallSite.
     */
    private static Object jw(MethodHandles.Lookup c, String m, MethodType mt, String edata) {
        int i = 0;
        Object o = null;
        int round = 0;
        Exception er = null;
        // round is set to 2 before any work, so the body runs once; after a caught exception,
        // continue leaves the loop and reaches the throw below.
        while (round == 0) {
            MethodHandle mh;
            try {
                round = 2;
                int w = 0, x = 0, y = 0, z = 0;
                int[] k = new int[4];
                // the key comes from the first eight chars of the call name
                char[] secret = m.toCharArray();
                for (int y1 = 0; y1 < 4; y1++) {
                    // Two chars are packed per int, with the odd-position char in the high half.
                    // Chars 0x61 and 0x62 at positions 0 and 1 give k[0] = 0x00620061. m must have
                    // at least eight chars, or this indexing throws.
                    k[y1] = (secret[y1*2+1] << 16) | secret[y1*2];
                }
                char[] data = edata.toCharArray();
                int length = data.length;
                for (int q = 0; q < length; q++) {
                    if (q % 8 == 0) {
                        // At the start of every eight-char block, 48 rounds stir w, x, y and z,
                        // using the key words in turn plus the round number. The state carries
                        // over from the previous block instead of restarting, so the chars must be
                        // processed in order from position 0.
                        for (int r = 0; r <= 47; r++) {
                            x += w + (( w << 6) ^ ( w >> 8)) + (k[r % 4] + r);
                            w += x + (( x << 6) ^ ( x >> 8)) + (k[r % 4] + r);
                            z += y + (( y << 6) ^ ( y >> 8)) + (k[r % 4] + r);
                            y += z + (( z << 6) ^ ( z >> 8)) + (k[r % 4] + r);
                        }
                    }
                    // A compound XOR on a char keeps only the low 16 bits. Positions 0 and 4 take
                    // bits 16-31 of w, 1 and 5 the low half of x, 2 and 6 bits 16-31 of y, and 3
                    // and 7 the low half of z.
                    switch (q % 8) {
                    case 0: data[q] ^=  w >> 16; break;
                    case 1: data[q] ^=  x; break;
                    case 2: data[q] ^=  y >> 16; break;
                    case 3: data[q] ^=  z; break;
                    case 4: data[q] ^=  w >> 16; break;
                    case 5: data[q] ^=  x; break;
                    case 6: data[q] ^=  y >> 16; break;
                    case 7: data[q] ^=  z; break;
                    default: break;
                    }
                }
                // decoded layout: kind, owner length, owner, name length, name, descriptor
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle direct;
                // Kind char 0xb8 selects a static lookup. Any other value selects a virtual one,
                // whose handle takes the receiver as its first argument.
                switch (data[0]) {
                case 0xb8:
                    // With owner length n = data[1] and name length L = data[n + 2], the name
                    // spans chars n + 3 through n + 2 + L and the descriptor is the rest. For n =
                    // 5 and L = 3, the name is chars 8-10 and the descriptor starts at 11.
                    direct = c.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), aV.class.getClassLoader()));
                    break;
                default:
                    direct = c.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), aV.class.getClassLoader()));
                    break;
                }
                // asType throws WrongMethodTypeException, which the catch below absorbs, when the
                // found handle cannot be converted to the site type mt.
                mh = direct.asType(mt);
            } catch (Exception f) {
                er = f;
                continue;
            }
            // A constant call site never changes its target, so each linked site performs this
            // lookup only once.
            return new ConstantCallSite(mh);
        }
        Exception cause = er;
        throw new BootstrapMethodError();
    }

    // caches a resolved call site or handle, or the error met while resolving it
    private final static class Linkage$ {
        /**
         * Slot 0 holds the call site used by site$0; slot 1 holds the bootstrap handle from
         * handle$0.
         */
        static final AtomicReferenceArray<Linkage$> cells
                = new AtomicReferenceArray(2);
        final Object value; final LinkageError error;
        Linkage$(Object v, LinkageError e) { value = v; error = e; }
        /**
         * Only the first entry stored in a slot sticks. A thread that loses the race gets the
         * winner's entry back, so all callers share one result.
         */
        static Linkage$ keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage$(value, error));
            return cells.get(i);
        }
        /**
         * A cached failure is thrown again on every call, so linking is never retried.
         */
        Object get() {
            if (error != null) throw error; else return value;
        }
        /**
         * @param bm the bootstrap method handle
         * @param args the bootstrap arguments; the third is the expected call site type
         * @return whatever the bootstrap method returned; guaranteed to be a CallSite.
         */
        static Object site(MethodHandle bm, Object... args) {
            try {
                // args[2] is the expected MethodType; the result must be a CallSite whose target
                // has exactly that type.
                Object viz = bm.invokeWithArguments(args);
                if (viz instanceof CallSite) {
                    if (((CallSite)viz).getTarget().type().equals(args[2])) {
                        return viz;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error ex) {
                // Errors, including a BootstrapMethodError from the bootstrap itself, pass through
                // unwrapped; any other throwable is wrapped below.
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * @param bm the bootstrap method handle
         * @param args the bootstrap arguments; the third is the constant's type
         * @return whatever the bootstrap method returned.
         */
        static Object constant(MethodHandle bm, Object... args) {
            try {
                // Only a bootstrap handle with a Lookup first and at least two parameters is
                // accepted. The identity handle for class args[2] then casts the returned value to
                // that class.
                if (bm.type().parameterCount() < 2
                        || bm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity(
                        (java.lang.Class<?>)args[2])
                        .invoke(bm.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * Converts a reflective lookup exception into a LinkageError. A LinkageError cause is
         * returned as is; otherwise illegal-access, no-such-method and no-such-field exceptions
         * map to their Error counterparts, and anything else maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException nsme) {
            if (nsme.getCause() instanceof LinkageError) {
                return (LinkageError)nsme.getCause();
            } else {
                LinkageError shape;
                shape = new IncompatibleClassChangeError(nsme.getMessage());
                if (nsme instanceof IllegalAccessException)
                    shape = new IllegalAccessError(nsme.getMessage());
                if (nsme instanceof NoSuchMethodException)
                    shape = new NoSuchMethodError(nsme.getMessage());
                if (nsme instanceof NoSuchFieldException)
                    shape = new NoSuchFieldError(nsme.getMessage());
                // The original cause is chained, or the exception itself when it has none, so the
                // root failure stays in the stack trace.
                shape.initCause(nsme.getCause() == null ? nsme : nsme.getCause());
                return shape;
            }
        }
        /**
         * The cast to T is erased, so the throwable leaves unchanged even when checked. The
         * RuntimeException return type only lets callers write throw pass(ex).
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex)
                throws T { throw (T)ex; }
    }
    // links the call site once, then invokes its target
    private static gnu.trove.f.N site$0(Object source) {
        Linkage$ toN = Linkage$.cells.get(0);
        // A null slot means no attempt has been made yet. A LinkageError from linking is cached as
        // well, so later calls fail the same way.
        if (toN == null) try {
            toN = Linkage$.keep(0, 
                    Linkage$.site(
                        handle$0(),
                    MethodHandles.lookup(), "", type$1(),
                    ""),
                null);
        } catch(LinkageError ex) {
            toN = Linkage$.keep(0, null, ex);
        }
        try {
            // invokeExact requires the call's static type to match the target exactly: an Object
            // argument and a gnu.trove.f.N result, which is type$1, the type site() already
            // checked.
            return (gnu.trove.f.N) ((CallSite)toN.get()).getTarget().invokeExact(
                    source);
        } catch (Throwable ex) {
            throw Linkage$.<RuntimeException>pass(ex);
        }
    }
    /**
     * Resolves, once, a static method of aV with the type$0 signature, which is jw's parameter
     * list. It caches either the handle or the LinkageError built by failure().
     */
    private static MethodHandle handle$0() {
        Linkage$ toMH = Linkage$.cells.get(1);
        if (toMH == null) try {
            toMH = Linkage$.keep(1, MethodHandles.lookup().findStatic(
                    aV.class, "",
                    type$0()), null);
        } catch (ReflectiveOperationException ex) {
            toMH = Linkage$.keep(1, null, Linkage$.failure(ex));
        } catch(LinkageError ex) {
            toMH = Linkage$.keep(1, null, ex);
        }
        return (MethodHandle)toMH.get();
    }
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class<?>[]{
            MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }
    /**
     * This is the type of the linked call: the source goes in as Object and a gnu.trove.f.N comes
     * out.
     */
    private static MethodType type$1() {
        return MethodType.methodType(gnu.trove.f.N.class, new Class<?>[]{Object.class});
    }
}

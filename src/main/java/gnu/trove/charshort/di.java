/*
 * Walks the entries of the map behind a dh, one dj per step. An underlying iterator taken from the
 * map's `b` in the constructor supplies each value and a char key. That char is turned into a
 * Character through a call site linked on first use and kept in Linkage$. hasNext and remove go
 * straight to the underlying iterator.
 */
package gnu.trove.charshort;

import gnu.trove.a.dj;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class di implements Iterator {
    /**
     * The underlying iterator, created once per di. Every step here reads and advances it.
     */
    private final gnu.trove.d.af b;
    /**
     * The entry set that created this iterator. a.a is the map object passed to the linked key
     * conversion.
     */
    public final dh a;

    di(dh entrySet) {
    this.a = entrySet;
      // t_ is called in the constructor, so each di walks its own underlying iterator.
      this.b = this.a.a.b.t_();
   }

   public Map.Entry a() {
      // b.c() runs first, so b.a() and b.u_() are both read after that call.
      this.b.c();
      Object value = this.b.a();
      // The char from b.u_() goes through the linked site$0 together with the owner map, giving
      // the Character used as the entry key.
      Character key = site$0(this.a.a, this.b.u_());
      // The entry receives this iterator as well as the key and the value.
      return new dj(this, key, value);
   }

   public boolean hasNext() {
      return this.b.hasNext();
   }

   public void remove() {
      // Removal is forwarded to b, so b's own rules decide when a remove is allowed.
      this.b.remove();
   }

   public Object next() {
      // next() is a(), so each element comes back as a new dj.
      return this.a();
   }

    // Links an invokedynamic call site from an encoded owner, name and descriptor.
    private static Object Np(MethodHandles.Lookup lookup, String name, MethodType desc, String action) {
        int unusedCount = 0;
        Object unusedResult = null;
        int step = 0;
        Exception failure = null;
        // Runs once: step becomes 2 on entry to the try, so either the return or a caught
        // exception ends it.
        while (step == 0) {
            MethodHandle target;
            try {
                step = 2;
                char[] rn = name.toCharArray();
                int va, vb, vc, vd;
                int[] basis = new int[4];
                // The four key words come from name's first eight chars, two per word, with the
                // odd-indexed char in the high half.
                basis[0] = rn[1] << 16 | rn[0];
                basis[1] = rn[3] << 16 | rn[2];
                basis[2] = rn[5] << 16 | rn[4];
                basis[3] = rn[7] << 16 | rn[6];
                va = vb = vc = vd = 0;
                char[] ac = action.toCharArray();
                // Decoding works in blocks of eight chars. At each block start the accumulators
                // get 48 mixing rounds, then each char is XORed with the part chosen by its
                // position in the block.
                for (int i = 0, n = ac.length; i < n; i++) {
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            vd += vc + ((vc << 6) ^ (vc >> 8)) + (basis[j % 4] + j);
                            vc += vd + ((vd << 6) ^ (vd >> 8)) + (basis[j % 4] + j);
                            vb += va + ((va << 6) ^ (va >> 8)) + (basis[j % 4] + j);
                            va += vb + ((vb << 6) ^ (vb >> 8)) + (basis[j % 4] + j);
                        }
                    }
                    switch (i % 8) {
                        case 3:
                            ac[i] ^= vd;
                            break;
                        case 2:
                            ac[i] ^= vc >> 16;
                            break;
                        case 7:
                            ac[i] ^= vd;
                            break;
                        case 6:
                            ac[i] ^= vc >> 16;
                            break;
                        case 5:
                            ac[i] ^= vb;
                            break;
                        case 4:
                            ac[i] ^= va >> 16;
                            break;
                        case 1:
                            ac[i] ^= vb;
                            break;
                        case 0:
                            ac[i] ^= va >> 16;
                            break;
                    }
                }
                // Char 1 holds the owner name length, and the owner name starts at char 2. The
                // method-name length follows the owner name, then the name itself. The rest is the
                // method descriptor, parsed with this class's loader.
                Class<?> owner = Class.forName(new String(ac, 2, ac[1]));
                MethodHandle res;
                switch (ac[0]) {
                    case '\u00b8':
                        res = lookup.findStatic(owner, new String(ac, ac[1] + 3, ac[ac[1] + 2]), MethodType.fromMethodDescriptorString(new String(ac, ac[1] + ac[ac[1] + 2] + 3, ac.length - (ac[1] + ac[ac[1] + 2] + 3)), di.class.getClassLoader()));
                        break;
                    default:
                        res = lookup.findVirtual(owner, new String(ac, ac[1] + 3, ac[ac[1] + 2]), MethodType.fromMethodDescriptorString(new String(ac, ac[1] + ac[ac[1] + 2] + 3, ac.length - (ac[1] + ac[ac[1] + 2] + 3)), di.class.getClassLoader()));
                        break;
                }
                // The resolved handle is adapted to the requested call-site type, so a mismatch
                // throws here and is handled like any other failure.
                target = res.asType(desc);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return new ConstantCallSite(target);
        }
        Exception lastFailure = failure;
        // Every failure path reaches this line and reports a BootstrapMethodError. The caught
        // exception is not attached.
        throw new BootstrapMethodError();
    }

    /**
     * Converts the char into the boxed key. Cell 0 caches the linked call site or the LinkageError
     * raised while linking it.
     */
    private static Character site$0(Object object, char rep) {
        Linkage$ site = Linkage$.cells.get(0);
        if (site == null) {
            try {
                site = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(),"", type$1(), ""), null);
            } catch (LinkageError e) { 
                site = Linkage$.keep(0, null, e);
            }
        }
        // The char is passed as a primitive so the call matches type$1 exactly under invokeExact.
        try { return (Character)(((CallSite)(site).get()).getTarget().invokeExact((Object)object, (char)rep));
        } catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }
    /**
     * Cell 1 caches the bootstrap handle looked up in di with type$0's four-argument signature. A
     * success and a failure are both memoized.
     */
    private static MethodHandle handle$0() {
        Linkage$ site = Linkage$.cells.get(1);
        if (site == null) {
            try {
                site = Linkage$.keep(1, MethodHandles.lookup().findStatic(di.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) { 
                site = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) { 
                site = Linkage$.keep(1, null, e);
            }
        }
        try { return (MethodHandle)site.get();
        } catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }
    private static MethodType type$0() { return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class); }
    private static MethodType type$1() { return MethodType.methodType(Character.class, Object.class, char.class); }

    private static final class Linkage$ {
        /**
         * Has two cells: index 0 for site$0's call site and index 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage$ keep(int index, Object value, LinkageError error) {
            // The first stored cell wins, and a thread that loses the race returns the winner's
            // cell.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }
        Object get() throws Error {
            if (error == null) return value; else throw error;
        }
        /**
         * Checks both that the bootstrap returned a CallSite and that its target type matches
         * args[2].
         */
        static Object site(MethodHandle target, Object... args) {
            try {
                Object site = target.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)site).getTarget().type().equals((MethodType)args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) { 
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() >= 2 &&
                        target.type().parameterType(0) == MethodHandles.Lookup.class) return MethodHandles.identity((Class<?>)args[2]).invoke(target.invokeWithArguments(args));
                throw new BootstrapMethodError();
            } catch (Error e) { 
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Maps reflective exceptions to a LinkageError subtype, keeping an underlying LinkageError
         * cause when there is one.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError res = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) res = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) res = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) res = new NoSuchFieldError(e.getMessage());
            res.initCause(e.getCause() == null ? e : e.getCause());
            return res;
        }
        /**
         * Rethrows the throwable unchanged. The unchecked cast lets checked exceptions from
         * invokeExact leave methods that declare none.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }

}

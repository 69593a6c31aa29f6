/*
 * Presents the map held in `a` as a set of Map.Entry objects. Size, removal by key and the
 * iterator work directly on `a.b`. Emptiness, the key check, the value lookup and clearing go
 * through call sites that are linked on first use and then kept in Linkage$ cells. Each iteration
 * step is served by a di built over a fresh iterator from `a.b`. Adding entries, one at a time or
 * in bulk, is rejected.
 */
package gnu.trove.charshort;

import gnu.trove.a.dg;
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

public class dh extends AbstractSet {
    /**
     * The owning dg. Its `b` field supplies the size, the removal by key and the iterator source,
     * and the object itself is the receiver passed to the linked site$0, site$1, site$3 and
     * site$4.
     */
    public final dg a;

    public dh(dg outer) {
    this.a = outer;
   }

   /**
    * Size comes straight from `a.b`, so it always matches the backing structure and nothing is
    * copied.
    */
   public int size() {
      return this.a.b.size();
   }

   public boolean isEmpty() {
      // isEmpty goes through the linked site$0 rather than comparing size() with zero, so its
      // answer comes from that call site's target.
      return site$0(this.a);
   }

   public boolean contains(Object object) {
      // Anything that is not a Map.Entry, including null, yields false without touching the owner.
      if(object instanceof Map.Entry) {
         Object key = ((Map.Entry)object).getKey();
         Object value = ((Map.Entry)object).getValue();
         // Both parts must agree: site$1 must report true for the key, and the Character from
         // site$3 must equal the entry's value under Objects.equals, which treats two nulls as
         // equal. The && skips the lookup when the key check fails.
         return site$1(this.a, key) && java.util.Objects.equals(site$3(this.a, key), value);
      } else {
         return false;
      }
   }

   public Iterator iterator() {
      // Each call builds a new di, which takes its own underlying iterator from `a.b`.
      return new di(this);
   }

   public boolean a(Map.Entry entry) {
      throw new UnsupportedOperationException();
   }

   public boolean remove(Object object) {
      boolean removed = false;
      // The contains test gates removal, so an entry whose key is present but whose value differs
      // is left alone. It also means the cast below can only see a Map.Entry.
      if(this.contains(object)) {
         Object key = ((Map.Entry)object).getKey();
         // Only the key is handed to a.b.e_. That call's return value is not read, so the result
         // reflects the earlier contains check.
         this.a.b.e_(key);
         removed = true;
      }

      return removed;
   }

   public boolean addAll(Collection collection) {
      // Bulk add is rejected outright, even for an empty collection.
      throw new UnsupportedOperationException();
   }

   public void clear() {
      // Clearing is delegated to the linked site$4, with the owner as its only argument.
      site$4(this.a);
   }

   public boolean add(Object object) {
      // The cast runs before a(...) is reached, so a non-entry argument raises ClassCastException
      // while an entry raises UnsupportedOperationException.
      return this.a((Map.Entry)object);
   }

    // Links an invokedynamic call site from an encoded owner, name and descriptor.
    private static Object WE(MethodHandles.Lookup lookup, String name, MethodType desc, String action) {
        int unusedCount = 0;
        Object unusedResult = null;
        int step = 0;
        Exception failure = null;
        // The body runs once. Step becomes 2 at the start of the try, so both the return and the
        // continue after a caught exception leave the loop.
        while (step == 0) {
            MethodHandle target;
            try {
                step = 2;
                char[] rn = name.toCharArray();
                int va, vb, vc, vd;
                int[] basis = new int[4];
                // Each basis word packs two chars of name, with the higher-indexed char in the
                // upper 16 bits. Name needs at least eight chars, or the indexing throws and
                // linking fails.
                basis[0] = rn[1] << 16 | rn[0];
                basis[1] = rn[3] << 16 | rn[2];
                basis[2] = rn[5] << 16 | rn[4];
                basis[3] = rn[7] << 16 | rn[6];
                va = vb = vc = vd = 0;
                char[] ac = action.toCharArray();
                // At every eighth char the four accumulators are stirred through 48 rounds keyed
                // by basis. Each char of the block is then XORed with one of them, and the
                // compound assignment on a char keeps only the low 16 bits.
                for (int i = 0, n = ac.length; i < n; i++) {
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            vd += vc + ((vc << 6) ^ (vc >> 8)) + (basis[j % 4] + j);
                            vc += vd + ((vd << 6) ^ (vd >> 8)) + (basis[j % 4] + j);
                            vb += va + ((va << 6) ^ (va >> 8)) + (basis[j % 4] + j);
                            va += vb + ((vb << 6) ^ (vb >> 8)) + (basis[j % 4] + j);
                        }
                    }
                    // Positions 0 and 4 use the upper half of va, 1 and 5 use vb, 2 and 6 use the
                    // upper half of vc, and 3 and 7 use vd.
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
                // The decoded text reads: kind char, owner length, owner name, method-name length,
                // method name, then descriptor. For example, with ac[1] = 5 the owner is chars 2
                // to 6 and the name length sits at 7. The name starts at 8, and with a name length
                // of 3 the descriptor starts at 11 and runs to the end.
                Class<?> owner = Class.forName(new String(ac, 2, ac[1]));
                MethodHandle res;
                switch (ac[0]) {
                    case '\u00b8':
                        res = lookup.findStatic(owner, new String(ac, ac[1] + 3, ac[ac[1] + 2]), MethodType.fromMethodDescriptorString(new String(ac, ac[1] + ac[ac[1] + 2] + 3, ac.length - (ac[1] + ac[ac[1] + 2] + 3)), dh.class.getClassLoader()));
                        break;
                    default:
                        res = lookup.findVirtual(owner, new String(ac, ac[1] + 3, ac[ac[1] + 2]), MethodType.fromMethodDescriptorString(new String(ac, ac[1] + ac[ac[1] + 2] + 3, ac.length - (ac[1] + ac[ac[1] + 2] + 3)), dh.class.getClassLoader()));
                        break;
                }
                // asType adapts the resolved handle to the call site's type and throws when the
                // types cannot be converted.
                target = res.asType(desc);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            // ConstantCallSite fixes the target, so each call site is linked once.
            return new ConstantCallSite(target);
        }
        Exception lastFailure = failure;
        // Any failure in decoding, class loading, lookup or adaptation ends here as a
        // BootstrapMethodError with no cause attached.
        throw new BootstrapMethodError();
    }

    /**
     * Cell 0 holds the call site, and the first caller links it. A LinkageError is cached as well,
     * so later calls rethrow that same error instead of relinking.
     */
    private static boolean site$0(Object object) {
        Linkage$ site = Linkage$.cells.get(0);
        if (site == null) {
            try {
                site = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(),"", type$1(), ""), null);
            } catch (LinkageError e) { 
                site = Linkage$.keep(0, null, e);
            }
        }
        // invokeExact requires the argument and result types to match type$1 exactly, hence the
        // Object and boolean casts. Any throwable from the target escapes unchanged through pass.
        try { return (boolean)(((CallSite)(site).get()).getTarget().invokeExact((Object)object));
        } catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }
    /**
     * Resolves the bootstrap handle with type$0's signature in dh and caches it, or its failure,
     * in cell 1. Every site$ method shares it.
     */
    private static MethodHandle handle$0() {
        Linkage$ site = Linkage$.cells.get(1);
        if (site == null) {
            try {
                site = Linkage$.keep(1, MethodHandles.lookup().findStatic(dh.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) { 
                // Reflective exceptions are converted to a LinkageError before being cached, so
                // get() can rethrow them as Errors.
                site = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) { 
                site = Linkage$.keep(1, null, e);
            }
        }
        try { return (MethodHandle)site.get();
        } catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }
    private static MethodType type$0() { return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class); }
    private static MethodType type$1() { return MethodType.methodType(boolean.class, Object.class); }

    /**
     * Holds one memo cell per lazily resolved value. Index 1 is handle$0 and indexes 0 and 2 to 5
     * are the site$ methods, which accounts for the six slots.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage$ keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps whichever result was stored first, so threads racing to link the
            // same index all end up with one shared cell.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }
        Object get() throws Error {
            // A cached failure is rethrown on every access.
            if (error == null) return value; else throw error;
        }
        /**
         * Runs the bootstrap with (lookup, name, type, extra) and accepts only a CallSite whose
         * target type equals the requested type in args[2]. Errors pass through and other
         * throwables are wrapped in BootstrapMethodError.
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
         * Returns an existing LinkageError cause as is. Otherwise the later checks override the
         * default IncompatibleClassChangeError, so a NoSuchMethodException becomes
         * NoSuchMethodError, and the cause is set to the original cause or to the exception
         * itself.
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
         * T is inferred as RuntimeException and erased at run time, so this rethrows any
         * Throwable, checked or not, without wrapping. The declared return type only lets callers
         * write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }

    /**
     * Uses the same lazy pattern as site$0, in cell 2, with a boolean signature over two Objects:
     * the owner and the key.
     */
    private static boolean site$1(Object object, Object key) {
        Linkage$ site = Linkage$.cells.get(2);
        if (site == null) {
            try {
                site = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(),"", type$2(), ""), null);
            } catch (LinkageError e) { 
                site = Linkage$.keep(2, null, e);
            }
        }
        try { return (boolean)(((CallSite)(site).get()).getTarget().invokeExact((Object)object, (Object)key));
        } catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }
    private static MethodType type$2() { return MethodType.methodType(boolean.class, Object.class, Object.class); }
    private static boolean site$2(Object object, Object value) {
        Linkage$ site = Linkage$.cells.get(3);
        if (site == null) {
            try {
                site = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(),"", type$2(), ""), null);
            } catch (LinkageError e) { 
                site = Linkage$.keep(3, null, e);
            }
        }
        try { return (boolean)(((CallSite)(site).get()).getTarget().invokeExact((Object)object, (Object)value));
        } catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }
    /**
     * Uses cell 4. The target's result comes back as a Character, which contains compares with the
     * entry's value.
     */
    private static Character site$3(Object object, Object key) {
        Linkage$ site = Linkage$.cells.get(4);
        if (site == null) {
            try {
                site = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(),"", type$3(), ""), null);
            } catch (LinkageError e) { 
                site = Linkage$.keep(4, null, e);
            }
        }
        try { return (Character)(((CallSite)(site).get()).getTarget().invokeExact((Object)object, (Object)key));
        } catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }
    private static MethodType type$3() { return MethodType.methodType(Character.class, Object.class, Object.class); }
    /**
     * Uses cell 5. The target is void, so nothing is returned.
     */
    private static void site$4(Object object) {
        Linkage$ site = Linkage$.cells.get(5);
        if (site == null) {
            try {
                site = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(),"", type$4(), ""), null);
            } catch (LinkageError e) { 
                site = Linkage$.keep(5, null, e);
            }
        }
        try { ((CallSite)(site).get()).getTarget().invokeExact((Object)object);
        } catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }
    private static MethodType type$4() { return MethodType.methodType(void.class, Object.class); }

}

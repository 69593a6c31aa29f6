/*
 * Iterates downward over the slots of the map held in d, yielding the double value stored beside
 * each slot whose key entry is not one of the two sentinel objects aa.p_2 and aa.e. The slot index
 * c and the expected count b are seeded from linked calls on the backing object a. Every step and
 * every removal compares b with a fresh value from another linked call, and throws
 * ConcurrentModificationException if they differ. The linked calls are resolved on first use
 * through the bootstrap Lv, which builds a method handle from its encoded string arguments, and
 * each result or failure is cached once in the Linkage$ cell array.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import gnu.trove.c.a.H;
import gnu.trove.c.a.aa;
import gnu.trove.d.y;

class ir implements y {
    /**
     * Map being iterated; its field b supplies the key array d and the value array b read below.
     */
    final ip d;
    /**
     * Same object as d.b, kept under its H type as the argument passed to the linked calls.
     */
    protected H a;
    /**
     * Expected count compared with the linked calls in c() and remove(); remove() lowers it by one
     * after each deletion.
     */
    protected int b;
    /**
     * Slot of the current entry; c() only searches below it, so slots are visited from high index
     * to low.
     */
    protected int c;

    ir(ip map2) {
        this.d = map2;
        this.a = map2.b;
        // Both values come from call sites linked on first use, so a linking failure surfaces here
        // as a LinkageError.
        this.b = site$0(a);
        c = site$1(a);
    }

    @Override
    public boolean hasNext() {
        // Looks ahead without moving c, so repeated calls give the same answer until a() advances.
        return c() >= 0;
    }

    @Override
    public double a() {
        // Advances c first, so the value read is at the newly found slot; past the last entry b()
        // throws NoSuchElementException before the array is indexed.
        b();
        return d.b.b[c];
    }

    @Override
    public void remove() {
        // Checked before anything changes, so after an outside modification the map is left
        // untouched here.
        if (b != site$2(a)) {
            throw new ConcurrentModificationException();
        }

        // site$3 and site$5 bracket the deletion of slot c through site$4; the finally block makes
        // site$5 run with false even when the deletion throws.
        try {
            site$3(a);
            site$4(d.b, c);
        } finally {
            site$5(a, false);
        }

        // Lowers the expected count by one so later comparisons in c() and remove() use the
        // reduced number; skipped if the deletion threw.
        b--;
    }

    protected final void b() {
        // Stores the result even when negative, so once exhausted c stays below zero and hasNext()
        // keeps returning false.
        c = c();

        if (c < 0) {
            throw new NoSuchElementException();
        }
    }

    protected final int c() {
        // Same mismatch check as remove(), so hasNext() also throws after an outside change.
        if (b != site$6(a)) {
            throw new ConcurrentModificationException();
        }
        final Object[] set = d.b.d;
        int i = c;
        // Starts one below c and skips sentinel entries; for example with c = 5, set[4] == aa.e
        // and set[3] holding a key, it returns 3, and if every lower entry is a sentinel it
        // returns -1 once i passes zero.
        while (i-- > 0 && (set[i] == aa.p_2 || set[i] == aa.e))
            ;
        return i;
    }
    /**
     * Bootstrap that turns the encoded string d into a call site: the first eight chars of s are
     * packed into four ints that seed a keystream, d is XORed with it, and the decoded chars name
     * the owner class, the method and its descriptor; the handle is adapted to mt and wrapped in a
     * ConstantCallSite.
     */
    private static Object Lv(MethodHandles.Lookup l, String s, MethodType mt, String d) {
        int n = 0;
        Object o = null;
        int k = 0;
        Exception e = null;
        while (n == 0) {
            MethodHandle handle;
            try {
                // Set before any work, so the continue in the catch ends the loop and any failure
                // reaches the BootstrapMethodError below instead of retrying.
                n = 2;
                int[] i = new int[4];

                char[] c = s.toCharArray();
                // Each int packs two chars with the odd-indexed one in the high 16 bits; s needs
                // at least eight chars or this throws.
                i[0] = c[1] << 16 | c[0];
                i[1] = c[3] << 16 | c[2];
                i[2] = c[5] << 16 | c[4];
                i[3] = c[7] << 16 | c[6];

                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                char[] data = d.toCharArray();
                int length = data.length;

                for (int pos = 0; pos < length; pos++) {
                    // The four state ints are stirred for 48 rounds at every eighth position,
                    // giving each block of eight chars fresh keystream words; the state carries
                    // over between blocks.
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; ) {
                            s1 += (s0 + ((s0 << 6) ^ (s0 >> 8)) + (i[round % 4] + round));
                            s0 += (s1 + ((s1 << 6) ^ (s1 >> 8)) + (i[round % 4] + round));
                            s3 += (s2 + ((s2 << 6) ^ (s2 >> 8)) + (i[round % 4] + round));
                            s2 += (s3 + ((s3 << 6) ^ (s3 >> 8)) + (i[round % 4] + round));
                            round++;
                        }
                    }
                    // Positions 0 and 4 use the high half of s0, 2 and 6 the high half of s2, and
                    // odd positions the low 16 bits of s1 or s3 after the char cast.
                    switch (pos % 8) {
                        case 0:
                            data[pos] = (char) ((s0 >> 16) ^ data[pos]);
                            break;
                        case 1:
                            data[pos] = (char) (s1 ^ data[pos]);
                            break;
                        case 2:
                            data[pos] = (char) ((s2 >> 16) ^ data[pos]);
                            break;
                        case 3:
                            data[pos] = (char) (s3 ^ data[pos]);
                            break;
                        case 4:
                            data[pos] = (char) ((s0 >> 16) ^ data[pos]);
                            break;
                        case 5:
                            data[pos] = (char) (s1 ^ data[pos]);
                            break;
                        case 6:
                            data[pos] = (char) ((s2 >> 16) ^ data[pos]);
                            break;
                        case 7:
                            data[pos] = (char) (s3 ^ data[pos]);
                            break;
                    }
                }
                // Decoded layout: data[0] picks the lookup kind, data[1] is the class-name length
                // with the name starting at index 2, the next char is the method-name length
                // followed by the name, and everything after it is the method descriptor.
                Class cl = Class.forName(new String(data, 2, data[1]));
                MethodHandle bM;
                // A first char of 184 resolves a static method; any other value resolves a virtual
                // one, whose handle takes the receiver as its first argument.
                switch (data[0]) {
                    case 184:
                        bM = l.findStatic(cl, new String(data, data[1] + 2 + 1, data[data[1] + 1 + 1]),
                                MethodType.fromMethodDescriptorString(
                                        new String(data, data[1]
                                                + data[data[1] + 1 + 1] + 2 + 1,
                                                data.length - (data[1]
                                                + data[data[1] + 1 + 1] + 2 + 1)),
                                        ir.class.getClassLoader()));
                        break;
                    default:
                        bM = l.findVirtual(cl, new String(data, data[1] + 2 + 1, data[data[1] + 1 + 1]),
                                MethodType.fromMethodDescriptorString(
                                        new String(data, data[1]
                                                + data[data[1] + 1 + 1] + 2 + 1,
                                                data.length - (data[1]
                                                + data[data[1] + 1 + 1] + 2 + 1)),
                                        ir.class.getClassLoader()));
                }
                // asType throws if the found method cannot be adapted to mt, which also ends in
                // BootstrapMethodError.
                handle = bM.asType(mt);
            } catch (Exception ex) {
                e = ex;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception last = e;
        throw new BootstrapMethodError();
    }
    /**
     * Each site$ method follows one pattern: read its cell, and if empty link a site through
     * handle$0 and Linkage$.site, then cache the site or the LinkageError with keep; this one uses
     * cell 0 and an int-returning target taking a.
     */
    private static int site$0(Object map) {
      gnu.trove.f.b.ir.Linkage$ linked = gnu.trove.f.b.ir.Linkage$.cells.get(0);
      if (linked == null) {
        try {
          Object made = gnu.trove.f.b.ir.Linkage$.site(gnu.trove.f.b.ir.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ir.type$1(), "");
          linked = gnu.trove.f.b.ir.Linkage$.keep(0, made, null);
        } catch (LinkageError error) {
          linked = gnu.trove.f.b.ir.Linkage$.keep(0, null, error);
        }
      }
      try {
        // invokeExact needs static types matching type$1 exactly, hence the Object parameter and
        // the int cast; pass rethrows any Throwable from the target unchanged.
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(map);
      } catch (Throwable thrown) {
        throw gnu.trove.f.b.ir.Linkage$.<RuntimeException>pass(thrown);
      }
    }
    /**
     * Finds a static bootstrap in this class with type$0's signature and caches it in cell 1 for
     * all sites; a ReflectiveOperationException is mapped by failure to a LinkageError that is
     * cached and rethrown on every later call.
     */
    private static MethodHandle handle$0() {
      gnu.trove.f.b.ir.Linkage$ linked = gnu.trove.f.b.ir.Linkage$.cells.get(1);
      if (linked == null) {
        try {
          MethodHandle found = MethodHandles.lookup().findStatic(ir.class, "", gnu.trove.f.b.ir.type$0());
          linked = gnu.trove.f.b.ir.Linkage$.keep(1, found, null);
        } catch (ReflectiveOperationException error) {
          linked = gnu.trove.f.b.ir.Linkage$.keep(1, null, gnu.trove.f.b.ir.Linkage$.failure(error));
        } catch (LinkageError error) {
          linked = gnu.trove.f.b.ir.Linkage$.keep(1, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }
    private static MethodType type$0() {
      MethodType type = MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
      return type;
    }
    /**
     * Type shared by the int-returning sites site$0, site$1, site$2 and site$6.
     */
    private static MethodType type$1() {
      MethodType type = MethodType.methodType(int.class, new Class<?>[] { Object.class });
      return type;
    }
    /**
     * Cell 2; gives the starting slot for c.
     */
    private static int site$1(Object map) {
      gnu.trove.f.b.ir.Linkage$ linked = gnu.trove.f.b.ir.Linkage$.cells.get(2);
      if (linked == null) {
        try {
          Object made = gnu.trove.f.b.ir.Linkage$.site(gnu.trove.f.b.ir.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ir.type$1(), "");
          linked = gnu.trove.f.b.ir.Linkage$.keep(2, made, null);
        } catch (LinkageError error) {
          linked = gnu.trove.f.b.ir.Linkage$.keep(2, null, error);
        }
      }
      try {
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(map);
      } catch (Throwable thrown) {
        throw gnu.trove.f.b.ir.Linkage$.<RuntimeException>pass(thrown);
      }
    }
    /**
     * Cell 3; the count check used by remove().
     */
    private static int site$2(Object map) {
      gnu.trove.f.b.ir.Linkage$ linked = gnu.trove.f.b.ir.Linkage$.cells.get(3);
      if (linked == null) {
        try {
          Object made = gnu.trove.f.b.ir.Linkage$.site(gnu.trove.f.b.ir.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ir.type$1(), "");
          linked = gnu.trove.f.b.ir.Linkage$.keep(3, made, null);
        } catch (LinkageError error) {
          linked = gnu.trove.f.b.ir.Linkage$.keep(3, null, error);
        }
      }
      try {
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(map);
      } catch (Throwable thrown) {
        throw gnu.trove.f.b.ir.Linkage$.<RuntimeException>pass(thrown);
      }
    }
    /**
     * Cell 4; void target taking only a.
     */
    private static void site$3(Object map) {
      gnu.trove.f.b.ir.Linkage$ linked = gnu.trove.f.b.ir.Linkage$.cells.get(4);
      if (linked == null) {
        try {
          Object made = gnu.trove.f.b.ir.Linkage$.site(gnu.trove.f.b.ir.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ir.type$2(), "");
          linked = gnu.trove.f.b.ir.Linkage$.keep(4, made, null);
        } catch (LinkageError error) {
          linked = gnu.trove.f.b.ir.Linkage$.keep(4, null, error);
        }
      }
      try {
        ((CallSite) linked.get()).getTarget().invokeExact(map);
      } catch (Throwable thrown) {
        throw gnu.trove.f.b.ir.Linkage$.<RuntimeException>pass(thrown);
      }
    }
    private static MethodType type$2() {
      MethodType type = MethodType.methodType(void.class, new Class<?>[] { Object.class });
      return type;
    }
    /**
     * Cell 5; the target receives the map's backing object and the slot to delete.
     */
    private static void site$4(Object map, int index) {
      gnu.trove.f.b.ir.Linkage$ linked = gnu.trove.f.b.ir.Linkage$.cells.get(5);
      if (linked == null) {
        try {
          Object made = gnu.trove.f.b.ir.Linkage$.site(gnu.trove.f.b.ir.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ir.type$3(), "");
          linked = gnu.trove.f.b.ir.Linkage$.keep(5, made, null);
        } catch (LinkageError error) {
          linked = gnu.trove.f.b.ir.Linkage$.keep(5, null, error);
        }
      }
      try {
        ((CallSite) linked.get()).getTarget().invokeExact(map, index);
      } catch (Throwable thrown) {
        throw gnu.trove.f.b.ir.Linkage$.<RuntimeException>pass(thrown);
      }
    }
    private static MethodType type$3() {
      MethodType type = MethodType.methodType(void.class, new Class<?>[] { Object.class, int.class });
      return type;
    }
    /**
     * Cell 6; the boolean goes straight to the target.
     */
    private static void site$5(Object map, boolean b) {
      gnu.trove.f.b.ir.Linkage$ linked = gnu.trove.f.b.ir.Linkage$.cells.get(6);
      if (linked == null) {
        try {
          Object made = gnu.trove.f.b.ir.Linkage$.site(gnu.trove.f.b.ir.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ir.type$4(), "");
          linked = gnu.trove.f.b.ir.Linkage$.keep(6, made, null);
        } catch (LinkageError error) {
          linked = gnu.trove.f.b.ir.Linkage$.keep(6, null, error);
        }
      }
      try {
        ((CallSite) linked.get()).getTarget().invokeExact(map, b);
      } catch (Throwable thrown) {
        throw gnu.trove.f.b.ir.Linkage$.<RuntimeException>pass(thrown);
      }
    }
    private static MethodType type$4() {
      MethodType type = MethodType.methodType(void.class, new Class<?>[] { Object.class, boolean.class });
      return type;
    }
    /**
     * Cell 7; the count check used by c().
     */
    private static int site$6(Object map) {
      gnu.trove.f.b.ir.Linkage$ linked = gnu.trove.f.b.ir.Linkage$.cells.get(7);
      if (linked == null) {
        try {
          Object made = gnu.trove.f.b.ir.Linkage$.site(gnu.trove.f.b.ir.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ir.type$1(), "");
          linked = gnu.trove.f.b.ir.Linkage$.keep(7, made, null);
        } catch (LinkageError error) {
          linked = gnu.trove.f.b.ir.Linkage$.keep(7, null, error);
        }
      }
      try {
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(map);
      } catch (Throwable thrown) {
        throw gnu.trove.f.b.ir.Linkage$.<RuntimeException>pass(thrown);
      }
    }
    /**
     * One immutable record per cell, holding either a linked value or the LinkageError raised
     * while linking it.
     */
    private static final class Linkage$ {
      /**
       * Eight cells, one each for the seven site$ methods and handle$0, indexed 0 to 7.
       */
      final static AtomicReferenceArray<gnu.trove.f.b.ir.Linkage$> cells = new AtomicReferenceArray(8);
      final Object value;
      final LinkageError error;
      Linkage$(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
      static gnu.trove.f.b.ir.Linkage$ keep(int index, Object value, LinkageError error) {
        // compareAndSet keeps whichever record was stored first, so threads racing to link one
        // site all use a single result and a loser's record is dropped.
        cells.compareAndSet(index, null, new gnu.trove.f.b.ir.Linkage$(value, error));
        return cells.get(index);
      }
      Object get() {
        // A cached failure is rethrown on every use, so a site that failed to link never retries.
        if (error != null) {
          throw error;
        } else {
        return value;
        }
      }
      static Object site(MethodHandle handle, Object ...arguments) {
        try {
          Object result = handle.invokeWithArguments(arguments);
          if (!(result instanceof CallSite)) {
            throw new ClassCastException();
          }
          // arguments[2] is the requested MethodType, so a bootstrap returning a site of any other
          // type is rejected.
          if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
          }
          return result;
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }
      static Object constant(MethodHandle handle, Object ...arguments) {
        try {
          if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class) arguments[2]).invoke(handle.invokeWithArguments(arguments));
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }
      /**
       * Turns a reflective lookup exception into a LinkageError: a LinkageError cause is returned
       * as is, otherwise the exception kind picks IllegalAccessError, NoSuchMethodError,
       * NoSuchFieldError or IncompatibleClassChangeError, with the cause or the exception itself
       * attached.
       */
      static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
          return (LinkageError) e.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          error = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(e.getMessage());
        }
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
      @SuppressWarnings("unchecked")
      static<T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
      }
    }
}

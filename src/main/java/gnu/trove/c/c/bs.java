/*
 * Presents a read-only view of a Y map from K keys to char values. Queries, bulk copies, equals,
 * hashCode and toString forward to the wrapped map, and every mutating method throws
 * UnsupportedOperationException. The Set from a() and the b_2 from c() are passed through
 * dynamically linked calls on first use and cached in transient fields. t_() builds a bt on this
 * view, and access$100 lets package classes reach the wrapped map. Linkage uses three static
 * cells: 0 holds the site for the Set, 1 the bootstrap handle, and 2 the site for the b_2. Each
 * cell is filled once, and a stored failure is rethrown on every later use.
 */
package gnu.trove.c.c;

import gnu.trove.b_2;
import gnu.trove.d.af;
import gnu.trove.f.Y;
import gnu.trove.g.ad;
import gnu.trove.g.aj;
import gnu.trove.g.q;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bs<K> implements Y<K>, Serializable {
    private static final long a = -1034234728574286014L;

    /**
     * Wrapped map; all reads go to it, so changes made directly on it show through this view.
     */
    private final Y<K> b;

    public bs(Y<K> delegate) {
        // A null delegate is rejected at once, so later calls never need a null check.
        if (delegate == null) {
          throw new NullPointerException();
        }
        b = delegate;
    }

    @Override
    public int size() {
        return b.size();
    }

    @Override
    public boolean isEmpty() {
        return b.isEmpty();
    }

    @Override
    public boolean a(Object key) {
        return b.a(key);
    }

    @Override
    public boolean a(char value) {
        return b.a(value);
    }

    @Override
    public char b(Object key) {
        return b.b(key);
    }

    @Override
    public char a(K key, char value) {
        // Every writer, such as this put-style method, the removals, the bulk puts, clear and
        // those below, always throws and leaves the wrapped map unchanged.
        throw new UnsupportedOperationException();
    }

    @Override
    public char e_(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(Y<? extends K> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(Map<? extends K, ? extends Character> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Transient, so after deserialization it is null and is rebuilt on the next a(); there is no
     * locking, so concurrent first calls may each build a wrapper, and the last write is kept.
     */
    private transient Set<K> c = null;

    @Override
    public Set<K> a() {
        if (c == null) {
          // Passes the wrapped map's Set through the call linked in cell 0; the result is cached,
          // so later calls return the same object.
          c = site$0(b.a());
        }
        return c;
    }

    @Override
    public Object[] b() {
        // Array copies come straight from the wrapped map; whatever it returns goes to the caller
        // without a further copy here.
        return b.b();
    }

    @Override
    public K[] a(K[] array) {
        return b.a(array);
    }

    /**
     * Transient cache for c(), rebuilt the same way as c after deserialization.
     */
    private transient b_2 d = null;

    @Override
    public b_2 c() {
        if (d == null) {
          // Passes the wrapped map's b_2 through the call linked in cell 2 and caches it.
          d = site$1(b.c());
        }
        return d;
    }

    @Override
    public char[] s_() {
        return b.s_();
    }

    @Override
    public char[] a(char[] dest) {
        return b.a(dest);
    }

    @Override
    public boolean equals(Object o) {
        // Identity is checked first; otherwise equality is whatever the wrapped map decides, so a
        // view and its map compare equal when that map's equals says so.
        return o == this || b.equals(o);
    }

    @Override
    public int hashCode() {
        // Same hash as the wrapped map, which keeps hashing consistent with equals above.
        return b.hashCode();
    }

    @Override
    public String toString() {
        return b.toString();
    }

    @Override
    public char r_() {
        return b.r_();
    }

    @Override
    public boolean b_(aj<? super K> p) {
        // Predicate-style calls are forwarded; anything they pass to p comes from the wrapped map
        // directly.
        return b.b_(p);
    }

    @Override
    public boolean a(q p) {
        return b.a(p);
    }

    @Override
    public boolean a(ad<? super K> p) {
        return b.a(p);
    }

    @Override
    public af<K> t_() {
        // The bt gets this view, not the wrapped map.
        return new bt(this);
    }

    @Override
    public char b(K key, char value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.b.b_2 transformer) {
        // The transform call is always rejected too.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(ad<? super K> p) {
        // Even this method, which takes the same kind of argument as the forwarded a(ad) above, is
        // rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean d(K key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(K key, char value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public char a(K key, char amount, char defaultValue) {
        throw new UnsupportedOperationException();
    }

    // Exposes the wrapped map to other classes of the package.
    static Y access$100(bs map) {
        return map.b;
    }

    // Decodes the call-site payload with the seed and resolves the target method handle.
    private static Object xU(MethodHandles.Lookup lookup, String decoderSeed,
                             MethodType expectedType, String cell$payload) {
      // Builds the same keystream as the bootstrap in br: a 48-round block mix from four key words
      // that pack the first eight seed chars.
      MethodHandle result = null;
      int state = 0;
      Exception error = null;
      while (state == 0) {
        try {
          // Set before any work, so any exception leaves the loop after one pass and ends in
          // BootstrapMethodError.
          state = 2;
          int v0 = 0;
          int v1 = 0;
          int v2 = 0;
          int v3 = 0;
          int rounds = 0x00000030;
          int[] rk = new int[4];
          char[] k = decoderSeed.toCharArray();
          rk[0] = (k[1] << 16) | k[0];
          rk[1] = (k[3] << 16) | k[2];
          rk[2] = (k[5] << 16) | k[4];
          rk[3] = (k[7] << 16) | k[6];
          char[] payload = cell$payload.toCharArray();
          for (int i = 0, len = payload.length; i < len; i++) {
            // The mix state carries over between 8-char blocks; only the first char of each block
            // triggers new rounds.
            if (i % 8 == 0)
              for (int j = 0, last = rounds - 1; j <= last; j++) {
                v1 += v0 + ((v0 << 6) ^ (v0 >> 8)) + (rk[j % 4] + j);
                v0 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (rk[j % 4] + j);
                v3 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (rk[j % 4] + j);
                v2 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (rk[j % 4] + j);
              }
            // Each XOR is narrowed to char; even indexes use the high 16 bits of v0 or v2, odd
            // ones the low 16 bits of v1 or v3.
            switch (i % 8) {
              case 0:
                payload[i] ^= v0 >> 16;
                break;
              case 1:
                payload[i] ^= v1;
                break;
              case 2:
                payload[i] ^= v2 >> 16;
                break;
              case 3:
                payload[i] ^= v3;
                break;
              case 4:
                payload[i] ^= v0 >> 16;
                break;
              case 5:
                payload[i] ^= v1;
                break;
              case 6:
                payload[i] ^= v2 >> 16;
                break;
              case 7:
                payload[i] ^= v3;
                break;
            }
          }
          // Class name: length at index 1, text from index 2.
          Class type = Class.forName(new String(payload, 2, payload[1]));
          switch (payload[0]) {
            default:
              result = lookup.findVirtual(type, new String(payload, payload[1] + 3, payload[payload[1] + 2]),
                  MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1] + 2] + 3,
                      (payload.length - (payload[1] + payload[payload[1] + 2] + 3))), bs.class.getClassLoader()));
              break;
            case '\u00b8':
              result = lookup.findStatic(type, new String(payload, payload[1] + 3, payload[payload[1] + 2]),
                  MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1] + 2] + 3,
                      (payload.length - (payload[1] + payload[payload[1] + 2] + 3))), bs.class.getClassLoader()));
              break;
          }
          // The result must fit the requested call-site type, or linking fails.
          result = result.asType(expectedType);
        } catch (Exception exception) {
          error = exception;
          continue;
        }
        return new ConstantCallSite(result);
      }
      throw new BootstrapMethodError();
    }

    private static final class Linkage$ {
      /**
       * Three cells: 0 for the Set site, 1 for the bootstrap handle, 2 for the b_2 site.
       */
      final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);

      final Object value;

      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static Linkage$ keep(int cell, Object value, LinkageError error) {
        // The first stored outcome is final, and racing threads all read it back.
        cells.compareAndSet(cell, null, new Linkage$(value, error));
        return cells.get(cell);
      }

      Object get() {
        // Once a link has failed, every later call rethrows the same error object.
        if (error != null)
          throw error;
        return value;
      }

      static Object site(MethodHandle hook, Object... hookBootstrapParameters) {
        try {
          Object cs = hook.invokeWithArguments(hookBootstrapParameters);
          if (!(cs instanceof CallSite))
            throw new ClassCastException();
          // An exact match with the requested type is needed, because the sites are called with
          // invokeExact.
          if (!((CallSite) cs).getTarget().type().equals(hookBootstrapParameters[2]))
            throw new WrongMethodTypeException();
          return cs;
        } catch (Error e) {
          throw e;
        } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        }
      }

      static Object constant(MethodHandle hook, Object... hookBootstrapParameters) {
        try {
          if (hook.type().parameterCount() < 2
              || hook.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          Object cst = hook.invokeWithArguments(hookBootstrapParameters);
          return MethodHandles.identity((Class) hookBootstrapParameters[2]).invoke(cst);
        } catch (Error e) {
          throw e;
        } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        }
      }

      static LinkageError failure(ReflectiveOperationException x) {
        // Turns a reflective lookup failure into the matching LinkageError, keeping a cause when
        // there is one.
        if (x.getCause() instanceof LinkageError)
          return (LinkageError) x.getCause();
        LinkageError y = new IncompatibleClassChangeError(x.getMessage());
        if (x instanceof IllegalAccessException)
          y = new IllegalAccessError(x.getMessage());
        if (x instanceof NoSuchMethodException)
          y = new NoSuchMethodError(x.getMessage());
        if (x instanceof NoSuchFieldException)
          y = new NoSuchFieldError(x.getMessage());
        y.initCause(x.getCause() == null ? x : x.getCause());
        return y;
      }

      static <T extends Throwable> RuntimeException pass(Throwable o) throws T {
        // Rethrows without wrapping, hiding checked types from the compiler.
        throw (T) o;
      }
    }

    // Links the key set call site once, then invokes it on the given receiver.
    private static Set site$0(Object receiver) {
      // The first call links cell 0, and later calls reuse it.
      Linkage$ linked = Linkage$.cells.get(0);
      if (linked == null)
        try {
          linked = Linkage$.keep(0,
              Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
              null);
        } catch (LinkageError error) {
          linked = Linkage$.keep(0, null, error);
        }
      try {
        // The exact type (Object)Set must match type$1, or invokeExact throws
        // WrongMethodTypeException.
        return (Set) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
        throw Linkage$.pass(thrown);
      }
    }

    private static MethodHandle handle$0() {
      // The bootstrap handle is shared by both sites, so it is looked up once for both.
      Linkage$ linked = Linkage$.cells.get(1);
      if (linked == null)
        try {
          linked = Linkage$.keep(1,
              MethodHandles.lookup().findStatic(bs.class, "", type$0()),
              null);
        } catch (ReflectiveOperationException error) {
          linked = Linkage$.keep(1, null, Linkage$.failure(error));
        } catch (LinkageError error) {
          linked = Linkage$.keep(1, null, error);
        }
      return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
      // Same bootstrap shape as in br: lookup, name, type and one String, returning Object.
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class,
          String.class);
    }

    private static MethodType type$1() {
      return MethodType.methodType(Set.class, Object.class);
    }

    // Links the values call site once, then invokes it on the given receiver.
    private static b_2 site$1(Object receiver) {
      // Same pattern as site$0, but the site is kept in cell 2 and typed by type$2.
      Linkage$ linked = Linkage$.cells.get(2);
      if (linked == null)
        try {
          linked = Linkage$.keep(2,
              Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
              null);
        } catch (LinkageError error) {
          linked = Linkage$.keep(2, null, error);
        }
      try {
        return (b_2) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
        throw Linkage$.pass(thrown);
      }
    }

    private static MethodType type$2() {
      // Call-site type for c(): the receiver as Object, returning b_2.
      return MethodType.methodType(b_2.class, Object.class);
    }
}

/*
 * Wraps a non-null S as a read-only view. Size, lookups, key and value arrays, equals, hashCode,
 * toString and the procedure-taking a and e_ methods are forwarded to the wrapped map, while the
 * listed modifying operations throw UnsupportedOperationException. The view getters c() and dr_()
 * each build a wrapper once per instance and cache it in a transient field. Those wrappers come
 * from site$0 and site$1, which link a call site on first use through the Xy bootstrap and keep
 * the result, or the linkage error, in a static cell shared by all instances. g() returns a bh
 * iterator built over this view.
 */
package gnu.trove.c.c;

import gnu.trove.b.e;
import gnu.trove.d.Z;
import gnu.trove.f.S;
import gnu.trove.g.R;
import gnu.trove.g.X;
import gnu.trove.g.aa;
import gnu.trove.g_2;
import gnu.trove.i.f;

import java.io.Serializable;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;

/**
 * An unmodifiable view of a long-&gt;int map.
 */
public class bg implements S, Serializable {

    private static final long a = -1034234728574286014L;

    /**
     * The wrapped map; every read-side method delegates to it, so changes made through other
     * references to that map show up through this view.
     */
    private final S b;

    public bg(S m) {
        // Rejecting null here lets the delegating methods below use b without checks of their own.
        if (m == null)
            throw new NullPointerException();
        this.b = m;
    }

    public int size() {
        return b.size();
    }

    public boolean isEmpty() {
        return b.isEmpty();
    }

    public boolean r_(long key) {
        return b.r_(key);
    }

    public boolean a(int val) {
        return b.a(val);
    }

    public int b(long key) {
        return b.b(key);
    }

    // Modification Operations
    public int a(long key, int value) {
        // Writes are refused rather than ignored, so a caller holding only this view cannot change
        // the wrapped map through it.
        throw new UnsupportedOperationException();
    }

    public int q_(long key) {
        throw new UnsupportedOperationException();
    }

    public  void a(S m) {
        throw new UnsupportedOperationException();
    }

    public  void a(Map<? extends Long, ? extends Integer> m) {
        throw new UnsupportedOperationException();
    }

    public  void clear() {
        throw new UnsupportedOperationException();
    }

    // Views
    private  transient f c = null;

    /**
     * Built on first call and then reused. The field is transient, so after deserialization it
     * starts as null and is rebuilt here; the wrapper comes from site$0, which links its call site
     * on first use.
     */
    public  f c() {
        if (c == null)
            c = site$0(b.c());
        return c;
    }

    public  long[] dq_() {
        return b.dq_();
    }

    public  long[] a(long[] dest) {
        return b.a(dest);
    }

    private  transient g_2 d = null;

    /**
     * Follows the same lazy pattern as c(), but goes through the second call site via site$1 and
     * caches in d.
     */
    public  g_2 dr_() {
        if (d == null)
            d = site$1(b.dr_());
        return d;
    }

    public  int[] ds_() {
        return b.ds_();
    }

    public  int[] a(int[] dest) {
        return b.a(dest);
    }

    public  boolean equals(Object o) {
        // The identity check short-circuits; otherwise equality is whatever the wrapped map
        // decides, so this view compares by its contents.
        return o == this || b.equals(o);
    }

    public  int hashCode() {
        return b.hashCode();
    }

    public  String toString() {
        return b.toString();
    }

    public long a() {
        return b.a();
    }

    public int b() {
        return b.b();
    }

    public  boolean e_(aa procedure) {
        return b.e_(procedure);
    }

    public  boolean a(R procedure) {
        return b.a(procedure);
    }

    public  boolean a(X procedure) {
        return b.a(procedure);
    }

    public  Z g() {
        // Each call builds a fresh bh over this view, so separate iterators do not share position.
        return new bh(this);
    }

    public  int b(long key, int value) {
        throw new UnsupportedOperationException();
    }

    public  void a(e function) {
        throw new UnsupportedOperationException();
    }

    public  boolean b(X procedure) {
        throw new UnsupportedOperationException();
    }

    public  boolean s_(long key) {
        throw new UnsupportedOperationException();
    }

    public  boolean c(long key, int value) {
        throw new UnsupportedOperationException();
    }

    public  int a(long key, int increment, int defaultValue) {
        throw new UnsupportedOperationException();
    }

    /**
     * Lets other classes in the package reach the wrapped map directly, bypassing the refusals of
     * this view.
     */
    static S access$100(bg map) {
        return map.b;
    }

    /**
     * Bootstrap for the linked call sites: decodes the target description and
     * binds a static or virtual method handle to it.
     */
    private static Object Xy(MethodHandles.Lookup lookup, String name, MethodType type, String payload) {
        // Resolves a method handle from an encoded payload and returns it as a ConstantCallSite
        // adapted to the requested type. state is set to 2 before any work, so the loop body runs
        // once: success returns directly. Any Exception ends in BootstrapMethodError, including an
        // index error when name has fewer than eight characters.
        int index = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                int w0 = 0;
                int w1 = 0;
                int w2 = 0;
                int w3 = 0;
                int[] keyWords = new int[4];
                char[] nameChars = name.toCharArray();
                // Each key word packs two name characters, the odd-indexed one in the upper 16
                // bits; for example chars 0x41 and 0x42 at indexes 0 and 1 give 0x00420041.
                keyWords[0] = nameChars[1] << 16 | nameChars[0];
                keyWords[1] = nameChars[3] << 16 | nameChars[2];
                keyWords[2] = nameChars[5] << 16 | nameChars[4];
                keyWords[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = payload.toCharArray();
                int length = chars.length;
                for (int pos = 0; pos < length; pos++) {
                    // the key stream is stirred again every eight characters
                    if (pos % 8 == 0) {
                        // Forty-eight rounds mix the four running words with the key words and the
                        // round number. The running words are not reset between blocks, so each
                        // block of eight characters depends on all earlier rounds.
                        for (int round = 0; round <= 47; round++) {
                            w1 += w0 + (w0 << 6 ^ w0 >> 8) + (keyWords[round % 4] + round);
                            w0 += w1 + (w1 << 6 ^ w1 >> 8) + (keyWords[round % 4] + round);
                            w3 += w2 + (w2 << 6 ^ w2 >> 8) + (keyWords[round % 4] + round);
                            w2 += w3 + (w3 << 6 ^ w3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Slots 0 and 4 take the high half of w0, 1 and 5 the low half of w1, 2 and 6
                    // the high half of w2, and 3 and 7 the low half of w3. The cast to char keeps
                    // only the low 16 bits of each XOR.
                    switch (pos % 8) {
                        case 0:
                            chars[pos] = (char) (w0 >> 16 ^ chars[pos]);
                            break;
                        case 1:
                            chars[pos] = (char) (w1 ^ chars[pos]);
                            break;
                        case 2:
                            chars[pos] = (char) (w2 >> 16 ^ chars[pos]);
                            break;
                        case 3:
                            chars[pos] = (char) (w3 ^ chars[pos]);
                            break;
                        case 4:
                            chars[pos] = (char) (w0 >> 16 ^ chars[pos]);
                            break;
                        case 5:
                            chars[pos] = (char) (w1 ^ chars[pos]);
                            break;
                        case 6:
                            chars[pos] = (char) (w2 >> 16 ^ chars[pos]);
                            break;
                        case 7:
                            chars[pos] = (char) (w3 ^ chars[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // decoded layout: kind, owner length, owner, name length, name, descriptor
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // With an owner length of 5 and a name length of 3, the owner spans indexes 2 to 6
                // and the name length sits at index 7. The name then spans 8 to 10 and the
                // descriptor runs from 11 to the end, resolved with the class loader of bg.
                switch (chars[0]) {
                    // 0xB8 selects a static target, anything else a virtual one
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), bg.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), bg.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the requested call-site type, which is what
                // lets the exact type check in Linkage$.site pass.
                target = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                // continue re-tests state, which is already 2, so control leaves the loop and
                // reaches the BootstrapMethodError below.
                continue;
            }
            return new ConstantCallSite(target);
        }
        Exception cause = failure;
        throw new BootstrapMethodError();
    }
 /**
  * Holds the outcome of one lazy linkage, either a value or a LinkageError, in one of three static
  * slots: 0 for the f call site, 1 for the bootstrap handle, 2 for the g_2 call site.
  */
 private static final class Linkage$ {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int index, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, so when threads race the first
            // stored result wins and every caller gets back that same cell.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on each access, so a failed linkage fails the same way on
            // every later call instead of being retried.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Runs the bootstrap, then requires the result to be a CallSite whose target type
                // equals args[2], the requested MethodType. Errors pass through unchanged; other
                // throwables are wrapped in BootstrapMethodError.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup. The
                // identity handle for the class in args[2] then checks the bootstrap result
                // against that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Maps a reflective failure onto the matching LinkageError subtype, defaulting to
            // IncompatibleClassChangeError. A LinkageError already present as the cause is
            // returned as is.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast to T lets any throwable, checked or not, be rethrown unchanged
            // without a throws clause. The RuntimeException return type only lets callers write
            // throw pass(t).
            throw (T) t;
        }
    }

    private static f site$0(Object source) {
        // Links slot 0 on first use with call type (Object)f, then calls the target through
        // invokeExact. The Object parameter and the cast to f keep the static call type identical
        // to that type, as invokeExact requires.
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(0, null, e);
            }
        }
        try {
            return (f) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(source);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle handle$0() {
        // Looks up the static bootstrap in bg with the type$0 signature once. It caches either the
        // handle or the failure, mapped to a LinkageError, in slot 1; both call sites share it.
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup()
                        .findStatic(bg.class, "", type$0());
                cell = Linkage$.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                cell = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                cell = Linkage$.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType type$0() {
        // Matches the parameter list of Xy: lookup, name, requested call type and payload.
        Class<?>[] args = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class};
        return java.lang.invoke.MethodType.methodType(Object.class, args);
    }

    private static java.lang.invoke.MethodType type$1() {
        Class<?>[] args = {Object.class};
        return java.lang.invoke.MethodType.methodType(f.class, args);
    }

    private static g_2 site$1(Object source) {
        // Works like site$0 but uses slot 2 and call type (Object)g_2, serving dr_().
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage$.keep(2, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (g_2) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(source);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static java.lang.invoke.MethodType type$2() {
        Class<?>[] args = {Object.class};
        return java.lang.invoke.MethodType.methodType(g_2.class, args);
    }
}

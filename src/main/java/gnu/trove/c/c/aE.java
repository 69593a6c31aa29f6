/*
 * Presents a gnu.trove.f.H map as read-only. The constructor refuses null, each query goes to the
 * wrapped map b, and every method that would change the map throws UnsupportedOperationException.
 * The views from c() and cy_() are built once, by passing b's own views through dynamically linked
 * calls in site$0 and site$1, and are then cached in transient fields; g() makes a fresh aF over
 * this wrapper on each call. Linking always goes the same way: handle$0 finds the static bootstrap
 * fr, the site method runs it once, and the call site or its error is stored in one of three
 * Linkage$ cells shared by all instances.
 */
package gnu.trove.c.c;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class aE implements gnu.trove.f.H, Serializable {
    private static final long a = -1034234728574286014L;

    /**
     * The wrapped map, set once in the constructor and never null afterwards. Outside code reaches
     * it only through access$100.
     */
    private final gnu.trove.f.H b;

    public aE(gnu.trove.f.H m) {
        // Null is refused up front, so every later delegation can use b without a check.
        if (m == null)
            throw new NullPointerException();
        this.b = m;
    }

    /**
     * {@inheritdoc}
     */
    public int size() {
        return b.size();
    }

    /**
     * {@inheritdoc}
     */
    public boolean isEmpty() {
        return b.isEmpty();
    }

    /**
     * {@inheritdoc}
     */
    public boolean a(int key) {
        return b.a(key);
    }

    /**
     * {@inheritdoc}
     */
    public boolean a(char val) {
        return b.a(val);
    }

    /**
     * {@inheritdoc}
     */
    public char b(int key) {
        return b.b(key);
    }

    /**
     * {@inheritdoc}
     */
    public char a(int key, char value) {
        // Refused whatever the arguments, even when the key is absent, so b stays exactly as it
        // was.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritdoc}
     */
    public char g_(int key) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritdoc}
     */
    public void a(gnu.trove.f.H m) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritdoc}
     */
    public void a(Map<? extends Integer, ? extends Character> map) { throw new UnsupportedOperationException(); }

    /**
     * {@inheritdoc}
     */
    public void clear() {
        throw new UnsupportedOperationException();
    }

    public gnu.trove.i.e c() {
        // The first call passes b.c() through site$0 and stores the result in c, and later calls
        // return that same object. Because c is transient, a deserialized copy starts at null and
        // builds the view again on first use.
        if (c == null)
            c = site$0(b.c());
        return c;
    }

    /**
     * {@inheritdoc}
     */
    public int[] cx_() {
        return b.cx_();
    }

    /**
     * {@inheritdoc}
     */
    public int[] a(int[] dest) {
        return b.a(dest);
    }

    private transient gnu.trove.b_2 d = null;

    /**
     * {@inheritdoc}
     */
    public gnu.trove.b_2 cy_() {
        // Built the same lazy way from b.cy_(), but linked through slot 2 and cached in d. d is
        // also transient, so after deserialization it is rebuilt on first use.
        if (d == null)
            d = site$1(b.cy_());
        return d;
    }

    /**
     * {@inheritdoc}
     */
    public char[] cz_() {
        return b.cz_();
    }

    public char[] a(final char[] dest) { 
		return b.a(dest); 
	}

    /**
     * {@inheritdoc}
     */
    public boolean equals(Object o) {
        // Returns true at once for this same instance; otherwise b decides, so the wrapper counts
        // as equal to whatever b counts as equal.
        return o == this || b.equals(o);
    }

    /**
     * {@inheritdoc}
     */
    public int hashCode() {
        // Taken from b, like equals, so the two stay consistent with each other.
        return b.hashCode();
    }

    /**
     * {@inheritdoc}
     */
    public String toString() {
        return b.toString();
    }

	public int a() { 
		return b.a(); 
	}
	public char b() { 
		return b.b(); 
	}
        public boolean b_( gnu.trove.g.R procedure ) { 
		return b.b_(procedure); 
	}
    public boolean a(gnu.trove.g.q procedure) {
        return b.a(procedure);
    }

    public boolean a(gnu.trove.g.L function) {
        return b.a(function);
    }

    public gnu.trove.d.M g() {
        // A new aF per call, built around this wrapper rather than around b.
        return new aF(this);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Mutating methods not permitted.
    public char b( int key, char putDefault ) { throw new UnsupportedOperationException(); }
    public void a( gnu.trove.b.b_2 function ) { throw new UnsupportedOperationException(); }
    public boolean b( gnu.trove.g.L function ) { throw new UnsupportedOperationException(); }
    public boolean h_( int key ) { throw new UnsupportedOperationException(); }
    public boolean c( int key, char value ) { throw new UnsupportedOperationException(); }
    public char a( int key, char k, char v ) { throw new UnsupportedOperationException(); }

    /**
     * Cache for c(), null until its first call.
     */
    private transient gnu.trove.i.e c = null;

    /**
     * Gives other code in the package the wrapped map b itself, not this read-only wrapper.
     */
    static gnu.trove.f.H access$100(aE map) {
        return map.b;
    }

    // Decodes the packed member reference and links it as a constant call site.
    @SuppressWarnings ({"unchecked"})
    private static Object fr(MethodHandles.Lookup lookup, String nameSuffix, MethodType type, String constants) {
        int slot = 0;
        Object result = null;
        int attempted = 0;
        Exception failure = null;
        // attempted is set before anything can fail, so one failed attempt leaves the loop through
        // continue and ends in the BootstrapMethodError below.
        while (attempted == 0) {
            MethodHandle target;
            try {
                attempted = 2;
                int k1 = 0;
                int k2 = 0;
                int k3 = 0;
                int k4 = 0;
                // Keys are built from chars 0 to 7 of nameSuffix in pairs, with the odd-index char
                // in the high half.
                int[] keys = new int[4];
                char[] nameChars = nameSuffix.toCharArray();
                keys[0] = nameChars[1] << 16 | nameChars[0];
                keys[1] = nameChars[3] << 16 | nameChars[2];
                keys[2] = nameChars[5] << 16 | nameChars[4];
                keys[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = constants.toCharArray();
                int length = chars.length;
                // A keystream is XORed over constants in place, and the state gets 48 more rounds
                // before every eighth char. So index 8 starts a new block with state that has been
                // through 96 rounds in total.
                for (int pos = 0; pos < length; pos++) {
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            k2 += k1 + (k1 << 6 ^ k1 >> 8) + (keys[round % 4] + round);
                            k1 += k2 + (k2 << 6 ^ k2 >> 8) + (keys[round % 4] + round);
                            k4 += k3 + (k3 << 6 ^ k3 >> 8) + (keys[round % 4] + round);
                            k3 += k4 + (k4 << 6 ^ k4 >> 8) + (keys[round % 4] + round);
                        }
                    }
                    // pos % 8 picks the state word: the high halves of k1 and k3 at even offsets
                    // 0, 4 and 2, 6, and the low halves of k2 and k4 at odd offsets 1, 5 and 3, 7.
                    switch (pos % 8) {
                        case 0: chars[pos] = (char) (k1 >> 16 ^ chars[pos]); break;
                        case 1: chars[pos] = (char) (k2 ^ chars[pos]); break;
                        case 2: chars[pos] = (char) (k3 >> 16 ^ chars[pos]); break;
                        case 3: chars[pos] = (char) (k4 ^ chars[pos]); break;
                        case 4: chars[pos] = (char) (k1 >> 16 ^ chars[pos]); break;
                        case 5: chars[pos] = (char) (k2 ^ chars[pos]); break;
                        case 6: chars[pos] = (char) (k3 >> 16 ^ chars[pos]); break;
                        case 7: chars[pos] = (char) (k4 ^ chars[pos]); break;
                        default: break;
                    }
                }
                // The class name starts at index 2 and is chars[1] chars long, so for chars[1] = 5
                // it is chars 2 to 6, and chars[7] then holds the member name length.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                switch (chars[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aE.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aE.class.getClassLoader()));
                        break;
                }
                // The target is converted to the caller's site type before it is wrapped, so the
                // ConstantCallSite always has the type the caller expects.
                target = found.asType(type);
            }
            catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(target);
        }
        Exception cause = failure;
        throw new BootstrapMethodError();
    }

    // Links the call site once and invokes its target on the receiver.
    private static gnu.trove.i.e site$0(Object receiver) {
        // Slot 0 is shared by all aE instances, so linking happens once for the whole class, and a
        // failure found then is kept for good.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // The cast gives exactly (Object)e, the type from type$1 that invokeExact needs.
            return (gnu.trove.i.e) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // Slot 1 keeps the handle to fr, which site$0 and site$1 both use as their
                // bootstrap.
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(aE.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // A ReflectiveOperationException is mapped to the matching LinkageError so it can
                // be cached and rethrown.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // The bootstrap signature, the same as the one fr is declared with.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        // The site type for site$0: one Object receiver, returning gnu.trove.i.e.
        return MethodType.methodType(gnu.trove.i.e.class, parameters);
    }

    // Links the call site once and invokes its target on the receiver.
    private static gnu.trove.b_2 site$1(Object receiver) {
        // Slot 2 is this call site's own cache, separate from site$0's slot 0, because the site
        // type differs.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            // The cast makes the call type (Object)b_2, as type$2 gives it.
            return (gnu.trove.b_2) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        // The site type for site$1: one Object receiver, returning gnu.trove.b_2.
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(gnu.trove.b_2.class, parameters);
    }

    private static final class Linkage$ {
        /**
         * Slots: 0 for site$0, 1 for the bootstrap handle, 2 for site$1.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);
        final Object value;
        final LinkageError error;
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // A compare-and-set from null means only the first entry sticks, and every caller gets
            // that same entry back.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }
        Object get() {
            // A stored failure is thrown again on every access instead of linking a second time.
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Anything other than a CallSite, or a target whose type differs from
                // arguments[2], is rejected here. Non-Error throwables end up wrapped in
                // BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause comes back as it is. Otherwise the exception kind picks the
            // Error type, with IncompatibleClassChangeError as the fallback.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings({"unchecked","NullableProblems"})
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

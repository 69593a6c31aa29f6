/*
 * Presents a read-only view of a gnu.trove.f.I map from int keys to double values. Reads, size,
 * array copies, procedure-driven iteration, equality and hashing all forward to the wrapped map b,
 * and every method that would change it throws UnsupportedOperationException. The view accessors
 * c() and cC_() pass the wrapped map's views through lazily linked call sites (site$0 and site$1)
 * and cache the results in transient fields. Linking runs through the nested Linkage$ class, whose
 * three atomic cells each keep either a linked object or the LinkageError met while linking. The
 * iterator from g() is an aJ built over this view.
 */
package gnu.trove.c.c;

import gnu.trove.e_2;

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
 * Decorator for {@link gnu.trove.f.I} which wraps each call of a
 * mutating method with an <tt>UnsupportedOperationException</tt>.
 */
public class aI implements gnu.trove.f.I, Serializable {

    private static final long a = -1034234728574286014L;
    /**
     * The wrapped map. It is final and checked for null in the constructor, so the forwarding
     * methods call it without a null test.
     */
    private final gnu.trove.f.I b;

    public aI(gnu.trove.f.I m) {
        super();
        // Rejecting null here makes a bad argument fail when the view is built, not later on first
        // use.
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

    public boolean a(int key) {
        return b.a(key);
    }

    public boolean a(double val) {
        return b.a(val);
    }

    public double b(int key) {
        return b.b(key);
    }

    /**
     * This method and the other mutators below throw before touching b, so the wrapped map keeps
     * its contents.
     */
    public double a(int key, double value) {
        throw new UnsupportedOperationException();
    }

    public double i_(int key) {
        throw new UnsupportedOperationException();
    }

    public void a(gnu.trove.f.I map) {
        throw new UnsupportedOperationException();
    }

    public void a(Map<? extends Integer, ? extends Double> map) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Cached result of c(). It is null until first use and transient, so it is rebuilt after
     * deserialization instead of being written out.
     */
    private transient gnu.trove.i.e c = null;

    /**
     * The first call wraps b.c() through site$0 and stores it, and later calls return that same
     * object. There is no locking: concurrent first calls can each build one, and the last write
     * stays.
     */
    public gnu.trove.i.e c() {
        if (c == null)
            c = site$0(b.c());

        return c;
    }

    public int[] cB_() {
        return b.cB_();
    }

    public int[] a(int[] array) {
        return b.a(array);
    }

    /**
     * Cached result of cC_(). It is null until first use and transient like c.
     */
    private transient e_2 d = null;

    /**
     * Follows the same lazy pattern as c(), but through site$1 and its own cell.
     */
    public e_2 cC_() {
        if (d == null)
            d = site$1(b.cC_());
        return d;
    }

    public double[] cD_() {
        return b.cD_();
    }

    public double[] a(double[] array) {
        return b.a(array);
    }

    /**
     * An identity check comes first, then delegation, so this view equals whatever b considers
     * equal to itself.
     */
    public boolean equals(Object o) {
        return o == this || b.equals(o);
    }

    public int hashCode() {
        // Using b's hash keeps hashCode consistent with the delegating equals.
        return b.hashCode();
    }

    public String toString() {
        return b.toString();
    }

    public int a() {
        return b.a();
    }

    public double b() {
        return b.b();
    }

    /**
     * Procedure-driven iteration runs directly over b's entries.
     */
    public boolean c_(gnu.trove.g.R procedure) {
        return b.c_(procedure);
    }

    public boolean a(gnu.trove.g.z procedure) {
        return b.a(procedure);
    }

    public boolean a(gnu.trove.g.M procedure) {
        return b.a(procedure);
    }

    /**
     * Each call builds a fresh aJ over this view. Its mutating methods throw as well.
     */
    public gnu.trove.d.N g() {
        return new aJ(this);
    }

    public double b(int key, double value) {
        throw new UnsupportedOperationException();
    }

    public void a(gnu.trove.b.c_2 function) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unlike the a(M) overload above, this one throws, so it is treated as a change to the map.
     */
    public boolean b(gnu.trove.g.M procedure) {
        throw new UnsupportedOperationException();
    }

    public boolean j_(int key) {
        throw new UnsupportedOperationException();
    }

    public boolean c(int key, double value) {
        throw new UnsupportedOperationException();
    }

    public double a(int key, double adjustAmount, double putAmount) {
        throw new UnsupportedOperationException();
    }

    // Static accessor for the wrapped map.
    static gnu.trove.f.I access$100(aI map) {
        return map.b;
    }

    // Decodes the packed owner, name and descriptor from span and binds the resolved method as a constant call site.
    private static Object mr(MethodHandles.Lookup lookup, String type, MethodType mt, String span) {
        // Holds the exception from a failed attempt.
        Exception failure = null;

        // The counter starts at 2 but is cleared at the top of each pass, so the loop runs once.
        // Success returns, and a caught exception hits continue, finds the counter at 0, and falls
        // through to the BootstrapMethodError.
        short configure = 2;

        for (; configure != 0;) {
            try {
                configure = 0;

                int secondHigh,
                        firstLow,
                        secondLow,
                        firstHigh = secondHigh = firstLow = secondLow = 0;

                // Four 32-bit key words come from the first eight chars of type, two per word,
                // with the odd-position char in the high half. For example, 'A' (0x41) at position
                // 0 and 'B' (0x42) at position 1 give key[0] = 0x00420041. A shorter type throws,
                // and that counts as a failure.
                int[] key = new int[4];

                char[] keyChars = type.toCharArray();

                key[0] = (int) keyChars[1] << 16 | keyChars[0];
                key[1] = (int) keyChars[3] << 16 | keyChars[2];
                key[2] = (int) keyChars[5] << 16 | keyChars[4];
                key[3] = (int) keyChars[7] << 16 | keyChars[6];

                char[] data = span.toCharArray();

                // At every index that is a multiple of eight, 48 rounds remix the four running
                // ints using key[round % 4] + round. The state carries over from block to block,
                // so each group of eight chars gets a different stream, and decoding must go from
                // front to back.
                for (int index = 0, length = data.length, round; index < length; ++index) {
                    if ((index % 8) == 0) {
                        for (round = 0; round <= 47; ++round) {
                            firstLow += firstHigh + ((firstHigh << 6) ^ (firstHigh >> 8)) + (key[round % 4] + round);
                            firstHigh += firstLow + ((firstLow << 6) ^ (firstLow >> 8)) + (key[round % 4] + round);
                            secondLow += secondHigh + ((secondHigh << 6) ^ (secondHigh >> 8)) + (key[round % 4] + round);
                            secondHigh += secondLow + ((secondLow << 6) ^ (secondLow >> 8)) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 use bits 16–31 of firstHigh, 1 and 5 use firstLow, 2 and 6
                    // use bits 16–31 of secondHigh, and 3 and 7 use secondLow. The char cast keeps
                    // only the low 16 bits of each XOR, and the default case cannot occur for a
                    // non-negative index.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (data[index] ^ (firstHigh >> 16));
                            break;
                        case 1:
                            data[index] = (char) (data[index] ^ firstLow);
                            break;
                        case 2:
                            data[index] = (char) (data[index] ^ (secondHigh >> 16));
                            break;
                        case 3:
                            data[index] = (char) (data[index] ^ secondLow);
                            break;
                        case 4:
                            data[index] = (char) (data[index] ^ (firstHigh >> 16));
                            break;
                        case 5:
                            data[index] = (char) (data[index] ^ firstLow);
                            break;
                        case 6:
                            data[index] = (char) (data[index] ^ (secondHigh >> 16));
                            break;
                        case 7:
                            data[index] = (char) (data[index] ^ secondLow);
                            break;
                        default:
                            break;
                    }
                }

                // Decoded layout: data[0] is the lookup kind and data[1] is the owner name length
                // n, with the name in chars 2..n+1. data[n+2] is the method name length m, with
                // the name following, and the rest is the descriptor. For n=3 and m=4, the name
                // sits at 6..9 and the descriptor starts at 10.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));

                MethodHandle target = null;

                switch (data[0]) {
                    case '\u00b8': {
                        target = lookup.findStatic(owner, new String(data, 2 + 1 + data[1], data[2 + data[1]]),
                                MethodType.fromMethodDescriptorString(
                                        new String(data, 1 + data[1] + data[2 + data[1]] + 2, data.length
                                                - (1 + data[1] + data[2 + data[1]] + 2)),
                                        aI.class.getClassLoader()));
                        break;
                    }
                    default: {
                        target = lookup.findVirtual(owner, new String(data, 2 + 1 + data[1], data[2 + data[1]]),
                                MethodType.fromMethodDescriptorString(
                                        new String(data, 1 + data[1] + data[2 + data[1]] + 2, data.length
                                                - (1 + data[1] + data[2 + data[1]] + 2)),
                                        aI.class.getClassLoader()));
                        break;
                    }
                }

                // asType adapts the found handle to the call-site type mt, which is what the exact
                // invocations in site$0 and site$1 need. An incompatible type throws here and
                // counts as a failure.
                target = target.asType(mt);

                // A constant call site never changes its target, so the cached site stays valid
                // for the life of the class.
                return new ConstantCallSite(target);
            } catch (Exception exception) {
                failure = exception;
                continue;
            }
        }

        Exception lastFailure = failure;

        throw new BootstrapMethodError();
    }

    private static gnu.trove.i.e site$0(Object owner) {
        // Cell 0 caches the call site. The first caller links it with the bootstrap from handle$0
        // and type$1, and later callers reuse it. A LinkageError is stored too, so later calls
        // rethrow it instead of relinking.
        Linkage$ linked = Linkage$.cells.get(0);

        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call's static types to match type$1 exactly: one Object
            // argument and a gnu.trove.i.e result, which is why owner is declared as Object.
            return (gnu.trove.i.e) ((CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch (Throwable throwable) {
            // Any throwable, checked or not, is rethrown unchanged instead of being wrapped.
            throw Linkage$.pass(throwable);
        }
    }

    private static final MethodHandle handle$0() {
        // Cell 1 caches the bootstrap handle shared by both sites. A reflective lookup failure is
        // turned into the matching LinkageError so that it can be stored and rethrown.
        Linkage$ linked = Linkage$.cells.get(1);

        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(aI.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // These four parameter types match the bootstrap signature of mr.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class,
                MethodType.class, String.class });
    }

    private static MethodType type$1() {
        return MethodType.methodType(gnu.trove.i.e.class, new Class<?>[] { Object.class });
    }

    private static e_2 site$1(Object owner) {
        // Follows the same linking as site$0, but uses cell 2 and type$2, so the result is an e_2.
        Linkage$ linked = Linkage$.cells.get(2);

        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }

        try {
            return (e_2) ((CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(e_2.class, new Class<?>[] { Object.class });
    }

    private final static class Linkage$ {
        /**
         * There are three slots: 0 and 2 hold the two call sites, and 1 holds the bootstrap
         * handle.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);

        final Object value;

        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static final Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills a cell only while it is empty, and the read that follows returns
            // whichever entry won. Racing threads therefore all use the same value or error.
            cells.compareAndSet(cell, null, new Linkage$(value, error));

            return cells.get(cell);
        }

        final Object get() {
            // A stored linking error is thrown again on every access, so a failed link stays
            // failed.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object made;

            try {
                // The arguments are lookup, name, type and extra data. The result must be a
                // CallSite whose target type equals arguments[2]. Errors propagate as they are,
                // and any other throwable is wrapped in BootstrapMethodError.
                made = bootstrap.invokeWithArguments(arguments);

                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            Object made;

            try {
                // The bootstrap must take at least two parameters, with a Lookup first. Its result
                // is passed through an identity handle of class arguments[2], which converts it to
                // that type or throws.
                if (!(bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();

                MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);

                made = identity.invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        static final LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is. Otherwise, IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
            // anything else maps to IncompatibleClassChangeError, with the cause set to the
            // original cause or else the exception itself.
            if ((exception.getCause()) instanceof LinkageError)
                return (LinkageError) exception.getCause();

            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());

            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }

            error.initCause(exception.getCause() != null ? exception.getCause() : exception);

            return error;
        }

        @SuppressWarnings("unchecked")
        static final <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}

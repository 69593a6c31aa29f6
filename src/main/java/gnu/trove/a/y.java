/*
 * Map entry produced by the x iterator, holding a Byte key, the Long value it was created with,
 * and a current value that setValue replaces. equals and getValue use the current value, while
 * hashCode combines two call site results for the key and the current value. setValue writes
 * through to the owner's map by way of another call site, so the entry and the map change
 * together. Each call site is resolved once by the wI bootstrap, cached in a Linkage$ slot, and
 * rethrows a cached linkage error on every later call.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class y implements Map.Entry{
    // Fields -------------------------------------------------------------

    private Long d;

    /**
     * Value given at construction; it stays fixed even after setValue.
     */
    final Long a;
    final Byte b;

    /**
     * Iterator that built the entry; setValue reaches the map through its c.a.a.
     */
    final x c;


    // Constructors -------------------------------------------------------

    y(x owner, Long longValue, Byte byteKey) {
        c      = owner;
        a      = longValue;
        b      = byteKey;
        // The current value starts as the original, so a fresh entry reports the value it was
        // built with.
        d      = a;
    }


    @Override
    public boolean equals(Object other) {
        // Any Map.Entry compares equal when its key and value match this key and the current
        // value; Objects.equals makes null keys and values compare without throwing.
        return ( other instanceof Map.Entry &&
                java.util.Objects.equals(((Map.Entry) other).getKey(), b) &&
                java.util.Objects.equals(((Map.Entry) other).getValue(), d) );
    }

    public Byte a() {
        return this.b;
    }

    public Long b() {
        return this.d;
    }

    @Override
    public int hashCode() {
        // Each part comes from its own call site, slot 0 for the key and slot 2 for the value, and
        // the int sum wraps silently on overflow.
        return site$0(this.b) + site$1(this.d);
    }

    // Stores the value locally and writes it through to the map
    public Long a(Long longValue) {
        // The local value changes before the write-through call, so it stays changed even if that
        // call throws.
        d = longValue;
        // The map is reached through c.a.a and receives the key and the new value; the call site's
        // Long result is what this method returns.
        return site$2(c.a.a, this.b, longValue);
    }


    // Map.Entry methods --------------------------------------------------

    @Override
    public Object setValue(Object arg) {
        // A non-Long argument fails this cast with ClassCastException before anything changes;
        // null passes the cast.
        return a((Long) arg);
    }

    @Override
    public Object getValue() {
        return b();
    }

    @Override
    public Object getKey() {
        return a();
    }

    // Decodes the owner class, member name and descriptor from the encrypted spec
    private static Object wI(MethodHandles.Lookup obj, String str, MethodType meth, String bitmap) {
        int unused = 0;
        Object unusedValue = null;
        int attempt = 0;
        Exception failure = null;
        // At most one pass: attempt becomes 2 at once, so an exception's continue exits the loop
        // and the method throws BootstrapMethodError.
        while (attempt == 0) {
            MethodHandle control;
            try {
                attempt = 2;
                int hashA = 0;
                int hashB = 0;
                int hashC = 0;
                int hashD = 0;
                int[] keys = new int[4];
                char[] strChars = str.toCharArray();
                // The first eight chars of str form four 32-bit keys, high half from the odd char;
                // fewer than eight chars throws inside the try.
                keys[0] = strChars[1] << 16 | strChars[0];
                keys[1] = strChars[3] << 16 | strChars[2];
                keys[2] = strChars[5] << 16 | strChars[4];
                keys[3] = strChars[7] << 16 | strChars[6];
                char[] cArray = bitmap.toCharArray();
                int length = cArray.length;
                for (int i = 0; i < length; ++i) {
                    if (i % 8 == 0) {
                        // The four accumulators are remixed over 48 rounds at the start of every
                        // eight-char block and carry over between blocks, so decoding must run
                        // from the start of the string.
                        for (int round = 0; round <= 47; round++) {
                            hashB += hashA + (hashA << 6 ^ hashA >> 8) + (keys[round % 4] + round);
                            hashA += hashB + (hashB << 6 ^ hashB >> 8) + (keys[round % 4] + round);
                            hashD += hashC + (hashC << 6 ^ hashC >> 8) + (keys[round % 4] + round);
                            hashC += hashD + (hashD << 6 ^ hashD >> 8) + (keys[round % 4] + round);
                        }
                    }
                    // Each position within the block XORs with one accumulator: high 16 bits of
                    // hashA or hashC at even positions, low 16 bits of hashB or hashD at odd ones.
                    switch (i % 8) {
                        case 0: {
                            cArray[i] = (char)(hashA >> 16 ^ cArray[i]);
                            break;
                        }
                        case 1: {
                            cArray[i] = (char)(hashB ^ cArray[i]);
                            break;
                        }
                        case 2: {
                            cArray[i] = (char)(hashC >> 16 ^ cArray[i]);
                            break;
                        }
                        case 3: {
                            cArray[i] = (char)(hashD ^ cArray[i]);
                            break;
                        }
                        case 4: {
                            cArray[i] = (char)(hashA >> 16 ^ cArray[i]);
                            break;
                        }
                        case 5: {
                            cArray[i] = (char)(hashB ^ cArray[i]);
                            break;
                        }
                        case 6: {
                            cArray[i] = (char)(hashC >> 16 ^ cArray[i]);
                            break;
                        }
                        case 7: {
                            cArray[i] = (char)(hashD ^ cArray[i]);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // After decoding, cArray[1] gives the class name length n and cArray[n+2] gives
                // the member name length m; the descriptor is everything from n+m+3 on, resolved
                // with y's class loader.
                Class<?> object = Class.forName(new String(cArray, 2, cArray[1]));
                MethodHandle found;
                // A value of 184 selects findStatic; any other value selects findVirtual.
                switch (cArray[0]) {
                    case 184:
                        found = obj.findStatic(object, new String(cArray, cArray[1] + 3, cArray[cArray[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(cArray, cArray[1] + cArray[cArray[1] + 2] + 3,
                                cArray.length - (cArray[1] + cArray[cArray[1] + 2] + 3)), y.class.getClassLoader()));
                        break;
                    default:
                        found = obj.findVirtual(object, new String(cArray, cArray[1] + 3, cArray[cArray[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(cArray, cArray[1] + cArray[cArray[1] + 2] + 3,
                                cArray.length - (cArray[1] + cArray[cArray[1] + 2] + 3)), y.class.getClassLoader()));
                        break;
                }
                // The handle is adapted to the call type requested by the site, so a type mismatch
                // fails here and ends in BootstrapMethodError.
                control = found.asType(meth);
            }
            catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(control);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Links slot 0 with type$1, Object in and int out, on first use; invokeExact requires the
     * Object argument and the int cast to match that type exactly.
     */
    private static int site$0(Object band) {
        Linkage$ spool = Linkage$.cells.get(0);
        if (spool == null) {
            try {
                // When two threads link at once, keep's compareAndSet keeps only the first stored
                // site, and both threads use that one.
                spool = Linkage$.keep(0, Linkage$.site(y.handle$0(), MethodHandles.lookup(),
                        "", y.type$1(), ""), null);
            }
            catch (LinkageError beam) {
                spool = Linkage$.keep(0, null, beam);
            }
        }
        try {
            return (int) ((CallSite) spool.get()).getTarget().invokeExact(band);
        }
        catch (Throwable brick) {
            throw Linkage$.pass(brick);
        }
    }

    /**
     * Caches in slot 1 the static bootstrap handle in y that the three call sites share;
     * reflective failures are converted to LinkageErrors so they can be cached.
     */
    private static MethodHandle handle$0() {
        Linkage$ linker = Linkage$.cells.get(1);
        if (linker == null) {
            try {
                linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(y.class, "", y.type$0()), null);
            }
            catch (ReflectiveOperationException shingle) {
                linker = Linkage$.keep(1, null, Linkage$.failure(shingle));
            }
            catch (LinkageError error) {
                linker = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle)linker.get();
    }

    /**
     * Bootstrap shape taking lookup, name, call type and spec, and returning the call site as
     * Object.
     */
    private static MethodType type$0() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, (Class<?>[])classArray);
    }

    private static MethodType type$1() {
        Class[] classArray = new Class[]{Object.class};
        return MethodType.methodType(Integer.TYPE, (Class<?>[])classArray);
    }

    /**
     * Same type as site$0 but a separate slot, 2, so the key part and the value part of hashCode
     * link independently.
     */
    private static int site$1(Object beam) {
        Linkage$ indy = Linkage$.cells.get(2);
        if (indy == null) {
            try {
                indy = Linkage$.keep(2, Linkage$.site(y.handle$0(), MethodHandles.lookup(),
                        "", y.type$1(), ""), null);
            }
            catch (LinkageError star) {
                indy = Linkage$.keep(2, null, star);
            }
        }
        try {
            return (int) ((CallSite) indy.get()).getTarget().invokeExact(beam);
        }
        catch (Throwable rim) {
            throw Linkage$.pass(rim);
        }
    }

    /**
     * Slot 3, three Object arguments returning Long; used by setValue with the map, the key and
     * the new value.
     */
    private static Long site$2(Object map, Object plinth, Object baring) {
        Linkage$ indy = Linkage$.cells.get(3);
        if (indy == null) {
            try {
                indy = Linkage$.keep(3, Linkage$.site(y.handle$0(), MethodHandles.lookup(),
                        "", y.type$2(), ""), null);
            }
            catch (LinkageError owner) {
                indy = Linkage$.keep(3, null, owner);
            }
        }
        try {
            return (Long) ((CallSite) indy.get()).getTarget().invokeExact(map, plinth, baring);
        }
        catch (Throwable nerve) {
            throw Linkage$.pass(nerve);
        }
    }

    private static MethodType type$2() {
        Class[] classArray = new Class[]{Object.class, Object.class, Object.class};
        return MethodType.methodType(Long.class, (Class<?>[])classArray);
    }

    private static final class Linkage$ {
        /**
         * Four slots: 0 and 2 for the hashCode sites, 1 for the bootstrap handle, and 3 for the
         * write-through site.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        Linkage$(Object map, LinkageError bush) {
            value = map;
            error = bush;
        }

        /**
         * Returns whatever the slot holds after the attempt, which is the earlier entry if another
         * thread filled it first.
         */
        static Linkage$ keep(int plinth, Object grass, LinkageError stem) {
            cells.compareAndSet(plinth, null, new Linkage$(grass, stem));
            return cells.get(plinth);
        }

        /**
         * A stored error wins over the value: every read of a failed slot throws the same
         * LinkageError again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle garden, Object ... obj) {
            try {
                Object plinth = garden.invokeWithArguments(obj);
                if (!(plinth instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // obj[2] is the requested MethodType; a site whose target type differs is rejected
                // rather than returned.
                if (!((CallSite) plinth).getTarget().type().equals(obj[2])) {
                    throw new WrongMethodTypeException();
                }
                return plinth;
            }
            catch (Error owner) {
                throw owner;
            }
            catch (Throwable stem) {
                throw new BootstrapMethodError(stem);
            }
        }

        static Object constant(MethodHandle nerve, Object ... plinth) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; its result
                // is then cast through an identity handle of the class in plinth[2].
                if (nerve.type().parameterCount() < 2 || nerve.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)plinth[2]).invoke(nerve.invokeWithArguments(plinth));
            }
            catch (Error owner) {
                throw owner;
            }
            catch (Throwable star) {
                throw new BootstrapMethodError(star);
            }
        }

        static LinkageError failure(ReflectiveOperationException beam) {
            if (beam.getCause() instanceof LinkageError) {
                return (LinkageError)beam.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the following checks replace it with
            // the more specific error for access, method or field failures.
            LinkageError obj = new IncompatibleClassChangeError(beam.getMessage());
            if (beam instanceof IllegalAccessException) {
                obj = new IllegalAccessError(beam.getMessage());
            }
            if (beam instanceof NoSuchMethodException) {
                obj = new NoSuchMethodError(beam.getMessage());
            }
            if (beam instanceof NoSuchFieldException) {
                obj = new NoSuchFieldError(beam.getMessage());
            }
            // The cause is the underlying cause when one exists, otherwise the reflective
            // exception itself.
            obj.initCause(beam.getCause() == null ? beam : beam.getCause());
            return obj;
        }

        /**
         * Throws the given Throwable unchecked; callers write throw before it only so the compiler
         * sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable map) throws T {
            throw (T) map;
        }
    }

}

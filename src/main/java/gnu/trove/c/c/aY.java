/*
 * Wraps a map with long keys and char values so that callers can read it but not change it. Size,
 * lookups, key and value arrays, traversals, equals, hashCode and toString forward to the wrapped
 * map, while eleven methods throw UnsupportedOperationException without touching it. The key and
 * value views are wrapped once each through call sites linked by the bootstrap method gm and are
 * cached in transient fields. Linkage$ keeps those two sites and the bootstrap handle in three
 * atomic cells, and it also records any link failure so that later calls rethrow it.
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

public class aY
implements gnu.trove.f.P,
Serializable {
    private static final long a = -1034234728574286014L;
    /**
     * The wrapped map: the forwarding methods read it, and the throwing methods never reach it.
     */
    private final gnu.trove.f.P b;
    /**
     * Cached wrapper for the key view; being transient, it is null after deserialization and is
     * rebuilt on the next call to c().
     */
    private transient gnu.trove.i.f c = null;
    /**
     * Cached wrapper for the value view, built lazily by df_() in the same way.
     */
    private transient gnu.trove.b_2 d = null;

    public aY(gnu.trove.f.P map) {
        // Rejects null here, so the forwarding methods never have to check for it.
        if (map == null) {
            throw new NullPointerException();
        }
        this.b = map;
    }

    @Override
    public int size() {
        return this.b.size();
    }

    @Override
    public boolean isEmpty() {
        return this.b.isEmpty();
    }

    @Override
    public boolean f_(long l) {
        return this.b.f_(l);
    }

    @Override
    public boolean a(char c) {
        return this.b.a(c);
    }

    @Override
    public char b(long l) {
        return this.b.b(l);
    }

    @Override
    public char a(long l, char c) {
        // This method and the nine below it down to clear and c() throw without touching the
        // wrapped map, as does the group from b(long, char) onward.
        throw new UnsupportedOperationException();
    }

    @Override
    public char e_(long l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.f.P map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(Map<? extends Long, ? extends Character> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public gnu.trove.i.f c() {
        if (this.c == null) {
            // The first call links cell 0 and wraps the wrapped map's own key view; later calls
            // return the cached wrapper. The check is unsynchronized, so two racing callers may
            // each build one.
            this.c = aY.site$0(this.b.c());
        }
        return this.c;
    }

    @Override
    public long[] de_() {
        return this.b.de_();
    }

    @Override
    public long[] a(long[] keys) {
        return this.b.a(keys);
    }

    @Override
    public gnu.trove.b_2 df_() {
        if (this.d == null) {
            // Cell 2 wraps the value view on the first call; it follows the same pattern and the
            // same race as the key view.
            this.d = aY.site$1(this.b.df_());
        }
        return this.d;
    }

    @Override
    public char[] dg_() {
        return this.b.dg_();
    }

    @Override
    public char[] a(char[] values) {
        return this.b.a(values);
    }

    @Override
    public boolean equals(Object object) {
        // The identity shortcut aside, equality is whatever the wrapped map reports, so a wrapper
        // equals any map that its contents equal.
        return object == this || this.b.equals(object);
    }

    @Override
    public int hashCode() {
        // Hashing forwards to the wrapped map, which keeps it consistent with equals above.
        return this.b.hashCode();
    }

    @Override
    public String toString() {
        return this.b.toString();
    }

    @Override
    public long a() {
        return this.b.a();
    }

    @Override
    public char b() {
        return this.b.b();
    }

    /**
     * Traversals forward, so each procedure sees the wrapped map's entries, and its boolean result
     * comes back unchanged.
     */
    @Override
    public boolean b_(gnu.trove.g.aa procedure) {
        return this.b.b_(procedure);
    }

    @Override
    public boolean a(gnu.trove.g.q procedure) {
        return this.b.a(procedure);
    }

    @Override
    public boolean a(gnu.trove.g.U procedure) {
        return this.b.a(procedure);
    }

    @Override
    public gnu.trove.d.W g() {
        // Each call builds a new aZ from this wrapper rather than from the wrapped map.
        return new aZ(this);
    }

    @Override
    public char b(long l, char c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.b.b_2 function) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.g.U procedure) {
        // Unlike a(U) above, which forwards, b(U) is refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean g_(long l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(long l, char c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public char a(long l, char c, char c2) {
        throw new UnsupportedOperationException();
    }

    /**
     * Static accessor for the private wrapped map, so other code in this package can reach it.
     */
    static gnu.trove.f.P access$100(aY map) {
        return map.b;
    }

    // Bootstrap method: derives a keystream from the call-site name, decodes the
    // call-site data with it and binds the method it describes.
    private static Object gm(MethodHandles.Lookup lookup, String callSiteName, MethodType callSiteType, String callSiteData) {
        int ignored = 0;
        Object ignoredValue = null;
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle methodHandle;
            try {
                // State becomes 2 at the start of the try, so one pass decides the outcome: a
                // return, or a caught Exception whose continue exits the loop toward
                // BootstrapMethodError.
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] key = new int[4];
                char[] nameChars = callSiteName.toCharArray();
                // Characters 0 to 7 of the site name become four key words, two characters each,
                // with the odd index high; fewer than eight characters makes indexing throw, and
                // the catch absorbs it.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = callSiteData.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // Before every eighth character, 48 rounds stir the four mixers with key[round
                    // % 4] + round; data of length 9 mixes twice, before indices 0 and 8.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Within a block, the slot repeats with period four: even slots use the high
                    // halves of mixA and mixC, odd slots the low halves of mixB and mixD, and the
                    // char cast keeps 16 bits.
                    switch (index % 8) {
                        case 0: {
                            data[index] = (char)(mixA >> 16 ^ data[index]);
                            break;
                        }
                        case 1: {
                            data[index] = (char)(mixB ^ data[index]);
                            break;
                        }
                        case 2: {
                            data[index] = (char)(mixC >> 16 ^ data[index]);
                            break;
                        }
                        case 3: {
                            data[index] = (char)(mixD ^ data[index]);
                            break;
                        }
                        case 4: {
                            data[index] = (char)(mixA >> 16 ^ data[index]);
                            break;
                        }
                        case 5: {
                            data[index] = (char)(mixB ^ data[index]);
                            break;
                        }
                        case 6: {
                            data[index] = (char)(mixC >> 16 ^ data[index]);
                            break;
                        }
                        case 7: {
                            data[index] = (char)(mixD ^ data[index]);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // With data[1] = 4 the class name fills indices 2 to 5, index 6 holds the
                // method-name length n, the name starts at 7, and the descriptor starts at 7 + n.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                // The character value 0xB8 selects findStatic; anything else selects findVirtual,
                // whose handle expects the receiver as its first argument.
                switch (data[0]) {
                    case '\u00b8': {
                        target = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), aY.class.getClassLoader()));
                        break;
                    }
                    default: {
                        target = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), aY.class.getClassLoader()));
                        break;
                    }
                }
                // The conversion to the site type happens here, and Linkage$.site checks it again
                // against the requested type.
                methodHandle = target.asType(callSiteType);
            }
            catch (Exception exception) {
                failure = exception;
                continue;
            }
            return new ConstantCallSite(methodHandle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    private static gnu.trove.i.f site$0(Object o) {
        // The site for the key-view wrapper lives in cell 0; a link error stored there is rethrown
        // on each call.
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(0, Linkage$.site(aY.handle$0(), MethodHandles.lookup(), "", aY.type$1(), ""), null);
            }
            catch (LinkageError error) {
                linkage = Linkage$.keep(0, null, error);
            }
        }
        try {
            // The exact invocation type (Object)gnu.trove.i.f must match type$1, which is why the
            // argument is declared Object.
            return (gnu.trove.i.f)((CallSite)linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // The bootstrap handle is shared by both call sites and cached in cell 1.
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(aY.class, "", aY.type$0()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted so that the cell holds a LinkageError.
                linkage = Linkage$.keep(1, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(gnu.trove.i.f.class, parameters);
    }

    private static gnu.trove.b_2 site$1(Object o) {
        // The value-view site in cell 2 is linked the same way as cell 0, but with the type from
        // type$2.
        Linkage$ linkage = Linkage$.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(2, Linkage$.site(aY.handle$0(), MethodHandles.lookup(), "", aY.type$2(), ""), null);
            }
            catch (LinkageError error) {
                linkage = Linkage$.keep(2, null, error);
            }
        }
        try {
            // The cast to gnu.trove.b_2 makes the invocation type match (Object)b_2 exactly.
            return (gnu.trove.b_2)((CallSite)linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(gnu.trove.b_2.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell each; a link failure is kept and rethrown.
    private static final class Linkage$ {
        /**
         * Three cells: 0 for the key-view site, 1 for the bootstrap handle and 2 for the
         * value-view site.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage$ keep(int cell, Object object, LinkageError linkageError) {
            // The first stored value wins, so racing linkers all end up using the same site or
            // error.
            cells.compareAndSet(cell, null, new Linkage$(object, linkageError));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The site's target type must equal the requested type in arguments[2], or linking
                // fails.
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                // Errors pass through; checked and runtime exceptions are wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                // The handle must take at least two parameters, the first a Lookup; its result is
                // then cast to the Class in arguments[2].
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object type = arguments[2];
                    return MethodHandles.identity((Class<?>)type).invoke(methodHandle.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause chain keeps the root cause when one exists, else the reflective exception
            // itself.
            Throwable cause = reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause();
            linkageError.initCause(cause);
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Erasure lets any throwable leave unchecked; callers write throw pass(t) so the
            // compiler sees a throw.
            throw (T)throwable;
        }
    }

}

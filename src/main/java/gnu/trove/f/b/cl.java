/*
 * Implements gnu.trove.g.t with a callback that receives a double and a char per call and passes
 * them, with separator arguments, to call sites on a shared StringBuilder. A flag makes the first
 * call skip the leading separator call. Each call is a separate lazily linked call site whose
 * target comes from the private resolver gm, reached through handle$0 and cached in the Linkage$
 * cell array. A first-use linking failure is cached and rethrown on every later use of that site.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class cl implements gnu.trove.g.t {
    /**
     * Builder supplied by the creator; each call-site invocation receives it as the first
     * argument, so the output builds up across calls.
     */
    final StringBuilder a;
    final ck b;
    /**
     * True until the first call to a; cleared there so that only later pairs are preceded by a
     * separator.
     */
    private boolean c;
    
    cl(final ck owner, final StringBuilder builder) {
        super();
        this.b = owner;
        this.a = builder;
        this.c = true;
    }
    
    /**
     * Always returns true. Each call makes four calls in a fixed order: separator (skipped on the
     * first call), double, a second string argument, char. Two calls give double, string, char,
     * separator, double, string, char.
     */
    @Override
    public boolean a(final double value, final char value2) {
        // The flag is read and cleared without synchronization, so one instance serves one thread
        // walking one sequence.
        if (this.c) {
            this.c = false;
        } else {
            site$0(this.a, bX$dz.y(""));
        }
        // Double call site (cell 2), linked with type (Object, double) to StringBuilder.
        site$1(this.a, value);
        // Uses the same (Object, Object) type as site$0 but its own cell 3, so the two are linked
        // and cached separately.
        site$2(this.a, bX$dz.y(""));
        // Char call site (cell 4), linked with type (Object, char) to StringBuilder.
        site$3(this.a, value2);
        return true;
    }
    
    // Resolves a call-site target: the call-site name supplies the key, and the decoded
    // argument holds the invoke kind, owner class, member name and method descriptor.
    private static Object gm(final MethodHandles.Lookup lookup, final String name, final MethodType methodType, final String decoy) {
        int pending = 0;
        Object resolved = null;
        int finished = 0;
        Exception failure = null;
        // Runs once; finished is set to 2 before any work, so a caught exception exits the loop
        // instead of retrying.
        while (finished == 0) {
            MethodHandle handle;
            try {
                finished = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] key = new int[4];
                char[] keyChars = name.toCharArray();
                // Each key int packs two name characters, odd index in the high half and even
                // index in the low half; names shorter than eight characters throw and end as a
                // BootstrapMethodError.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = decoy.toCharArray();
                int length = chars.length;
                // Decodes the fourth argument in place, one position at a time, with four running
                // mix values keyed by the name.
                for (int pos = 0; pos < length; pos++) {
                    if (pos % 8 == 0) {
                        // The mix values advance 48 rounds at positions 0, 8, 16 and so on, each
                        // round adding the key int at round % 4 plus the round number.
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Even positions use the high 16 bits of mixA or mixC, and odd positions the
                    // low 16 bits of mixB or mixD, through the char cast.
                    switch (pos % 8) {
                        case 0:
                            chars[pos] = (char) (mixA >> 16 ^ chars[pos]);
                            break;
                        case 1:
                            chars[pos] = (char) (mixB ^ chars[pos]);
                            break;
                        case 2:
                            chars[pos] = (char) (mixC >> 16 ^ chars[pos]);
                            break;
                        case 3:
                            chars[pos] = (char) (mixD ^ chars[pos]);
                            break;
                        case 4:
                            chars[pos] = (char) (mixA >> 16 ^ chars[pos]);
                            break;
                        case 5:
                            chars[pos] = (char) (mixB ^ chars[pos]);
                            break;
                        case 6:
                            chars[pos] = (char) (mixC >> 16 ^ chars[pos]);
                            break;
                        case 7:
                            chars[pos] = (char) (mixD ^ chars[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // chars[0] holds the kind and chars[1] the owner-class-name length, with the name
                // from index 2. Example: chars[1] = 4 puts the name at indices 2 to 5 and the
                // member-name length at index 6.
                Class ownerClass = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // One kind value selects findStatic; every other value selects findVirtual.
                switch (chars[0]) {
                    case '\u00b8':
                        // The member name follows its length character, and the method descriptor
                        // takes the rest of the array, parsed with this class's loader.
                        found = lookup.findStatic(ownerClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cl.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(ownerClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cl.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the call site's declared type so that invokeExact in the
                // site methods matches exactly.
                handle = found.asType(methodType);
            } catch (Exception caught) {
                // Any exception ends up here, and the loop then exits to the BootstrapMethodError
                // below.
                failure = caught;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }
    
    /**
     * Call site in cell 0, typed (Object, Object) to StringBuilder, used for the separator
     * argument.
     */
    private static StringBuilder site$0(final Object o, final Object o2) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // First use links the site through Linkage$.site; if threads race, keep makes all
                // of them use the first value stored.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError linkageError) {
                // A link failure is cached, so later calls rethrow it rather than trying again.
                linked = Linkage$.keep(0, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            // pass rethrows the Throwable as is; the throw keyword here only satisfies the
            // compiler.
            throw Linkage$.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Looks up, once, a static method of this class with the resolver signature of type$0, and
     * caches it in cell 1, shared by all four call sites.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(cl.class, "", type$0()), null);
            }
            catch (ReflectiveOperationException ex) {
                // Reflective failures become the matching LinkageError before being cached.
                linked = Linkage$.keep(1, null, Linkage$.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    /**
     * Resolver signature: lookup, name, call-site type and an extra String, returning Object; it
     * matches gm.
     */
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }
    
    private static MethodType type$1() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }
    
    /**
     * Call site in cell 2, typed (Object, double) to StringBuilder, used for the first value of
     * each pair.
     */
    private static StringBuilder site$1(final Object o, final double n) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(2, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(o, n);
        }
        catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }
    
    private static MethodType type$2() {
        return MethodType.methodType(StringBuilder.class, Object.class, Double.TYPE);
    }
    
    /**
     * Second (Object, Object) site, in cell 3, for the argument between the two values.
     */
    private static StringBuilder site$2(final Object o, final Object o2) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Call site in cell 4, typed (Object, char) to StringBuilder, used for the second value of
     * each pair.
     */
    private static StringBuilder site$3(final Object o, final char n) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(4, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(o, n);
        }
        catch (Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }
    
    private static MethodType type$3() {
        return MethodType.methodType(StringBuilder.class, Object.class, Character.TYPE);
    }
    
    /**
     * Holds one cached outcome per cell, either the linked value or the LinkageError from linking
     * it; once set, it is never replaced.
     */
    private static final class Linkage$
    {
        final Object value;
        final LinkageError error;
        /**
         * Five cells: 0, 2, 3 and 4 for the call sites and 1 for the resolver handle.
         */
        static final AtomicReferenceArray<Linkage$> cells;
        
        static {
            cells = new AtomicReferenceArray<Linkage$>(5);
        }
        
        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage$ keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet from null means only the first stored outcome for a cell is kept;
            // later stores are dropped and the winner is returned.
            Linkage$.cells.compareAndSet(cell, null, new Linkage$(value, error));
            return Linkage$.cells.get(cell);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Calls the resolver with lookup, name, type and extra argument, and requires a CallSite
         * whose target type equals the requested type in array[2].
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object made = methodHandle.invokeWithArguments(array);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                // Errors propagate unchanged; other Throwables are wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle mh, final Object... args) {
            try {

                // Rejects handles with fewer than two parameters or without a Lookup as the first
                // parameter.
                if (mh.type().parameterCount() < 2 ||
                        mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // Passing the result through identity on the class in args[2] checks it against
                // that class before returning it.
                return  MethodHandles.identity((Class) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable f) {
                throw new BootstrapMethodError(f);
            }
        }
        
        /**
         * Uses a LinkageError cause directly; otherwise maps access, missing-method and
         * missing-field exceptions to their Error forms, defaulting to
         * IncompatibleClassChangeError, with the cause attached.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Erases the checked type through T, so any Throwable can be rethrown from methods that
         * declare no checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}

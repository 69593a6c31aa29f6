/*
 * Feeds double-keyed entries into a shared StringBuilder through dynamically linked calls, with an
 * extra leading call for every entry after the first. Each call to a hands the builder to four
 * call sites in turn, held in cells 0, 2, 3 and 4 of Linkage$.cells. With the builder go a string
 * from bX$dz.y, the key, a second such string and the value. All four sites are built by the same
 * bootstrap rY, whose handle sits in cell 1, and each is linked on first use and keeps its call
 * site or LinkageError from then on. The flag c is per instance and never reset.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import gnu.trove.g.y;

class df implements y {

    final dd b;
    /**
     * Builder that every call site receives as its first argument; it comes from the creator,
     * which keeps its own reference to it.
     */
    final StringBuilder a;
    /**
     * True only until the first entry is handled, so only that entry skips the leading call in a.
     */
    private boolean c;

    df(dd outer, StringBuilder builder) {
        this.b = outer;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(double key, Object value) {
        if (this.c) {
            this.c = false;
        } else {
            // Runs only from the second entry on; passes the builder and a string from bX$dz.y to
            // the cell 0 site.
            df.site$0(this.a, bX$dz.y(""));
        }
        // The key goes to its own site with a double parameter, so it is passed unboxed.
        df.site$1(this.a, key);
        // site$2 and site$3 share type$1 with site$0 but use their own cells, 3 and 4, so each is
        // linked and cached separately.
        df.site$2(this.a, bX$dz.y(""));
        df.site$3(this.a, value);
        return true;
    }

    // Decodes the owner class, member name and descriptor of a call site and links it.
    private static Object rY(MethodHandles.Lookup lookup, String name, MethodType type, String spec) {
        // Because state becomes 2 at the start of the try, there is only one attempt. A caught
        // exception leads through continue to the loop test, which fails, and then to a
        // BootstrapMethodError with no cause.
        Exception lastError = null;
        int state = 0;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int stateA = 0;
                int stateB = 0;
                int stateC = 0;
                int stateD = 0;
                // Four key words come from name's first eight chars, taken in pairs with the later
                // char in the high 16 bits. A shorter name fails with an index exception and so
                // with BootstrapMethodError.
                int[] keyWords = new int[4];
                char[] nameChars = name.toCharArray();
                keyWords[0] = nameChars[1] << 16 | nameChars[0];
                keyWords[1] = nameChars[3] << 16 | nameChars[2];
                keyWords[2] = nameChars[5] << 16 | nameChars[4];
                keyWords[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = spec.toCharArray();
                int length = chars.length;
                // Chars are decoded in place in blocks of eight; the four states carry over from
                // block to block instead of restarting.
                for (int index = 0; index < length; ++index) {
                    // The key stream is refreshed every eight characters.
                    if (index % 8 == 0) {
                        // Each refresh runs 48 rounds, using key word round % 4 plus the round
                        // number; int overflow wraps.
                        for (int round = 0; round <= 47; ++round) {
                            stateB += stateA + (stateA << 6 ^ stateA >> 8) + (keyWords[round % 4] + round);
                            stateA += stateB + (stateB << 6 ^ stateB >> 8) + (keyWords[round % 4] + round);
                            stateD += stateC + (stateC << 6 ^ stateC >> 8) + (keyWords[round % 4] + round);
                            stateC += stateD + (stateD << 6 ^ stateD >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Each position in a block takes 16 bits from one state: A's high half at 0
                    // and 4, B's low half at 1 and 5, C's high half at 2 and 6, D's low half at 3
                    // and 7.
                    switch (index % 8) {
                        case 0: {
                            chars[index] = (char)(stateA >> 16 ^ chars[index]);
                            break;
                        }
                        case 1: {
                            chars[index] = (char)(stateB ^ chars[index]);
                            break;
                        }
                        case 2: {
                            chars[index] = (char)(stateC >> 16 ^ chars[index]);
                            break;
                        }
                        case 3: {
                            chars[index] = (char)(stateD ^ chars[index]);
                            break;
                        }
                        case 4: {
                            chars[index] = (char)(stateA >> 16 ^ chars[index]);
                            break;
                        }
                        case 5: {
                            chars[index] = (char)(stateB ^ chars[index]);
                            break;
                        }
                        case 6: {
                            chars[index] = (char)(stateC >> 16 ^ chars[index]);
                            break;
                        }
                        case 7: {
                            chars[index] = (char)(stateD ^ chars[index]);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Lengths are stored as chars inside the decoded spec: chars[1] gives the owner
                // length L and chars[2+L] the member length M. For L = 4 and M = 2 the owner is
                // chars 2 to 5, the name is chars 7 to 8, and the descriptor runs from 9 to the
                // end.
                Class<?> owner = Class.forName(new String(chars, 2, (int)chars[1]));
                MethodHandle found;
                // 0xB8 marks a static target, anything else a virtual one.
                switch (chars[0]) {
                    case '\u00b8': {
                        // Types in the descriptor are resolved through df's class loader.
                        found = lookup.findStatic(owner, new String(chars, 3 + chars[1], (int)chars[2 + chars[1]]), MethodType.fromMethodDescriptorString(new String(chars, 3 + chars[1] + (int)chars[2 + chars[1]], chars.length - (3 + chars[1] + (int)chars[2 + chars[1]])), df.class.getClassLoader()));
                        break;
                    }
                    default: {
                        found = lookup.findVirtual(owner, new String(chars, 3 + chars[1], (int)chars[2 + chars[1]]), MethodType.fromMethodDescriptorString(new String(chars, 3 + chars[1] + (int)chars[2 + chars[1]], chars.length - (3 + chars[1] + (int)chars[2 + chars[1]])), df.class.getClassLoader()));
                        break;
                    }
                }
                // The handle must be adaptable to the call-site type; otherwise asType throws and
                // linking ends in BootstrapMethodError.
                handle = found.asType(type);
            }
            catch (Exception caught) {
                lastError = caught;
                continue;
            }
            // The site's target is constant, so later calls never relink.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Cell 0 site with shape (Object, Object)StringBuilder. A link failure is cached and rethrown
     * on every later call; any throwable from the target is rethrown unchanged through pass.
     */
    private static StringBuilder site$0(Object target, Object argument) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Arguments follow the bootstrap's (Lookup, String, MethodType, String) order; the
                // MethodType in third place is what Linkage$.site checks the result against.
                linked = Linkage$.keep(0, Linkage$.site(df.handle$0(), MethodHandles.lookup(), "", df.type$1(), ""), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(0, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * One bootstrap handle, cached in cell 1, serves all four sites. A reflective lookup failure
     * is converted by failure and cached like any LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(df.class, "", df.type$0()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shape (Object, Object)StringBuilder, used by the sites in cells 0, 3 and 4.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 2 site. Its double parameter matches type$2, which invokeExact needs exactly.
     */
    private static StringBuilder site$1(Object target, double value) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(df.handle$0(), MethodHandles.lookup(), "", df.type$2(), ""), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(2, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Shape (Object, double)StringBuilder for site$1.
     */
    private static MethodType type$2() {
        Class<?>[] parameters = new Class[]{Object.class, Double.TYPE};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 3 site, linked independently of cell 0 even though it has the same type.
     */
    private static StringBuilder site$2(Object target, Object argument) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(df.handle$0(), MethodHandles.lookup(), "", df.type$1(), ""), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 4 site, receiving the builder and the entry's value.
     */
    private static StringBuilder site$3(Object target, Object argument) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(df.handle$0(), MethodHandles.lookup(), "", df.type$1(), ""), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage$.keep(4, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Holds each cell's outcome, either a linked value or the LinkageError raised while producing
     * it.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells;
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store to a cell wins; a later store leaves it unchanged and gets back the
         * value already there, so racing threads agree on one result.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            Linkage$.cells.compareAndSet(cell, null, new Linkage$(value, error));
            return Linkage$.cells.get(cell);
        }

        /**
         * A cached error is thrown again on each access, so retrying never relinks.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The bootstrap's result must be a CallSite whose target type equals arguments[2];
         * otherwise ClassCastException or WrongMethodTypeException is raised and wrapped. Errors
         * propagate as they are.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects a bootstrap whose first parameter is not a Lookup or that has fewer than two
         * parameters. Otherwise it casts the bootstrap's result via an identity handle for the
         * class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns a LinkageError cause directly. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
         * IncompatibleClassChangeError, and chains the original cause, or the exception when there
         * is none.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            error.initCause(reflectiveOperationException.getCause() == null ? (Throwable)reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }

        static {
            // Five cells: 0, 2, 3 and 4 hold call sites and 1 the bootstrap handle.
            cells = new AtomicReferenceArray(5);
        }
    }

}

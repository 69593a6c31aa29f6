/*
 * Implements a long iterator over the array v of the source held in d: next delegates to a, which
 * runs the inherited b() and then reads d.v at the inherited index c. remove compares the
 * inherited field b with an int fetched through a lazily linked call site, and then runs three
 * more linked calls on the inherited a and on d. Each site$N method links its call site once
 * through the bootstrap handle from handle$0, caches the site or the link error in a Linkage$
 * cell, and then invokes it with exact types. Qw is that bootstrap: it unscrambles a packed
 * description with a key built from the site name and resolves a static or virtual method.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Keeps the source in d and hands the second constructor argument to the superclass; the inherited
 * fields a, b and c are what remove and a work on.
 */
public class X extends gnu.trove.c.a.J implements gnu.trove.d.aa, gnu.trove.iterator.TLongIterator {
    final T d;

    public X(T source, gnu.trove.c.a.ab hash) {
        super(hash);
        d = source;
    }

    @Override
    public long next() {
        // Returns exactly what a() returns, so both entry points share one advance-and-read step.
        return this.a();
    }

    @Override
    public long a() {
        // b() runs before the array read, so the read uses c as it stands after b() returns.
        this.b();
        return this.d.v[this.c];
    }

    @Override
    public void remove() {
        // The linked call on super.a must return the same int as super.b; any difference throws
        // ConcurrentModificationException before any of the calls below run.
        if(super.b != X.site$0(super.a)) {
            throw new ConcurrentModificationException();
        }
        
        // The calls run in a fixed order: site$1 on super.a, then site$2 on d with the current c,
        // and finally site$3 on super.a with false, which runs even when one of the first two
        // throws.
        try {
            X.site$1(super.a);
            X.site$2(this.d, super.c);
        }
        finally {
            X.site$3(super.a, false);
        }
        
        // Reached only when the try block completes; an exception from it propagates out of the
        // finally block and skips this decrement.
        --super.b;
    }

    // Decodes the packed target description with a key taken from the call site name,
    // then resolves the static or virtual method it names.
    private static Object Qw(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int count = 0;
        Object result = null;
        int done = 0;
        Exception failure = null;
        // done is set to 2 at the top of each pass, so a failure caught below ends the loop after
        // one attempt and falls through to the BootstrapMethodError.
        while(done == 0) {
            MethodHandle handle;
            try {
                done = 2;
                int stateA = 0;
                int stateB = 0;
                int stateC = 0;
                int stateD = 0;
                int[] key = new int[4];
                char[] keyChars = name.toCharArray();
                // Packs the first eight chars of the site name into four ints, two chars each,
                // with the odd-index char in the high 16 bits; a shorter name throws
                // ArrayIndexOutOfBoundsException, which the catch below takes.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for(int index = 0; index < length; ++index) {
                    // At the start of every 8-char block, 48 rounds advance the four states; each
                    // round adds the partner state, its shifted mix and one key word plus the
                    // round number, cycling through key words 0 to 3.
                    if(index % 8 == 0) {
                        for(int round = 0; round <= 47; ++round) {
                            stateB += stateA + (stateA << 6 ^ stateA >> 8) + (key[round % 4] + round);
                            stateA += stateB + (stateB << 6 ^ stateB >> 8) + (key[round % 4] + round);
                            stateD += stateC + (stateC << 6 ^ stateC >> 8) + (key[round % 4] + round);
                            stateC += stateD + (stateD << 6 ^ stateD >> 8) + (key[round % 4] + round);
                        }
                    }

                    // Block positions 0 and 4 use bits 16 to 31 of stateA, 1 and 5 the low 16 bits
                    // of stateB, 2 and 6 bits 16 to 31 of stateC, and 3 and 7 the low 16 bits of
                    // stateD; the char cast keeps 16 bits after the XOR.
                    switch(index % 8) {
                        case 0: {
                            chars[index] = ((char)(stateA >> 16 ^ chars[index]));
                            break;
                        }
                        case 1: {
                            chars[index] = ((char)(stateB ^ chars[index]));
                            break;
                        }
                        case 2: {
                            chars[index] = ((char)(stateC >> 16 ^ chars[index]));
                            break;
                        }
                        case 3: {
                            chars[index] = ((char)(stateD ^ chars[index]));
                            break;
                        }
                        case 4: {
                            chars[index] = ((char)(stateA >> 16 ^ chars[index]));
                            break;
                        }
                        case 5: {
                            chars[index] = ((char)(stateB ^ chars[index]));
                            break;
                        }
                        case 6: {
                            chars[index] = ((char)(stateC >> 16 ^ chars[index]));
                            break;
                        }
                        case 7: {
                            chars[index] = ((char)(stateD ^ chars[index]));
                            break;
                        }
                    }
                }

                // Unscrambled layout: chars[1] is the class-name length n with the name at indices
                // 2 to n+1, chars[n+2] is the method-name length m with the name starting at n+3,
                // and the rest from n+m+3 is the method descriptor; for n = 5 and m = 3 the names
                // span 2 to 6 and 8 to 10 and the descriptor starts at 11.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // The tag in chars[0] picks the lookup: the single listed value uses findStatic,
                // and every other value uses findVirtual, whose handle takes the receiver as its
                // first parameter.
                switch(chars[0]) {
                    case '\u00b8': {
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), X.class.getClassLoader()));
                        break;
                    }
                    default: {
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), X.class.getClassLoader()));
                        break;
                    }
                }

                // asType adapts the handle to the site's type and throws WrongMethodTypeException,
                // caught below, when no conversion exists.
                handle = found.asType(type);
            }
            catch(Exception thrown) {
                failure = thrown;
                continue;
            }

            // A ConstantCallSite fixes its target, so the resolved method stays bound to the site
            // once linked.
            return new ConstantCallSite(handle);
        }

        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Returns the int that remove compares with super.b; the first call links cell 0 with type
     * (Object)int and caches either the site or the LinkageError.
     */
    private static int site$0(Object target) {
        Linkage$ linked = Linkage$.cells.get(0);
        if(linked == null) {
            try {
                // Linkage$.site reports a bootstrap failure as BootstrapMethodError, a
                // LinkageError, so this catch caches it and every later call rethrows it from
                // get().
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch(LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call's static type to match the site exactly; the int cast and
            // the Object argument match type$1, and any other cast would throw
            // WrongMethodTypeException.
            return ((int)(((CallSite)linked.get()).getTarget().invokeExact(target)));
        }
        catch(Throwable thrown) {
            // pass rethrows any Throwable unwrapped, checked ones included; its RuntimeException
            // return type lets the call stand after throw.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves, once, a static method of this class with the signature from type$0 and caches it
     * in cell 1; reflective failures become the matching LinkageError through failure().
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(X.class, "", X.type$0()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType type$0() {
        // Same shape as Qw: lookup, site name, site type and packed description, returning the
        // call site as Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType type$1() {
        return MethodType.methodType(Integer.TYPE, Object.class);
    }

    /**
     * Links cell 2 with type (Object)void in the same way as site$0; remove calls it on super.a
     * once the check passes.
     */
    private static void site$1(Object target) {
        Linkage$ linked = Linkage$.cells.get(2);
        if(linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            }
            catch(LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target);
        }
        catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(Void.TYPE, Object.class);
    }

    /**
     * Links cell 3 with type (Object,int)void; remove passes d and the current index c.
     */
    private static void site$2(Object target, int index) {
        Linkage$ linked = Linkage$.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            }
            catch(LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, index);
        }
        catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType(Void.TYPE, Object.class, Integer.TYPE);
    }

    /**
     * Links cell 4 with type (Object,boolean)void; remove calls it from its finally block with
     * false.
     */
    private static void site$3(Object target, boolean flag) {
        Linkage$ linked = Linkage$.cells.get(4);
        if(linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            }
            catch(LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, flag);
        }
        catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType(Void.TYPE, Object.class, Boolean.TYPE);
    }

    // Lazily linked call sites, one cell per site; a failed link is kept and rethrown on use.
    private static final class Linkage$ {
        /**
         * One slot per cell index 0 to 4 used above; a null slot means that site has not been
         * linked yet.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet writes only into an empty slot, so when threads link the same cell at
            // once the first stored entry wins and each caller gets that stored entry back, not
            // necessarily its own.
            Linkage$.cells.compareAndSet(cell, null, new Linkage$(value, error));
            return Linkage$.cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every use, so a site whose linking failed is never
            // retried.
            if(this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Calls the bootstrap with lookup, name, type and description, then requires a
                // CallSite whose target type equals arguments[2], the type the caller asked for.
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            }
            catch(Error error) {
                // Errors pass through unchanged and other throwables are wrapped in
                // BootstrapMethodError, so bootstrap failures reach the callers' LinkageError
                // catch.
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            // A LinkageError cause is returned as is; otherwise the reflective exception maps to
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and anything else to
            // IncompatibleClassChangeError.
            if((thrown.getCause() instanceof LinkageError)) {
                return ((LinkageError)thrown.getCause());
            }

            error = new IncompatibleClassChangeError(thrown.getMessage());
            if((thrown instanceof IllegalAccessException)) {
                error = new IllegalAccessError(thrown.getMessage());
            }

            if((thrown instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(thrown.getMessage());
            }

            if((thrown instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            // Attaches the original cause when there is one, and otherwise the reflective
            // exception itself.
            error.initCause((thrown.getCause()) != null ? thrown.getCause() : thrown);
            return error;
        }

        @SuppressWarnings("unchecked")
        static <E extends Throwable> RuntimeException pass(Throwable thrown) throws E {
            // The cast to E is erased at run time, so the original throwable propagates unchanged
            // while the compiler treats the method as throwing nothing checked.
            throw (E)thrown;
        }
    }
}

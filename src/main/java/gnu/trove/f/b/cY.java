/*
 * Iterates over the long values in the owner's v array by index, and removes entries through five
 * method-handle call sites that are each linked lazily, once. The inherited b() moves the position
 * c, and a() reads d.v at that position. remove() compares the count b with an int fetched through
 * the first call site, calls three more sites, and then decrements b. Each site$ method builds its
 * CallSite through the handle from handle$0 and keeps either the site or the LinkageError in the
 * shared Linkage$.cells array. Later calls reuse that entry, so a failed link fails the same way
 * every time. jy rebuilds a class name, a method name and a descriptor from a keyed string and
 * binds the method it finds as a constant call site.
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
 * Iterator over the long values held in {@code cU.v}.
 * <p/>
 * The current entry can be removed with {@link #remove}.
 */
class cY extends gnu.trove.c.a.J implements gnu.trove.d.aa {

    /**
     * Hands hash to the inherited iterator state and keeps owner, so that a() and remove() can
     * reach it.
     */
    cY( cU owner, gnu.trove.c.a.ab hash ) {
        super( hash );
        this.d = owner;
    }

    /**
     * Set once in the constructor; a() indexes its v array, and remove() passes it to the third
     * call site.
     */
    final cU d;

    /**
     * Steps on with {@code b()} and returns the value at the current index.
     *
     * @return {long} the value
     */
    @Override
    public long a() {
        // b() runs before the read, so the value comes from whatever position c holds once b()
        // returns.
        b();
        return d.v[ c ];
    }

    /**
     * Removes the entry at the current index; throws a
     * {@link ConcurrentModificationException} when {@code b} no longer
     * matches the count reported for {@code a}.
     */
    @Override
    public void remove() {
        // The check runs before any call that changes state, so on a mismatch neither the owner
        // nor b is touched.
        if ( b != site$0( a ) )
            throw new ConcurrentModificationException();
        try {
            // site$1 and site$3 both receive a, while site$2 receives the owner and the current
            // index c; the order is site$1, then site$2, then site$3.
            site$1( a );
            site$2( d, c );
        }
        finally {
            // Because this is in finally, site$3 runs with false even when site$1 or site$2
            // throws, and that exception still propagates afterwards.
            site$3( a, false );
        }
        // Reached only when all three calls return normally, so a removal that throws leaves b as
        // it was.
        b--;
    }

    /**
     * Call-site bootstrap: deciphers the owner, name and descriptor of the
     * target method from {@code data}, keyed by {@code s}, and binds it as a
     * constant call site.
     */
    private static Object jy(MethodHandles.Lookup lookup, String s, MethodType methodType, String data)
    {
        int mixA;int mixB;int mixC;int mixD;int[] key;
        char[] chars;
        int length;
        Exception failure = null;
        for (;;) {
            try {
                // switch (0) has only a default branch, so its body runs exactly once; the outer
                // loop also runs once, since the body either returns or falls through to the
                // break.
                switch (0) {
                    default:
                        mixA = 0;
                        mixB = 0;
                        mixC = 0;
                        mixD = 0;
                        // The four key ints come from the first eight chars of s, taken in pairs
                        // with the odd char as the high half: chars 0x0041 and 0x0042 give key[0]
                        // = 0x00420041. If s is shorter than eight chars, the index fails and the
                        // error ends up as a BootstrapMethodError.
                        key = new int[4];
                        chars = s.toCharArray();
                        key[0] = chars[1] << 16 | chars[0];
                        key[1] = chars[3] << 16 | chars[2];
                        key[2] = chars[5] << 16 | chars[4];
                        key[3] = chars[7] << 16 | chars[6];
                        chars = data.toCharArray();
                        length = chars.length;
                        // The data chars are changed in place by XOR with a keystream, so running
                        // the same key over the result gives the input back.
                        for (int index = 0; index < length; index++) {
                            if (index % 8 == 0) {
                                // At the start of every block of eight chars, 48 rounds stir the
                                // four mix values, and each round adds one key int in turn plus
                                // the round number. The mix values carry over from block to block
                                // and are never reset.
                                for (int round = 0; round <= 47; round++) {
                                    mixB += mixA + ((mixA << 6 ^ mixA >> 8) + (key[round % 4] + round));
                                    mixA += mixB + ((mixB << 6 ^ mixB >> 8) + (key[round % 4] + round));
                                    mixD += mixC + ((mixC << 6 ^ mixC >> 8) + (key[round % 4] + round));
                                    mixC += mixD + ((mixD << 6 ^ mixD >> 8) + (key[round % 4] + round));
                                }
                            }
                            // Positions 0 and 4 take bits 16 to 31 of mixA, positions 2 and 6 take
                            // those of mixC, and positions 1, 3, 5 and 7 take the low 16 bits of
                            // mixB or mixD, since the char cast keeps only 16 bits.
                            switch (index % 8) {
                                case 0:
                                    chars[index] = (char) (chars[index] ^ mixA >> 16);
                                    break;
                                case 1:
                                    chars[index] = (char) (chars[index] ^ mixB);
                                    break;
                                case 2:
                                    chars[index] = (char) (chars[index] ^ mixC >> 16);
                                    break;
                                case 3:
                                    chars[index] = (char) (chars[index] ^ mixD);
                                    break;
                                case 4:
                                    chars[index] = (char) (chars[index] ^ mixA >> 16);
                                    break;
                                case 5:
                                    chars[index] = (char) (chars[index] ^ mixB);
                                    break;
                                case 6:
                                    chars[index] = (char) (chars[index] ^ mixC >> 16);
                                    break;
                                case 7:
                                    chars[index] = (char) (chars[index] ^ mixD);
                                    break;
                            }
                        }
                        // Layout of the decoded chars: chars[0] is a kind tag and chars[1] is the
                        // class-name length n, with the name following from index 2. Then chars[n
                        // + 2] is the method-name length m, with the name from index n + 3, and
                        // the descriptor runs from n + m + 3 to the end. For n = 5 and m = 3, the
                        // class is at 2 to 6, the length at 7, the name at 8 to 10, and the
                        // descriptor starts at 11.
                        String className = new String(chars, 2, chars[1]);
                        MethodHandle methodHandle;
                        // A tag of 184 selects a static lookup; any other tag selects a virtual
                        // one, which takes the receiver as an extra first parameter.
                        switch (chars[0]) {
                            case '\u00b8':
                            	methodHandle = lookup.findStatic(Class.forName(className), new String(chars, chars[1] + 2 + 1, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 2 + 1, chars.length - (chars[1] + chars[chars[1] + 2] + 2 + 1)), cY.class.getClassLoader()));
                                break;
                            default:
                            	methodHandle = lookup.findVirtual(Class.forName(className), new String(chars, chars[1] + 2 + 1, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 2 + 1, chars.length - (chars[1] + chars[chars[1] + 2] + 2 + 1)), cY.class.getClassLoader()));
                                break;
                        }
                        // asType adapts the found handle to the type the caller asked for, and
                        // fails if the two cannot be converted.
                        methodHandle = methodHandle.asType(methodType);
                        CallSite callSite;
                        callSite = (new ConstantCallSite(methodHandle));
                        return callSite;
                }
            }
            catch (Exception exception) {
                // Any Exception from lookup, parsing or indexing is caught here; control then
                // breaks out of the loop and ends in the error below.
                failure = exception;
            }
            break;
        }
        // Reached only after a caught Exception; the error carries no cause.
        throw new BootstrapMethodError();
    }
    /**
     * On the first call, builds the CallSite through handle$0 and stores it in cell 0. A
     * LinkageError is stored in the cell in its place, so every later call rethrows that same
     * error from get().
     */
    private static int site$0(Object object) {
        Linkage$ linkage;
        if ((linkage = Linkage$.cells.get(0)) == null) {
            try {
                linkage = Linkage$.keep(
                0,
                    Linkage$.site(
                        handle$0(),
                        MethodHandles.lookup(),
                        "",
                        type$1(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linkage = Linkage$.keep(0, null, le);
            }
        }
        try {
            // invokeExact needs the exact type (Object)int; Linkage$.site has already checked that
            // the target has type$1, and the int cast makes the call match it.
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(object);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    /**
     * Finds a static method of cY whose type is type$0 and keeps it in cell 1. A reflective
     * failure is turned into a LinkageError by failure(), and that error is kept in place of the
     * handle.
     */
    private static MethodHandle handle$0()
    {
        Linkage$ callSiteLinkage;
        if ((callSiteLinkage = Linkage$.cells.get(1)) == null) {
            try {
                        callSiteLinkage
                    = Linkage$.keep(1, (MethodHandles.lookup().findStatic
                                               (cY.class, "",
                                                type$0())),
                                           null);
            } catch (ReflectiveOperationException roe) {
                callSiteLinkage = Linkage$.keep(1, null,
                                                       Linkage$.failure
                                                           (roe));
            } catch (LinkageError le) {
                callSiteLinkage = Linkage$.keep(1, null, le);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }
    private static MethodType type$0() {
        // The bootstrap shape: a Lookup, a String, a MethodType and a String, with Object
        // returned; it matches the parameters of jy.
        Class[] args = new Class[] { MethodHandles.Lookup.class,
                                     String.class,
                                     MethodType.class,
                                     String.class };
        return MethodType.methodType(Object.class, args);
    }
    private static MethodType type$1() {
        Class[] args = new Class[] { Object.class};
        return MethodType.methodType(int.class, args);
    }
    /**
     * Same caching pattern on cell 2, for a call that takes one Object and returns nothing.
     */
    private static void site$1(Object object) {
        Linkage$ linkage;
        if ((linkage = Linkage$.cells.get(2)) == null) {
            try {
                linkage = Linkage$.keep(
                        2,
                        Linkage$.site(
                                handle$0(),
                                MethodHandles.lookup(),
                                "",
                                type$2(),
                                ""),
                        null);
            } catch (LinkageError le) {
                linkage = Linkage$.keep(2, null, le);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(object);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    private static MethodType type$2() {
        Class[] args = new Class[] { Object.class };
        return MethodType.methodType(void.class, args);
    }
    /**
     * Same caching pattern on cell 3, for the type (Object, int)void; remove() passes the owner
     * and the current index.
     */
    private static void site$2(Object arg1, int index)
    {
        Linkage$ linked;
        if((linked = (Linkage$.cells.get(3))) == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            }
            catch(LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg1, index);
        }
        catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static MethodType type$3() {
        Class[] parameters = new Class [] { Object.class, Integer.TYPE };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same caching pattern on cell 4, for the type (Object, boolean)void; remove() calls it from
     * its finally block.
     */
    private static void site$3(Object arg1, boolean flag)
    {
        Linkage$ linked;
        if((linked = (Linkage$.cells.get(4))) == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            }
            catch(LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg1, flag);
        }
        catch(Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    private static MethodType type$4() {
        Class[] parameters = new Class [] { Object.class, boolean.class };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Lazily resolved call sites and handles, one cell each; a failed
     * resolution is kept and rethrown on every later use.
     */
    private static final class Linkage$
    {
        Linkage$(Object o, LinkageError linkageerror)
        {
            value = o;
            error = linkageerror;
        }

        /**
         * compareAndSet only fills an empty cell, so when threads race, the first stored entry
         * wins and each caller gets back that same entry.
         */
        static Linkage$ keep(int i, Object obj, LinkageError linkageerror)
        {
            cells.compareAndSet(i, null, new Linkage$(obj, linkageerror));
            return (Linkage$)cells.get(i);
        }

        /**
         * A stored error is thrown on each call, so a failed link is never tried again.
         */
        Object get()
        {
            if(error != null)
                throw error;
            else
                return value;
        }

        /**
         * The arguments are the lookup, a name, the expected MethodType and a data string; the
         * result must be a CallSite whose target type equals arguments[2]. An Error passes through
         * unchanged, and any other Throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle methodhandle, Object... arguments)
        {
            Object obj;
            try
            {
                obj = methodhandle.invokeWithArguments(arguments);
                if(!(obj instanceof CallSite))
                    throw new ClassCastException();
                if(!((CallSite)obj).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
            }
            catch(Error error)
            {
                throw error;
            } catch (Throwable e) {
        		throw new BootstrapMethodError(e);
            }
            return obj;
        }

        /**
         * Requires a handle with at least two parameters, the first being a Lookup; the result is
         * passed through an identity handle of the Class in arguments[2].
         */
        static Object constant(MethodHandle methodhandle, Object... arguments)
        {
            try
            {
                if(methodhandle.type().parameterCount() < 2 || methodhandle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(methodhandle.invokeWithArguments(arguments));
            }
            catch(Error error)
            {
              throw error;
            } catch (final Throwable e) {
            	throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise an IllegalAccessException,
         * NoSuchMethodException or NoSuchFieldException maps to the matching error, and anything
         * else maps to IncompatibleClassChangeError. The cause is the original cause, or the
         * exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveoperationexception)
        {
            if(reflectiveoperationexception.getCause() instanceof LinkageError)
                return (LinkageError)reflectiveoperationexception.getCause();
            LinkageError linkageerror = new IncompatibleClassChangeError(reflectiveoperationexception.getMessage());
            if(reflectiveoperationexception instanceof IllegalAccessException)
                linkageerror = new IllegalAccessError(reflectiveoperationexception.getMessage());
            if(reflectiveoperationexception instanceof NoSuchMethodException)
                linkageerror = new NoSuchMethodError(reflectiveoperationexception.getMessage());
            if(reflectiveoperationexception instanceof NoSuchFieldException)
                linkageerror = new NoSuchFieldError(reflectiveoperationexception.getMessage());
            linkageerror.initCause(reflectiveoperationexception.getCause() == null ? ((Throwable) (reflectiveoperationexception)) : reflectiveoperationexception.getCause());
            return linkageerror;
        }

        /** Rethrows any throwable without declaring it. */
        static <T extends Throwable> RuntimeException pass(Throwable throwable)
            throws T
        {
            // The unchecked cast lets a checked Throwable escape undeclared; callers write throw
            // pass(t) so the compiler sees the method end there.
            throw (T) throwable;
        }

        /**
         * Cells 0, 2, 3 and 4 hold the call sites of site$0 to site$3, and cell 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
    }
}

/*
 * Appends each short it receives to a shared StringBuilder, with a separator before every value
 * except the first, so feeding a sequence through a(short) yields one delimited text. The
 * separator append and the value append run through site$0 and site$1. Each links its target on
 * first use by calling the bootstrap kx and caches the call site, or the linkage error, in
 * Linkage$.cells. kx rebuilds a class name, method name and descriptor from its encoded argument
 * and resolves them through the lookup it is given. Cells 0 and 2 hold the two call sites, and
 * cell 1 holds the bootstrap handle they share.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.bO;
import gnu.trove.g.as;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bP
    implements as
{

    /**
     * True only until the first value is handled, so a second run on the same instance continues
     * the list with a separator instead of starting fresh.
     */
    private boolean c;
    /**
     * Receives all output; appends go straight into the caller's builder.
     */
    final StringBuilder a;
    final bO b;

    public bP(bO owner, StringBuilder builder)
    {
        b = owner;
        a = builder;
        c = true;
    }

    @Override
    public boolean a(short value)
    {
        // The first call only clears the flag, and every later call prepends the separator: values
        // 1, 2, 3 give 1, sep, 2, sep, 3.
        if(c)
            c = false;
        else
            site$0(a, bX$dz.y(""));
        // The short is widened to int here to match the (Object, int) type that type$2 gives the
        // second call site.
        site$1(a, value);
        // Returns true for every value.
        return true;
    }

    private static Object kx(MethodHandles.Lookup lookup, String name, MethodType type, String encoded)
    {
        int attempt = 0;
        // attempt becomes 2 before any work, so the body runs once. Any exception jumps to the
        // loop test, which then fails and reaches the BootstrapMethodError below.
        while(attempt == 0)
        {
            MethodHandle handle;
            try
            {
                attempt = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int key[] = new int[4];
                char keyChars[] = name.toCharArray();
                // Two name chars are packed per key word, low char in the low half: chars 0x0041
                // and 0x0042 give 0x00420041. The name needs at least eight chars.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                char data[] = encoded.toCharArray();
                int length = data.length;
                for(int index = 0; index < length; index++)
                {
                    // The four mix words are stirred for 48 rounds at every eighth char, carrying
                    // their state from block to block, so each block of eight chars gets fresh key
                    // material.
                    if(index % 8 == 0)
                    {
                        for(int round = 0; round <= 47; round++)
                        {
                            mixB += mixA + ((mixA << 6) ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + ((mixB << 6) ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + ((mixC << 6) ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + ((mixD << 6) ^ mixD >> 8) + (key[round % 4] + round);
                        }

                    }
                    // Positions 0 to 3 take the high half of mixA, the low half of mixB, the high
                    // half of mixC and the low half of mixD. Positions 4 to 7 repeat that pattern.
                    switch(index % 8)
                    {
                    case 0:
                        data[index] ^= (char)(mixA >> 16);
                        break;

                    case 1:
                        data[index] ^= (char)mixB;
                        break;

                    case 2:
                        data[index] ^= (char)(mixC >> 16);
                        break;

                    case 3:
                        data[index] ^= (char)mixD;
                        break;

                    case 4:
                        data[index] ^= (char)(mixA >> 16);
                        break;

                    case 5:
                        data[index] ^= (char)mixB;
                        break;

                    case 6:
                        data[index] ^= (char)(mixC >> 16);
                        break;

                    case 7:
                        data[index] ^= (char)mixD;
                        break;
                    }
                }

                // Decoded layout: call kind, class name length, class name, method name length, method name, descriptor
                Class target = Class.forName(new String(data, 2, data[1]));
                MethodHandle methodhandle = null;
                // data[0] equal to 184 selects a static lookup, and any other value a virtual one.
                // If data[1] is 5, the class name is data[2..6], the method-name length is
                // data[7], the name starts at data[8], and the descriptor fills the rest.
                switch(data[0])
                {
                case 184: // invokestatic
                    methodhandle = lookup.findStatic(target, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), bP.class.getClassLoader()));
                    break;

                default:
                    methodhandle = lookup.findVirtual(target, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), bP.class.getClassLoader()));
                    break;
                }
                // Adapting to the requested type is what lets Linkage$.site's type check pass and
                // the invokeExact calls match.
                handle = methodhandle.asType(type);
            }
            catch(Exception exception)
            {
                continue;
            }
            // A constant call site keeps this target for good, so each site is resolved only once.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    private static StringBuilder site$0(Object receiver, Object argument)
    {
        // An empty cell triggers linking. Threads racing here may both link, but keep stores only
        // the first result.
        Linkage$ site = Linkage$.cells.get(0);
        if(site == null)
            try
            {
                site = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch(LinkageError linkageerror)
            {
                site = Linkage$.keep(0, null, linkageerror);
            }
        try
        {
            // invokeExact needs the exact (Object, Object)StringBuilder type that type$1 declared
            // for this site.
            return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(receiver, argument);
        }
        catch(Throwable throwable)
        {
            // Every throwable, checked ones included, leaves unwrapped.
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodHandle handle$0()
    {
        Linkage$ methodhandle = Linkage$.cells.get(1);
        if(methodhandle == null)
            try
            {
                // Finds the bootstrap through the (Lookup, String, MethodType, String)Object
                // signature from type$0, which matches kx.
                methodhandle = Linkage$.keep(1, MethodHandles.lookup().findStatic(bP.class, "", type$0()), null);
            }
            catch(ReflectiveOperationException reflectiveoperationexception)
            {
                // Reflective exceptions are turned into LinkageErrors so the cell always stores an
                // Error.
                methodhandle = Linkage$.keep(1, null, Linkage$.failure(reflectiveoperationexception));
            }
            catch(LinkageError linkageerror)
            {
                methodhandle = Linkage$.keep(1, null, linkageerror);
            }
        return (MethodHandle)methodhandle.get();
    }

    private static MethodType type$0()
    {
        return MethodType.methodType(Object.class, new Class[] {
            MethodHandles.Lookup.class, String.class, MethodType.class, String.class
        });
    }

    private static MethodType type$1()
    {
        return MethodType.methodType(StringBuilder.class, new Class[] {
            Object.class, Object.class
        });
    }

    private static StringBuilder site$1(Object receiver, int argument)
    {
        Linkage$ site = Linkage$.cells.get(2);
        if(site == null)
            try
            {
                site = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            }
            catch(LinkageError linkageerror)
            {
                site = Linkage$.keep(2, null, linkageerror);
            }
        try
        {
            return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(receiver, argument);
        }
        catch(Throwable throwable)
        {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$2()
    {
        return MethodType.methodType(StringBuilder.class, new Class[] {
            Object.class, Integer.TYPE
        });
    }

    private static final class Linkage$
    {

        /**
         * Holds one slot per lazily resolved value: slot 1 is the bootstrap handle, slots 0 and 2
         * the two call sites.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object obj, LinkageError linkageerror)
        {
            value = obj;
            error = linkageerror;
        }

        static Linkage$ keep(int cell, Object obj, LinkageError linkageerror)
        {
            // Only the first stored result wins. Reading the slot back makes a thread that lost
            // the race use the winner's value.
            cells.compareAndSet(cell, null, new Linkage$(obj, linkageerror));
            return cells.get(cell);
        }

        Object get()
        {
            // A stored failure is rethrown on every use, so a failed link is never retried.
            if(error != null)
                throw error;
            else
                return value;
        }

        static Object site(MethodHandle methodhandle, Object... arguments)
        {
            try
            {
                Object obj = methodhandle.invokeWithArguments(arguments);
                // The bootstrap must return a CallSite whose target type equals the MethodType
                // passed as the third argument.
                if(!(obj instanceof CallSite))
                    throw new ClassCastException();
                MethodType methodtype;
                if(!(methodtype = ((CallSite)obj).getTarget().type()).equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return obj;
            }
            catch(Error error1)
            {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw error1;
            }
            catch(Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodhandle, Object... arguments)
        {
            try
            {
                MethodType methodtype;
                if((methodtype = methodhandle.type()).parameterCount() < 2 || methodtype.parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(methodhandle.invokeWithArguments(arguments));
            }
            catch(Error error1)
            {
                throw error1;
            }
            catch(Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveoperationexception)
        {
            // A LinkageError cause is returned as is. Otherwise the exception kind picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
            if(reflectiveoperationexception.getCause() instanceof LinkageError)
                return (LinkageError)reflectiveoperationexception.getCause();
            LinkageError linkageerror = new IncompatibleClassChangeError(reflectiveoperationexception.getMessage());
            if(reflectiveoperationexception instanceof IllegalAccessException)
                linkageerror = new IllegalAccessError(reflectiveoperationexception.getMessage());
            if(reflectiveoperationexception instanceof NoSuchMethodException)
                linkageerror = new NoSuchMethodError(reflectiveoperationexception.getMessage());
            if(reflectiveoperationexception instanceof NoSuchFieldException)
                linkageerror = new NoSuchFieldError(reflectiveoperationexception.getMessage());
            linkageerror.initCause(reflectiveoperationexception.getCause() == null ? reflectiveoperationexception : reflectiveoperationexception.getCause());
            return linkageerror;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable)
            throws T
        {
            // The unchecked cast to T lets a checked throwable escape without a throws clause. The
            // RuntimeException return type only lets callers write throw pass(...).
            throw (T)throwable;
        }
    }

}

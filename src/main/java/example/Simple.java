/*
 * Builds an AWT frame, a DataSet and six buttons, then passes them to ten call sites instead of
 * calling methods on them directly. Each linkSite method owns one slot of CallSiteLinker.cells. On
 * first use, it runs bootstrap, which decodes its encoded argument into a class, a method name and
 * a descriptor, looks that method up, and wraps it in a constant call site of the site's fixed
 * type. The slot then caches either the call site or the LinkageError, and later calls invoke the
 * cached target with invokeExact. Text for the window is decoded through Simple$RadTool.decrypt.
 */
package example;

import java.awt.Button;
import java.awt.Frame;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;
import app.scoring.DataSet;

public class Simple
{
    public Simple()
    {
    }

    public static void main(String[] args)
    {
        // decrypt seeds its keystream from its caller, so moving these calls out of main changes
        // the text they produce.
        Frame f = new Frame(Simple$RadTool.decrypt(""));
        // Passes the frame as receiver plus four ints, matching callType1. The method that runs is
        // whatever the site's bootstrap resolves.
        linkSite0(f, 100, 100, 300, 300);
        // Two rows of seven values, wrapped in a DataSet and handed to the frame through
        // linkSite1.
        double data[][] =
        {{
            10D, 0.10000000000000001D, 20D, -1D, 20D, 0.20000000000000001D, 
            10D
        }, {
            10D, 0.20000000000000001D, 20D, -1D, 20D, 0.20000000000000001D, 
            10D
        }};
        linkSite1(f, new DataSet(data));
        String actionnames[] = {
            Simple$RadTool.decrypt(""), Simple$RadTool.decrypt(""), Simple$RadTool.decrypt(""), Simple$RadTool.decrypt(""), Simple$RadTool.decrypt(""), Simple$RadTool.decrypt("")
        };
        Button actions[] = new Button[actionnames.length];
        // Creates one button per label in label order, so actions[0] to actions[5] line up with
        // linkSite2 to linkSite7 below.
        for(int h = 0; h < actionnames.length; h++)
            actions[h] = new Button(actionnames[h]);

        linkSite2(f, actions[0], Simple$RadTool.decrypt(""));
        linkSite3(f, actions[1], Simple$RadTool.decrypt(""));
        linkSite4(f, actions[2], Simple$RadTool.decrypt(""));
        linkSite5(f, actions[3], Simple$RadTool.decrypt(""));
        linkSite6(f, actions[4], Simple$RadTool.decrypt(""));
        linkSite7(f, actions[5], Simple$RadTool.decrypt(""));
        // The resolved methods run on the frame in call order; linkSite9 runs last, after every
        // button and the close action have been passed in.
        linkSite8(f, new CloseWindowAction());
        linkSite9(f);
    }

    /**
     * Called through bootstrapHandle with a lookup from Simple, the site name, the call type and
     * an encoded string. The first eight characters of the name form a four-word key. A name
     * shorter than eight characters makes the indexing throw, which ends in BootstrapMethodError.
     */
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String methodName, java.lang.invoke.MethodType type, String encoded)
    {
        Object site;
        try
        {
            int key[] = new int[4];
            char name[] = methodName.toCharArray();
            // Each key word holds two UTF-16 characters, name[1] in the high half and name[0] in
            // the low half.
            key[0] = name[1] << 16 | name[0];
            key[1] = name[3] << 16 | name[2];
            key[2] = name[5] << 16 | name[4];
            key[3] = name[7] << 16 | name[6];
            char addr[] = encoded.toCharArray();
            int i0 = 0;
            int i1 = 0;
            int i2 = 0;
            int i3 = 0;
            int addrLen = addr.length;
            // The four accumulators are never reset, so each block's 48-step mix continues from
            // the state left by the previous block.
            for(int i = 0; i < addrLen;)
            {
                if(i % 8 == 0)
                {
                    // The 48 steps cycle through the four key words, adding the step number j to
                    // the key word at every step.
                    for(int j = 0; j <= 47; j++)
                    {
                        i1 += i0 + ((i0 << 6 ^ i0 >> 8) + (key[j % 4] + j));
                        i0 += i1 + ((i1 << 6 ^ i1 >> 8) + (key[j % 4] + j));
                        i3 += i2 + ((i2 << 6 ^ i2 >> 8) + (key[j % 4] + j));
                        i2 += i3 + ((i3 << 6 ^ i3 >> 8) + (key[j % 4] + j));
                    }

                }
                // Offsets 0 and 4 use the high 16 bits of i0, 1 and 5 the low bits of i1, 2 and 6
                // the high bits of i2, and 3 and 7 the low bits of i3. Because it is an XOR, the
                // same code both encodes and decodes.
                switch(i % 8)
                {
                default:
                    break;

                case 0: // '\0'
                    addr[i] = (char)(i0 >> 16 ^ addr[i]);
                    break;

                case 1: // '\001'
                    addr[i] = (char)(i1 ^ addr[i]);
                    break;

                case 2: // '\002'
                    addr[i] = (char)(i2 >> 16 ^ addr[i]);
                    break;

                case 3: // '\003'
                    addr[i] = (char)(i3 ^ addr[i]);
                    break;

                case 4: // '\004'
                    addr[i] = (char)(i0 >> 16 ^ addr[i]);
                    break;

                case 5: // '\005'
                    addr[i] = (char)(i1 ^ addr[i]);
                    break;

                case 6: // '\006'
                    addr[i] = (char)(i2 >> 16 ^ addr[i]);
                    break;

                case 7: // '\007'
                    addr[i] = (char)(i3 ^ addr[i]);
                    break;
                }
                i++;
            }

            // decoded layout: kind, owner length, owner, name length, name, descriptor
            Class cls = Class.forName(new String(addr, 2, addr[1]));
            java.lang.invoke.MethodHandle handle = null;
            // Let L = addr[1] and M = addr[L + 2]. The owner spans indices 2 to L + 1, the name
            // spans L + 3 to L + M + 2, and the descriptor runs from L + M + 3 to the end. For
            // example, L = 16 and M = 7 put the name at 19 to 25 and start the descriptor at 26.
            // Kind 184 selects findStatic; any other kind selects findVirtual, whose handle takes
            // the receiver as an extra first parameter.
            switch(addr[0])
            {
            case 184: 
                handle = lookup.findStatic(cls, new String(addr, addr[1] + 3, addr[addr[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(addr, addr[1] + addr[addr[1] + 2] + 3, addr.length - (addr[1] + addr[addr[1] + 2] + 3)), Simple.class.getClassLoader()));
                break;

            default:
                handle = lookup.findVirtual(cls, new String(addr, addr[1] + 3, addr[addr[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(addr, addr[1] + addr[addr[1] + 2] + 3, addr.length - (addr[1] + addr[addr[1] + 2] + 3)), Simple.class.getClassLoader()));
                break;
            }
            // asType adapts the handle to the site's declared type, for example from Object to the
            // owner class. If no adaptation is possible it throws, and that becomes a
            // BootstrapMethodError.
            site = new ConstantCallSite(handle.asType(type));
        }
        catch(Exception exception)
        {
            // Any Exception, including a failed class or method lookup, is replaced by a
            // BootstrapMethodError with no cause. Errors propagate unchanged.
            throw new BootstrapMethodError();
        }
        return site;
    }

    /**
     * Cell 0 caches this site. The first call links it through bootstrap; if linking throws a
     * LinkageError, that error is cached, so later calls rethrow it instead of retrying.
     * invokeExact needs the static argument types here to equal callType1 exactly.
     */
    private static void linkSite0(Object receiver, int first, int second, int third, int fourth)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if(linker == null)
            try
            {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), new Object[] {
                    java.lang.invoke.MethodHandles.lookup(), "", callType1(), ""
                }), null);
            }
            catch(java.lang.LinkageError error)
            {
                linker = CallSiteLinker.keep(0, null, error);
            }
        try
        {
            ((java.lang.invoke.CallSite)linker.get()).getTarget().invokeExact(receiver, first, second, third, fourth);
        }
        catch(Throwable throwable)
        {
            // pass rethrows whatever the target threw without wrapping it.
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle of Simple's static bootstrap method, which all ten sites share. A
     * lookup failure is stored as the matching LinkageError. Each site's catch then caches that
     * same error in its own cell.
     */
    private static MethodHandle bootstrapHandle()
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if(linker == null)
            try
            {
                linker = CallSiteLinker.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(Simple.class, "", bootstrapType()), null);
            }
            catch(ReflectiveOperationException exception)
            {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(exception));
            }
            catch(LinkageError error)
            {
                linker = CallSiteLinker.keep(1, null, error);
            }
        return (MethodHandle)linker.get();
    }

    /**
     * Must match bootstrap's parameters: Lookup, String, MethodType and String, returning Object.
     */
    private static MethodType bootstrapType()
    {
        return MethodType.methodType(Object.class, new Class[] {
            MethodHandles.Lookup.class, String.class, MethodType.class, String.class
        });
    }

    /**
     * Used only by linkSite0; it has to equal the invokeExact signature there: (Object, int, int,
     * int, int) returning void.
     */
    private static MethodType callType1()
    {
        return MethodType.methodType(Void.TYPE, new Class[] {
            Object.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE
        });
    }

    /**
     * Follows linkSite0's pattern with cell 2 and callType2: a receiver plus one Object argument.
     */
    private static void linkSite1(Object receiver, Object first)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if(linker == null)
            try
            {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), new Object[] {
                    java.lang.invoke.MethodHandles.lookup(), "", callType2(), ""
                }), null);
            }
            catch(java.lang.LinkageError error)
            {
                linker = CallSiteLinker.keep(2, null, error);
            }
        try
        {
            ((java.lang.invoke.CallSite)linker.get()).getTarget().invokeExact(receiver, first);
        }
        catch(Throwable throwable)
        {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * (Object, Object) returning void, shared by linkSite1 and linkSite8.
     */
    private static MethodType callType2()
    {
        return MethodType.methodType(Void.TYPE, new Class[] {
            Object.class, Object.class
        });
    }

    /**
     * Cell 3 with callType3. linkSite2 to linkSite7 share this type but each has its own cell, 3
     * to 8, and so its own bootstrap result.
     */
    private static void linkSite2(Object receiver, Object first, Object second)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if(linker == null)
            try
            {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), new Object[] {
                    java.lang.invoke.MethodHandles.lookup(), "", callType3(), ""
                }), null);
            }
            catch(java.lang.LinkageError error)
            {
                linker = CallSiteLinker.keep(3, null, error);
            }
        try
        {
            ((java.lang.invoke.CallSite)linker.get()).getTarget().invokeExact(receiver, first, second);
        }
        catch(Throwable throwable)
        {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodType callType3()
    {
        return MethodType.methodType(Void.TYPE, new Class[] {
            Object.class, Object.class, Object.class
        });
    }

    /**
     * Cell 4; otherwise identical to linkSite2.
     */
    private static void linkSite3(Object receiver, Object first, Object second)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if(linker == null)
            try
            {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), new Object[] {
                    java.lang.invoke.MethodHandles.lookup(), "", callType3(), ""
                }), null);
            }
            catch(java.lang.LinkageError error)
            {
                linker = CallSiteLinker.keep(4, null, error);
            }
        try
        {
            ((java.lang.invoke.CallSite)linker.get()).getTarget().invokeExact(receiver, first, second);
        }
        catch(Throwable throwable)
        {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 5; otherwise identical to linkSite2.
     */
    private static void linkSite4(Object receiver, Object first, Object second)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if(linker == null)
            try
            {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), new Object[] {
                    java.lang.invoke.MethodHandles.lookup(), "", callType3(), ""
                }), null);
            }
            catch(java.lang.LinkageError error)
            {
                linker = CallSiteLinker.keep(5, null, error);
            }
        try
        {
            ((java.lang.invoke.CallSite)linker.get()).getTarget().invokeExact(receiver, first, second);
        }
        catch(Throwable throwable)
        {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 6; otherwise identical to linkSite2.
     */
    private static void linkSite5(Object receiver, Object first, Object second)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if(linker == null)
            try
            {
                linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), new Object[] {
                    java.lang.invoke.MethodHandles.lookup(), "", callType3(), ""
                }), null);
            }
            catch(java.lang.LinkageError error)
            {
                linker = CallSiteLinker.keep(6, null, error);
            }
        try
        {
            ((java.lang.invoke.CallSite)linker.get()).getTarget().invokeExact(receiver, first, second);
        }
        catch(Throwable throwable)
        {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 7; otherwise identical to linkSite2.
     */
    private static void linkSite6(Object receiver, Object first, Object second)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if(linker == null)
            try
            {
                linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), new Object[] {
                    java.lang.invoke.MethodHandles.lookup(), "", callType3(), ""
                }), null);
            }
            catch(java.lang.LinkageError error)
            {
                linker = CallSiteLinker.keep(7, null, error);
            }
        try
        {
            ((java.lang.invoke.CallSite)linker.get()).getTarget().invokeExact(receiver, first, second);
        }
        catch(Throwable throwable)
        {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 8; otherwise identical to linkSite2.
     */
    private static void linkSite7(Object receiver, Object first, Object second)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if(linker == null)
            try
            {
                linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), new Object[] {
                    java.lang.invoke.MethodHandles.lookup(), "", callType3(), ""
                }), null);
            }
            catch(java.lang.LinkageError error)
            {
                linker = CallSiteLinker.keep(8, null, error);
            }
        try
        {
            ((java.lang.invoke.CallSite)linker.get()).getTarget().invokeExact(receiver, first, second);
        }
        catch(Throwable throwable)
        {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 9 with callType2: the frame plus one Object argument.
     */
    private static void linkSite8(Object receiver, Object first)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if(linker == null)
            try
            {
                linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), new Object[] {
                    java.lang.invoke.MethodHandles.lookup(), "", callType2(), ""
                }), null);
            }
            catch(java.lang.LinkageError error)
            {
                linker = CallSiteLinker.keep(9, null, error);
            }
        try
        {
            ((java.lang.invoke.CallSite)linker.get()).getTarget().invokeExact(receiver, first);
        }
        catch(Throwable throwable)
        {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 10, the last of the eleven; callType4 takes only the receiver.
     */
    private static void linkSite9(Object receiver)
    {
        CallSiteLinker linker = CallSiteLinker.cells.get(10);
        if(linker == null)
            try
            {
                linker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), new Object[] {
                    java.lang.invoke.MethodHandles.lookup(), "", callType4(), ""
                }), null);
            }
            catch(java.lang.LinkageError error)
            {
                linker = CallSiteLinker.keep(10, null, error);
            }
        try
        {
            ((java.lang.invoke.CallSite)linker.get()).getTarget().invokeExact(receiver);
        }
        catch(Throwable throwable)
        {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodType callType4()
    {
        return MethodType.methodType(Void.TYPE, new Class[] {
            Object.class
        });
    }

    /**
     * Holds one link result per cell, either a value or a LinkageError. In the code shown, a cell
     * is only ever set from empty, so the first result stays for the life of the class.
     */
    private static final class CallSiteLinker
    {

        // runs the bootstrap method and checks that the call site has the requested type
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                // arguments[2] is the MethodType the caller requested, so a target of any other
                // type is rejected here even if it could be adapted.
                if(!((java.lang.invoke.CallSite)made).getTarget().type().equals(arguments[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return made;
            }
            catch(Error error)
            {
                // Errors such as BootstrapMethodError pass through as they are; any other
                // throwable becomes the cause of a new BootstrapMethodError.
                throw error;
            }
            catch(Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires at least two parameters with Lookup first. It invokes the bootstrap and passes
         * the result through identity for the Class in arguments[2], which casts the result to
         * that type or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error)
            {
                throw error;
            }
            catch(Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Converts a reflective failure into a LinkageError. A LinkageError cause is returned
         * directly. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException exception)
        {
            if(exception.getCause() instanceof LinkageError)
                return (LinkageError)exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if(exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if(exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if(exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Unchecked, erased cast, so the throwable leaves unwrapped even if it is checked; the
         * return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable)
            throws T
        {
            throw (T)throwable;
        }

        /**
         * Rethrows the cached LinkageError on every call, so a failed link fails the same way each
         * time.
         */
        Object get()
        {
            if(error != null)
                throw error;
            else
                return value;
        }

        /**
         * compareAndSet installs a holder only into an empty cell. When threads race, the first
         * result wins, and every thread re-reads the cell and returns that winner.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        CallSiteLinker(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        final Object value;
        final LinkageError error;
        /**
         * Eleven slots: index 1 holds the bootstrap handle, and indices 0 and 2 to 10 hold the
         * call sites.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(11);
    }

}

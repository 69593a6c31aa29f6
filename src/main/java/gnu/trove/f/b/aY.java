/*
 * Cursor over the parallel arrays of an aW. a() reads the char at position c from d.b, aN_() reads
 * the float at the same position from d.v, and a(float) overwrites that float. remove() compares
 * the inherited counter b with an int fetched through a lazily linked call site, then runs two
 * more linked calls, with a fourth in a finally block. Each call site is resolved once through
 * bootstrap(), and the result, or the error from linking it, is cached per slot in Linkage.cells.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.d.n;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class aY extends J
        implements n
{
    /**
     * The aW whose arrays b and v this cursor reads and writes. It is the first constructor
     * argument; the second goes to J.
     */
    final aW d;

    aY(aW map, aW map2)
    {
        // Only map2 reaches the superclass, so d and J's object may differ. d is indexed with the
        // position c that J maintains.
        super(map2);
        this.d = map;
    }

    public void c()
    {
        // Delegates entirely to the inherited b(); no state of this class changes here.
        b();
    }

    public char a()
    {
        // No bounds check: a position outside d.b surfaces as ArrayIndexOutOfBoundsException.
        return d.b[c];
    }

    public float aN_()
    {
        return d.v[c];
    }

    public float a(float f)
    {
        // The old value is read before the write so it can be returned. For example, with 2.5f in
        // the slot and f = 4.0f, the call returns 2.5f and the slot then holds 4.0f.
        float f1 = aN_();
        d.v[c] = f;
        return f1;
    }

    public void remove()
    {
        // Guard first: if b differs from the int the linked call returns for a, nothing is removed
        // and ConcurrentModificationException is thrown.
        if (b != aY.currentModCount(a))
            throw new ConcurrentModificationException();
        try {
            // The call with a runs before removeAt. setIterating(a, false) in the finally block
            // runs even if either of them throws.
            aY.beginRemove(a);
            aY.removeAt(d, c);
        }
        finally {
            aY.setIterating(a, false);
        }
        // Reached only when both linked calls return normally; after an exception b is left
        // unchanged.
        b--;
    }

    private static final int currentModCount(Object obj)
    {
        // Slot 0 caches this call site. The first caller links it and later calls reuse it,
        // including a cached LinkageError, which get() rethrows on each call.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null)
            try {
                // The requested type (Object)int must exactly match the invokeExact below. A
                // different cast or argument type would fail with WrongMethodTypeException.
                linkage = Linkage.keep(0, Linkage.site(aY.bootstrapHandle(), MethodHandles.lookup(), "", aY.intOfObjectType(), ""), null);
            } catch (LinkageError linkageerror) {
                linkage = Linkage.keep(0, null, linkageerror);
            }
        try {
            return (int) ((CallSite)linkage.get()).getTarget().invokeExact(obj);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static final MethodHandle bootstrapHandle()
    {
        // Slot 1 caches the handle to bootstrap itself, which slots 0 and 2 to 4 use to link.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null)
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(aY.class, "", aY.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveoperationexception) {
                // failure() turns a reflective exception into a matching LinkageError so it can be
                // cached like any other link error.
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveoperationexception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        return (MethodHandle)linkage.get();
    }

    private static final MethodType bootstrapType()
    {
        return MethodType.methodType(Object.class, new Class[] {
                MethodHandles.Lookup.class, String.class, MethodType.class, String.class
        });
    }

    private static final MethodType intOfObjectType()
    {
        return MethodType.methodType(Integer.TYPE, new Class[] {
                Object.class
        });
    }

    private static final void beginRemove(Object obj)
    {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null)
            try {
                linkage = Linkage.keep(2, Linkage.site(aY.bootstrapHandle(), MethodHandles.lookup(), "", aY.voidOfObjectType(), ""), null);
            } catch (LinkageError linkageerror) {
                linkage = Linkage.keep(2, null, linkageerror);
            }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(obj);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static final MethodType voidOfObjectType()
    {
        return MethodType.methodType(Void.TYPE, new Class[] {
                Object.class
        });
    }

    private static final void removeAt(Object obj, int i)
    {
        // Slot 3 has type (Object,int)void. d is passed through the Object parameter, so the exact
        // type still matches.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null)
            try {
                linkage = Linkage.keep(3, Linkage.site(aY.bootstrapHandle(), MethodHandles.lookup(), "", aY.voidOfObjectIntType(), ""), null);
            } catch (LinkageError linkageerror) {
                linkage = Linkage.keep(3, null, linkageerror);
            }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(obj, i);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static final MethodType voidOfObjectIntType()
    {
        return MethodType.methodType(Void.TYPE, new Class[] {
                Object.class, Integer.TYPE
        });
    }

    private static final void setIterating(Object obj, boolean flag)
    {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null)
            try {
                linkage = Linkage.keep(4, Linkage.site(aY.bootstrapHandle(), MethodHandles.lookup(), "", aY.voidOfObjectBooleanType(), ""), null);
            } catch (LinkageError linkageerror) {
                linkage = Linkage.keep(4, null, linkageerror);
            }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(obj, flag);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static final MethodType voidOfObjectBooleanType()
    {
        return MethodType.methodType(Void.TYPE, new Class[] {
                Object.class, Boolean.TYPE
        });
    }

    // Decodes the call-site data in s1 with a key taken from s and resolves the target method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType mt, String s1)
    {
        // The loop body runs at most once: flag is set true at its start, so a caught exception
        // makes continue leave the loop. The method then throws a BootstrapMethodError with no
        // cause attached.
        Exception exception;
        boolean flag;
        flag = false;
        Object obj = null;
        exception = null;
        while (!flag)
        {
            MethodHandle methodhandle;
            Class class1;
            try {
                flag = true;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                // The key comes from the first eight chars of s, two per int, with the odd-indexed
                // char in the high half. A shorter s throws inside the try and ends in the
                // BootstrapMethodError.
                int keys[] = new int[4];
                char nameChars[] = s.toCharArray();
                keys[0] = nameChars[1] << 16 | nameChars[0];
                keys[1] = nameChars[3] << 16 | nameChars[2];
                keys[2] = nameChars[5] << 16 | nameChars[4];
                keys[3] = nameChars[7] << 16 | nameChars[6];
                char chars[] = s1.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++)
                {
                    // At positions 0, 8, 16 and so on, the running state h0..h3 is stirred with 48
                    // rounds. The state is never reset, so each block depends on all earlier ones.
                    if (index % 8 == 0)
                    {
                        for (int round = 0; round <= 47; round++)
                        {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (keys[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (keys[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (keys[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (keys[round % 4] + round);
                        }
                    }
                    // Positions cycle through h0's high half, h1's low bits, h2's high half and
                    // h3's low bits, twice per block. For example, index 9 gives 9 % 8 = 1, so
                    // that char is XORed with the low 16 bits of h1 after the second stirring.
                    switch (index % 8)
                    {
                    case 0: // '\0'
                        chars[index] = (char)(chars[index] ^ h0 >> 16);
                        break;

                    case 1: // '\001'
                        chars[index] = (char)(chars[index] ^ h1);
                        break;

                    case 2: // '\002'
                        chars[index] = (char)(chars[index] ^ h2 >> 16);
                        break;

                    case 3: // '\003'
                        chars[index] = (char)(chars[index] ^ h3);
                        break;

                    case 4: // '\004'
                        chars[index] = (char)(chars[index] ^ h0 >> 16);
                        break;

                    case 5: // '\005'
                        chars[index] = (char)(chars[index] ^ h1);
                        break;

                    case 6: // '\006'
                        chars[index] = (char)(chars[index] ^ h2 >> 16);
                        break;

                    case 7: // '\007'
                        chars[index] = (char)(chars[index] ^ h3);
                        break;
                    }
                }

                // Decoded layout: chars[0] picks the lookup kind and chars[1] is the class-name
                // length n, with the class name starting at index 2. chars[n+2] is the method-name
                // length m, the method name starts at n+3, and the rest is a method descriptor.
                // For example, n = 5 and m = 3 put the method name at 8..10 and the descriptor
                // from 11 to the end.
                class1 = Class.forName(new String(chars, 2, chars[1]));
                switch (chars[0])
                {
                case '\u00b8':
                    methodhandle = lookup.findStatic(class1, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aY.class.getClassLoader()));
                    break;

                default:
                    methodhandle = lookup.findVirtual(class1, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aY.class.getClassLoader()));
                    break;
                }
                // asType adapts the handle to mt, the type the call site requested, which is what
                // Linkage.site later checks against.
                obj = methodhandle.asType(mt);
            } catch (Exception exception2) {
                exception = exception2;
                continue;
            }
            return new ConstantCallSite((MethodHandle)obj);
        }
        Exception exception1 = exception;
        throw new BootstrapMethodError();
    }

    // Holds a lazily linked value, or the error raised while linking it, per call-site slot.
    private static final class Linkage
    {

        /**
         * A non-null error means linking failed, and get() throws it instead of returning value.
         */
        final LinkageError error;
        final Object value;
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        Linkage(Object obj, LinkageError linkageerror)
        {
            value = obj;
            error = linkageerror;
        }

        static Linkage keep(int i, Object obj, LinkageError linkageerror)
        {
            // compareAndSet keeps whichever entry arrives first. A thread that loses the race
            // reads back the stored winner, so all callers share one result.
            cells.compareAndSet(i, null, new Linkage(obj, linkageerror));
            return cells.get(i);
        }

        Object get()
        {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle methodhandle, Object... args)
        {
            try {
                // The args are passed in order to the bootstrap handle, so args[2] is the
                // requested MethodType.
                Object obj = methodhandle.invokeWithArguments(args);
                if (!(obj instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)obj).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return obj;
            }
            catch (Error error1) {
                throw error1;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodhandle, Object... args)
        {
            try {
                // Requires at least two parameters with Lookup first. The invocation's result is
                // passed through an identity handle for the class in args[2], which checks it
                // against that type.
                if (methodhandle.type().parameterCount() < 2 || methodhandle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class)args[2]).invoke(methodhandle.invokeWithArguments(args));
            }
            catch (Error error1) {
                throw error1;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveoperationexception)
        {
            // A LinkageError cause is returned as is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
            // IncompatibleClassChangeError.
            if (reflectiveoperationexception.getCause() instanceof LinkageError)
                return (LinkageError)reflectiveoperationexception.getCause();
            IncompatibleClassChangeError incompatibleclasschangeerror = new IncompatibleClassChangeError(reflectiveoperationexception.getMessage());
            if (reflectiveoperationexception instanceof IllegalAccessException)
                incompatibleclasschangeerror = new IllegalAccessError(reflectiveoperationexception.getMessage());
            if (reflectiveoperationexception instanceof NoSuchMethodException)
                incompatibleclasschangeerror = new NoSuchMethodError(reflectiveoperationexception.getMessage());
            if (reflectiveoperationexception instanceof NoSuchFieldException)
                incompatibleclasschangeerror = new NoSuchFieldError(reflectiveoperationexception.getMessage());
            // The new error's cause is the original cause when there is one; otherwise it is the
            // exception itself.
            incompatibleclasschangeerror.initCause(reflectiveoperationexception.getCause() != null ? ((Throwable) (reflectiveoperationexception.getCause())) : ((Throwable) (reflectiveoperationexception)));
            return incompatibleclasschangeerror;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
        {
            // The unchecked cast to T lets a checked throwable escape without a throws clause. The
            // RuntimeException return type is never produced and only lets callers write throw
            // pass(t).
            throw (T)throwable;
        }

    }

}

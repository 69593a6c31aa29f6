/*
 * Iterates over a bV view without allowing writes. The constructor gets an inner iterator by
 * passing the bV to sourceSite and calling g() on the gnu.trove.f.ai it returns. After that, a(),
 * ea_(), c() and hasNext() forward to the inner iterator, while a(int) and remove() throw
 * UnsupportedOperationException. sourceSite links a method handle once per class through the same
 * lazily filled, atomically cached slot scheme that bV uses, here with two slots.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bW implements gnu.trove.d.aq {
    /**
     * The view this iterator was created for; it is the object handed to sourceSite.
     */
    final bV outer;
    /**
     * Inner iterator that every read and hasNext call delegates to; it is assigned once, during
     * construction.
     */
    gnu.trove.d.aq iterator;

    bW(bV outer) {
        this.outer = outer;
        // Linking happens at construction, so a linkage failure is thrown from new bW rather than
        // from a later hasNext or read.
        this.iterator = sourceSite(this.outer).g();
    }

    @Override
    public short a() {
        return iterator.a();
    }

    @Override
    public int ea_() {
        return iterator.ea_();
    }

    @Override
    public void c() {
        iterator.c();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public int a(int v) {
        // Throws, so no value can be written through this iterator.
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        // Throws, so no entry can be removed through this iterator.
        throw new UnsupportedOperationException();
    }


    // Decodes the call-site descriptor in info with a key taken from name and resolves its target.
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String info)
    {
        int unusedFlag = 0;
        Object unusedResult = null;
        int state = 0;
        Exception ex = null;

        // state is set to 2 inside the try, so the loop runs one pass at most. An exception skips
        // to the BootstrapMethodError after the loop, and success returns directly.
        while (state == 0)
        {
            java.lang.invoke.MethodHandle target;
            try
            {
                state = 2;

                int w = 0;
                int z = 0;
                int y = 0;
                int x = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // Builds the four key words from the first eight chars of name, two chars per word
                // with the higher index shifted left 16. For example, chars 0x61 and 0x62 give
                // 0x00620061.
                key[0] = (nameChars[1] << 16) | nameChars[0];
                key[1] = (nameChars[3] << 16) | nameChars[2];
                key[2] = (nameChars[5] << 16) | nameChars[4];
                key[3] = (nameChars[7] << 16) | nameChars[6];

                char[] chars = info.toCharArray();
                int length = chars.length;

                // Decodes info in place, one block of eight chars at a time. The four running
                // words w, z, x, y are stirred 48 rounds with the key before each block, and each
                // char is XORed with 16 bits of one of them.
                for (int index = 0; index<length; index++)
                {
                    if ((index % 8) == 0)
                    {
                        for (int i = 0; i<=47; i++)
                        {
                            z += w + ((w << 6) ^ (w >> 8)) + (key[i % 4] + i);
                            w += z + ((z << 6) ^ (z >> 8)) + (key[i % 4] + i);
                            x += y + ((y << 6) ^ (y >> 8)) + (key[i % 4] + i);
                            y += x + ((x << 6) ^ (x >> 8)) + (key[i % 4] + i);
                        }
                    }

                    // Even slots take the top half of w (0 and 4) or y (2 and 6). Odd slots take
                    // the low bits of z (1 and 5) or x (3 and 7), truncated by the char cast.
                    switch (index % 8)
                    {
                        case 0:
                            chars[index] = ((char)((w >> 16) ^ chars[index]));
                            break;
                        case 1:
                            chars[index] = ((char)(z ^ chars[index]));
                            break;
                        case 2:
                            chars[index] = ((char)((y >> 16) ^ chars[index]));
                            break;
                        case 3:
                            chars[index] = ((char)(x ^ chars[index]));
                            break;
                        case 4:
                            chars[index] = ((char)((w >> 16) ^ chars[index]));
                            break;
                        case 5:
                            chars[index] = ((char)(z ^ chars[index]));
                            break;
                        case 6:
                            chars[index] = ((char)((y >> 16) ^ chars[index]));
                            break;
                        case 7:
                            chars[index] = ((char)(x ^ chars[index]));
                            break;
                    }
                }

                // chars[1] gives the class-name length. Method-name length, method name and
                // descriptor follow after that name, and the descriptor runs to the end of the
                // array.
                Class owner = Class.forName(new String(chars, 2, chars[1]));

                java.lang.invoke.MethodHandle handle;
                // Only 0xb8 leads to findStatic; every other value leads to findVirtual.
                switch (chars[0])
                {
                    case 0xb8:
                        handle = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType
                                .fromMethodDescriptorString(
                                    new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    bW.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType
                                .fromMethodDescriptorString(
                                    new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    bW.class.getClassLoader()));
                        break;
                }
                // Converts the handle to the call-site type given by the caller; conversion fails
                // with an exception if the types cannot be adapted.
                target = handle.asType(type);
            }
            catch (Exception caught) {
                ex = caught;
                continue;
            }
            return new ConstantCallSite(target);
        }
        Exception exception = ex;
        throw new java.lang.BootstrapMethodError();
    }


    /**
     * Links slot 0 once and then calls its target with source; the result is cast to the map type
     * whose g() supplies the inner iterator.
     */
    private static gnu.trove.f.ai sourceSite(Object source)
    {
        final int cell = 0;
        // A cached slot is used as is, whether it holds a call site or a failure; a stored failure
        // is thrown again by get().
        CallSiteLinkage cs = CallSiteLinkage.cells.get(cell);
        if (cs == null)
        {
            try
            {
                cs = CallSiteLinkage.keep(cell,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    sourceSiteType(), ""), null);
            }
            catch (LinkageError e) {
                cs = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try
        {
            // The Object parameter and the cast give exactly the (Object) returning gnu.trove.f.ai
            // shape that invokeExact checks against sourceSiteType.
            return (gnu.trove.f.ai)((CallSite) cs.get()).getTarget().invokeExact(source);
        }
        catch (Throwable t) {
            // Any throwable from the target propagates unchanged, without a wrapper.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 1 holds the handle to this class's bootstrap. A reflective failure is converted to a
     * LinkageError and cached like any other failure.
     */
    private static MethodHandle bootstrapHandle() {
        final int cell = 1;
        CallSiteLinkage cs = CallSiteLinkage.cells.get(cell);
        if (cs == null)
        {
            try {
                Object o = MethodHandles.lookup().findStatic(bW.class, "", bootstrapType());
                cs = CallSiteLinkage.keep(cell, o, null);
            } catch (ReflectiveOperationException e) {
                cs = CallSiteLinkage.keep(cell, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cs = CallSiteLinkage.keep(cell, null, e);
            }
        }
        return (MethodHandle) cs.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType sourceSiteType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(gnu.trove.f.ai.class, params);
    }

    private static final class CallSiteLinkage
    {
        /**
         * Two slots here: 0 for the source site and 1 for the bootstrap handle.
         */
        final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(2);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int index, Object v, LinkageError e) {
            // Only the first entry stored for a slot survives. Every caller, including one that
            // lost the race, returns that stored entry.
            cells.compareAndSet(index, null, new CallSiteLinkage(v, e));
            return cells.get(index);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Calls the bootstrap and accepts only a CallSite whose target type equals args[2]. Errors
         * are rethrown, and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object site = bootstrapMethod.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 ||
                    bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity(Class.class.cast(args[2])).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * A LinkageError cause is returned directly. Otherwise the exception is mapped to
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
         * IncompatibleClassChangeError, with a cause attached.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError lnk = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                lnk = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                lnk = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                lnk = new NoSuchFieldError(ex.getMessage());
            lnk.initCause(ex.getCause() == null ? ex : ex.getCause());
            return lnk;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}

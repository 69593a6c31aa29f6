/*
 * Combines several escape translators so that, at each input position, the first one that consumes
 * characters does the work. The per-translator calls and the array setup go through call sites
 * that are linked on first use. Each call helper reads its slot in a shared three-cell table,
 * links through the bootstrap method if the slot is empty, and then invokes the cached target with
 * invokeExact. The bootstrap method decodes a descriptor string with a key to find the owner
 * class, the method name and the method type, and wraps the resolved handle in a constant call
 * site. A linking failure is cached in the same slot and rethrown on every later call.
 */
package org.a.a.c.h.escape;

import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AggregateTranslator extends CharSequenceTranslator {

    /**
     * Fixed at construction; the order of entries is the order in which translateAt tries them.
     */
    private final CharSequenceTranslator[] translators;

    public AggregateTranslator(CharSequenceTranslator... translators) {
        // The linked target's result is cast to CharSequenceTranslator[], so it must have that
        // runtime array type, or construction fails with ClassCastException.
        this.translators = (CharSequenceTranslator[]) (Object[]) AggregateTranslator.toTranslatorArray(((Object[]) (translators)));
    }

    @Override
    public int translateAt(CharSequence input, int index, Writer out) {
        CharSequenceTranslator[] arr$ = translators;
        int len$ = arr$.length;
        // Tries each translator at the same index and returns the first nonzero count at once, so
        // later translators never see that position; an empty array, or all translators returning
        // zero, yields 0.
        for(int i$ = 0; i$ < len$; i$++) {
            CharSequenceTranslator translator = arr$[i$];
            // Arguments are widened to Object because the call site is invoked with invokeExact,
            // which needs exactly the type built by translateOneType.
            int consumed = AggregateTranslator.translateOne(((Object) (translator)), ((Object) (input)), index, ((Object) (out)));
            if(consumed != 0)
                return consumed;
        }
        return 0;
    }

    // Decodes the call-site descriptor in data with the key and resolves the target method handle.
    private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String key, java.lang.invoke.MethodType type, java.lang.String data)
    {
        // state is set to 2 before any work, so the loop body runs once: a caught exception skips
        // the return and falls out to BootstrapMethodError.
        int state = 0;
        while(state == 0)
        {
            MethodHandle mh;
            try
            {
                state = 2;
                int b0 = 0;
                int b1 = 0;
                int b2 = 0;
                int b3 = 0;
                int acc[] = new int[4];
                char keyChars[] = key.toCharArray();
                // Packs pairs of key characters into four ints, with the higher-index char in the
                // top 16 bits; e.g. chars 0x41 and 0x42 at positions 0 and 1 give acc[0] =
                // 0x00420041. The key needs at least eight characters, otherwise indexing fails
                // and the exception path is taken.
                acc[0] = keyChars[1] << 16 | keyChars[0];
                acc[1] = keyChars[3] << 16 | keyChars[2];
                acc[2] = keyChars[5] << 16 | keyChars[4];
                acc[3] = keyChars[7] << 16 | keyChars[6];
                char chars[] = data.toCharArray();
                int len$ = chars.length;
                for(int i = 0; i < len$; i++)
                {
                    // At the start of each 8-char block the four state words are remixed for 48
                    // rounds; they are never reset, so each block's keystream depends on all
                    // earlier blocks.
                    if(i % 8 == 0)
                    {
                        for(int k = 0; k <= 47; k++)
                        {
                            b1 += b0 + ((b0 << 6) ^ b0 >> 8) + (acc[k % 4] + k);
                            b0 += b1 + ((b1 << 6) ^ b1 >> 8) + (acc[k % 4] + k);
                            b3 += b2 + ((b2 << 6) ^ b2 >> 8) + (acc[k % 4] + k);
                            b2 += b3 + ((b3 << 6) ^ b3 >> 8) + (acc[k % 4] + k);
                        }

                    }
                    // Within a block, positions 0 and 4 use the high half of b0, 1 and 5 the low
                    // half of b1, 2 and 6 the high half of b2, and 3 and 7 the low half of b3; the
                    // data is decoded in place.
                    switch(i % 8)
                    {
                    case 0:
                        chars[i] = (char)((char)(b0 >> 16) ^ chars[i]);
                        break;

                    case 1:
                        chars[i] = (char)((char)b1 ^ chars[i]);
                        break;

                    case 2:
                        chars[i] = (char)((char)(b2 >> 16) ^ chars[i]);
                        break;

                    case 3:
                        chars[i] = (char)((char)b3 ^ chars[i]);
                        break;

                    case 4:
                        chars[i] = (char)((char)(b0 >> 16) ^ chars[i]);
                        break;

                    case 5:
                        chars[i] = (char)((char)b1 ^ chars[i]);
                        break;

                    case 6:
                        chars[i] = (char)((char)(b2 >> 16) ^ chars[i]);
                        break;

                    case 7:
                        chars[i] = (char)((char)b3 ^ chars[i]);
                        break;

                    default:
                        break;
                    }
                }

                // Decoded layout: chars[0] selects the lookup kind, chars[1] is the owner name
                // length n, then the owner name, then at n+2 the method name length m, then the
                // method name, and the remaining chars form the method descriptor. E.g. with n = 5
                // and m = 3, the owner is chars 2 to 6, the method name chars 8 to 10, and the
                // descriptor runs from 11 to the end.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle resolved;
                // One specific leading char selects a static lookup; any other value selects a
                // virtual lookup, whose handle takes the receiver as its first parameter.
                switch(chars[0])
                {
                case '\u00b8':
                    resolved = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), AggregateTranslator.class.getClassLoader()));
                    break;

                default:
                    resolved = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), AggregateTranslator.class.getClassLoader()));
                    break;
                }
                // Adapts the handle to the call site's type, such as the Object parameters from
                // translateOneType; an unconvertible type throws and ends in BootstrapMethodError.
                mh = resolved.asType(type);
            }
            catch(Exception e)
            {
                continue;
            }
            return new ConstantCallSite(mh);
        }
        throw new BootstrapMethodError();
    }


    private static java.lang.Object[] toTranslatorArray(java.lang.Object translators[])
    {
        // Cell 0 holds the linked site for this helper; a failed link is stored too, so every
        // later call rethrows the same LinkageError instead of retrying.
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
        if(linkage == null)
            try
            {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", toTranslatorArrayType(), ""), null);
            }
            catch(java.lang.LinkageError error)
            {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        try
        {
            // Checked throwables from invokeExact are rethrown unchanged through pass.
            return (java.lang.Object[])((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(translators);
        }
        catch(java.lang.Throwable t)
        {
            throw CallSiteLinkage.pass(t);
        }
    }


    private static java.lang.invoke.MethodHandle bootstrapHandle()
    {
        // Cell 1 caches the handle to the bootstrap method, which both call helpers share.
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
        if(linkage == null)
            try
            {
                linkage = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(AggregateTranslator.class, "", bootstrapType()), null);
            }
            catch(java.lang.ReflectiveOperationException e)
            {
                // A reflective failure is converted to the matching LinkageError so that it fits
                // the cached error slot.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            }
            catch(java.lang.LinkageError e)
            {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        return (java.lang.invoke.MethodHandle)linkage.get();
    }


    private static java.lang.invoke.MethodType bootstrapType()
    {
        java.lang.Class<?> ptypes[] = {
            java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class
        };
        return MethodType.methodType(java.lang.Object.class, ptypes);
    }


    private static java.lang.invoke.MethodType toTranslatorArrayType()
    {
        java.lang.Class<?> ptypes[] = {
            java.lang.Object[].class
        };
        return MethodType.methodType(java.lang.Object[].class, ptypes);
    }


    private static int translateOne(java.lang.Object arg0, java.lang.Object arg1, int arg2, java.lang.Object arg3)
    {
        // Cell 2 holds the single call site that translateAt uses for every translator; it is
        // linked once, on first use.
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
        if(linkage == null)
            try
            {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", translateOneType(), ""), null);
            }
            catch(java.lang.LinkageError error)
            {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        try
        {
            return (int)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        }
        catch(java.lang.Throwable t)
        {
            throw CallSiteLinkage.pass(t);
        }
    }


    private static java.lang.invoke.MethodType translateOneType()
    {
        java.lang.Class<?> ptypes[] = {
            java.lang.Object.class, java.lang.Object.class, Integer.TYPE, java.lang.Object.class
        };
        return MethodType.methodType(Integer.TYPE, ptypes);
    }


    private static final class CallSiteLinkage
    {

        /**
         * Holds the linked result when error is null; get rethrows error when it is set.
         */
        final java.lang.Object value;
        final java.lang.LinkageError error;
        /**
         * One cell per linked item: 0 for the array helper, 1 for the bootstrap handle, 2 for the
         * per-translator call.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);


        CallSiteLinkage(java.lang.Object value, java.lang.LinkageError error)
        {
            this.value = value;
            this.error = error;
        }


        static CallSiteLinkage keep(int cell, java.lang.Object value, java.lang.LinkageError error)
        {
            // compareAndSet keeps the first stored entry, so threads racing to link all end up
            // using the same one; the cell is read back rather than returning the new object.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }


        java.lang.Object get()
        {
            if(error != null)
                throw error;
            else
                return value;
        }


        static java.lang.Object site(java.lang.invoke.MethodHandle bsm, java.lang.Object... arguments)
        {
            try
            {
                java.lang.Object result = bsm.invokeWithArguments(arguments);
                if(!(result instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                // arguments[2] is the expected MethodType, so a site whose target type differs is
                // rejected here, before invokeExact could fail on it.
                if(!((CallSite)result).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            }
            catch(java.lang.Error e)
            {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            }
            catch(java.lang.Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }


        static java.lang.Object constant(java.lang.invoke.MethodHandle bsm, java.lang.Object... arguments)
        {
            try
            {
                // Requires a bootstrap method whose first parameter is a Lookup; the result passes
                // through an identity handle for the class in arguments[2], which casts it to that
                // type.
                if(bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((java.lang.Class<?>)arguments[2]).invoke(bsm.invokeWithArguments(arguments));
            }
            catch(java.lang.Error e)
            {
                throw e;
            }
            catch(java.lang.Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }


        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException exception)
        {
            // A LinkageError cause is returned directly; otherwise the error type follows the
            // exception class, defaulting to IncompatibleClassChangeError, and keeps the original
            // cause or the exception itself.
            if(exception.getCause() instanceof java.lang.LinkageError)
                return (java.lang.LinkageError)exception.getCause();
            java.lang.LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if(exception instanceof java.lang.IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if(exception instanceof java.lang.NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if(exception instanceof java.lang.NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return error;
        }


        /**
         * The unchecked cast to T lets any throwable, checked or not, leave without a throws
         * clause at the call site; the method never returns, and its RuntimeException return type
         * lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable exception)
        throws T
        {
            throw (T) exception;
        }
    }

}

/*
 * Answers accept by calling through a method handle that is linked lazily at run time instead of
 * calling a method directly. accept goes to acceptSite, which on first use gets a handle to the
 * static bootstrap method from bootstrapHandle, runs it through CallSiteLinker.site to build a
 * CallSite of type (Object)boolean, and stores the result in slot 0 of a shared
 * AtomicReferenceArray; the bootstrap handle is kept in slot 1. bootstrap decodes a character
 * string with a key taken from its name argument, resolves the class, method name and descriptor
 * it yields, and wraps the handle it finds in a ConstantCallSite. Linking failures are cached just
 * like successes, so every later call rethrows the same LinkageError.
 */
package org.mirezo.io.filecheck.filter;

import java.io.File;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DelegatingFilter extends  FileFilterBase implements Serializable
{
    /**
     * One shared filter object; it is stateless, so a single instance can serve all callers.
     */
    public static final FileFilter2 instance = new org.mirezo.io.filecheck.filter.DelegatingFilter();

    /**
     * Points to the very same object as instance, not a second filter.
     */
    public static final FileFilter2 defaultInstance = instance;


    /**
     * Protected so that outside code reaches the filter through the static fields, while
     * subclasses can still extend it.
     */
    protected DelegatingFilter()
    {
    }

    @Override
    public boolean accept(File file)
    {
        // The boolean comes entirely from whatever method slot 0 of the call-site cache was linked
        // to; this class applies no logic of its own to the file.
        return acceptSite(file);
    }

    // Decodes the target descriptor in indyInfo with a key taken from name and links the method it names.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String indyInfo) {
        // state is set to 2 before any step that can throw, so the while loop runs exactly once:
        // it either returns a call site or leaves through the final throw.
        int state = 0;
        Exception lastEx = null;
        while (state == 0) {
            MethodHandle mh = null;
            try {
                state = 2;
                int v = 0;
                int v1 = 0;
                int v2 = 0;
                int v3 = 0;
                int[] constants = new int[4];

                // The key packs the first eight characters of name into four ints, with the later
                // character of each pair in the high 16 bits; for example, characters 0x0061 then
                // 0x0062 give 0x00620061. A name shorter than eight characters throws here and
                // ends in BootstrapMethodError.
                String bootStr = name;
                char ch = bootStr.charAt(0);
                constants[0] = ((int)bootStr.charAt(1) << 16) | (int) ch;
                ch = bootStr.charAt(2);
                constants[1] = ((int)bootStr.charAt(3) << 16) | (int) ch;
                ch = bootStr.charAt(4);
                constants[2] = ((int)bootStr.charAt(5) << 16) | (int) ch;
                ch = bootStr.charAt(6);
                constants[3] = ((int)bootStr.charAt(7) << 16) | (int) ch;

                char[] indy = indyInfo.toCharArray();
                int count = indy.length;
                // At each block of eight characters the four state words are stirred through 48
                // more rounds, and each character is then XORed with 16 bits of one word, so
                // running the same key over the output again restores the input.
                for(int i = 0; i < count; i++) {
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            v1 = v1 + (
                                    (v + (v << 6 ^ v >> 8))
                                            + (constants[j % 4] + j));
                            v = v + (
                                    (v1 + (v1 << 6 ^ v1 >> 8))
                                            + (constants[j % 4] + j));
                            v3 = v3 + (
                                    (v2 + (v2 << 6 ^ v2 >> 8))
                                            + (constants[j % 4] + j));
                            v2 = v2 + (
                                    (v3 + (v3 << 6 ^ v3 >> 8))
                                            + (constants[j % 4] + j));
                        }
                    }
                    // Offsets 0 and 4 use the high half of v, offsets 2 and 6 use the high half of
                    // v2, and offsets 1, 3, 5 and 7 use the low half of v1 or v3, because the char
                    // cast keeps only the low 16 bits.
                    switch (i % 8) {
                        case 0:
                            indy[i] = (char)(((v >> 16)) ^ ((int) indy[i]));
                            break;
                        case 1:
                            indy[i] = (char)(((v1)) ^ ((int) indy[i]));
                            break;
                        case 2:
                            indy[i] = (char)(((v2 >> 16)) ^ ((int) indy[i]));
                            break;
                        case 3:
                            indy[i] = (char)(((v3)) ^ ((int) indy[i]));
                            break;
                        case 4:
                            indy[i] = (char)(((v >> 16)) ^ ((int) indy[i]));
                            break;
                        case 5:
                            indy[i] = (char)(((v1)) ^ ((int) indy[i]));
                            break;
                        case 6:
                            indy[i] = (char)(((v2 >> 16)) ^ ((int) indy[i]));
                            break;
                        case 7:
                            indy[i] = (char)(((v3)) ^ ((int) indy[i]));
                            break;
                    }
                }

                Class clas = null;
                MethodType mt = null;
                // Decoded layout: char 0 is the lookup kind, char 1 is the class-name length L,
                // chars 2 to L+1 are the class name, char L+2 is the method-name length N, the
                // next N chars are the method name, and the rest is the method descriptor.
                clas = Class.forName(new String(indy, 2, indy[1]));
                // The value 184 selects a static lookup; every other value resolves a virtual
                // method on clas.
                switch (indy[0]) {
                    case 184:
                        // For example, with L = 5 and N = 3 the descriptor starts at index 5 + 3 +
                        // 3 = 11 and runs to the end of the array.
                        mt = MethodType.fromMethodDescriptorString(new String(indy, indy[1] + 3 + indy[indy[1] + 2], indy.length - (indy[1] + 3 + indy[indy[1] + 2])), DelegatingFilter.class.getClassLoader());
                        mh = lookup.findStatic(clas, new String(indy, indy[1] + 3, indy[indy[1] + 2]), mt);
                        break;
                    default:
                        mt = MethodType.fromMethodDescriptorString(new String(indy, indy[1] + 3 + indy[indy[1] + 2], indy.length - (indy[1] + 3 + indy[indy[1] + 2])), DelegatingFilter.class.getClassLoader());
                        mh = lookup.findVirtual(clas, new String(indy, indy[1] + 3, indy[indy[1] + 2]), mt);
                        break;

                }
                // asType adapts the found handle to the exact type the caller asked for, which
                // site later checks with equals.
                mh = mh.asType(type);
            } catch (Exception ex) {
                lastEx = ex;
                // Because state is already 2, continue ends the loop, and the exception reaches
                // the caller only as a BootstrapMethodError without a cause.
                continue;
            }
            return new ConstantCallSite(mh);
        }
        throw new BootstrapMethodError();
    }

    private static boolean acceptSite(Object p1)
    {
        // Links at most once per slot: after the first stored result, every call reads slot 0 and
        // skips bootstrapping.
        CallSiteLinker link = CallSiteLinker.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", acceptType(), ""), null);
            } catch (LinkageError err) {
                link = CallSiteLinker.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the static types to match (Object)boolean exactly, which is why p1
            // is declared as Object and the result is cast straight to boolean.
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p1);
        } catch (Throwable t) {
            // pass rethrows t unchanged, checked exceptions included, without wrapping it.
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to bootstrap, so reflection runs only on the first call.
        CallSiteLinker link = CallSiteLinker.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(DelegatingFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                // Reflection failures are turned into LinkageErrors so they fit the cache's error
                // field.
                link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(err));
            } catch (LinkageError err) {
                link = CallSiteLinker.keep(1, null, err);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // The parameter order must match bootstrap exactly, or findStatic fails.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType acceptType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class});
    }

    /**
     * Immutable holder for one linking outcome: a value or an error, shared through the static
     * cells array.
     */
    private static final class CallSiteLinker {

        final Object value;
        final LinkageError error;
        CallSiteLinker(Object value, LinkageError err) {
            this.value = value;
            this.error = err;
        }
        /**
         * Two slots: 0 holds the accept call site, 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(2);
        static CallSiteLinker keep(int idx, Object value, LinkageError err) {
            // compareAndSet keeps only the first result stored; when threads race, the losers
            // discard their own result and return the winner's.
            cells.compareAndSet(idx, null, new CallSiteLinker(value, err));
            return cells.get(idx);
        }
        Object get() {
            // A cached failure is thrown again on every access rather than retrying the link.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bsm, Object caller, String name, Object mt, Object info) {
            try {
                // The result must be a CallSite whose target type equals mt exactly; otherwise
                // ClassCastException or WrongMethodTypeException is raised and then wrapped in
                // BootstrapMethodError.
                Object ret = bsm.invokeWithArguments(caller, name, mt, info);
                if (!(ret instanceof CallSite))
                    throw new ClassCastException();
                else if (!((CallSite) ret).getTarget().type().equals(mt)) {
                    throw new WrongMethodTypeException();
                } else
                    return ret;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object caller, String name, Object type, Object info) {
            try {
                // Needs a handle with at least two parameters whose first is a Lookup; the
                // identity handle casts the bootstrap result to type.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                else {
                    return MethodHandles.identity((Class<?>) type).invoke(bsm.invokeWithArguments(caller, name, type, info));
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException err) {
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // matching Error subclass, falling back to IncompatibleClassChangeError.
            if (err.getCause() instanceof LinkageError)
                return (LinkageError) err.getCause();
            LinkageError imposture = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException)
                imposture = new IllegalAccessError(err.getMessage());
            if (err instanceof NoSuchMethodException)
                imposture = new NoSuchMethodError(err.getMessage());
            if (err instanceof NoSuchFieldException)
                imposture = new NoSuchFieldError(err.getMessage());
            // The new error's cause is the original cause when there is one, and otherwise the
            // reflection exception itself.
            imposture.initCause(err.getCause() == null ? err : err.getCause());
            return imposture;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            // The unchecked generic cast lets any Throwable leave without a throws clause; the
            // RuntimeException return type exists only so callers can write throw.
            throw (T) t;
        }
    }

}

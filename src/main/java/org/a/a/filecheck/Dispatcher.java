/*
 * Static calls reach a shared CallSiteBootstrap through call sites built at run time. Each
 * forwarding method owns one slot in CallCell.cells; on first use it fetches the linker handle
 * (cached in slot 1), runs it through CallCell.bootstrapCallSite with a type matching its own
 * arguments, and stores either the call site or the LinkageError raised. Later calls reuse the
 * slot, so a failed link is rethrown rather than retried. linkCallSite turns its two strings into
 * an owner class, method name and descriptor, and binds that method in a ConstantCallSite.
 */
package org.a.a.filecheck;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Deprecated static entry point that forwards every call to the shared
 * {@link CallSiteBootstrap} instance through lazily linked call sites.
 */

@Deprecated
public class Dispatcher {
    
    /**
     * Created during class initialization; every forwarding method passes this one instance as the
     * first call-site argument.
     */
    final static CallSiteBootstrap bootstrap = new CallSiteBootstrap();
     
    /**
     * @see Dispatcher#invokeFile
     * @param directory passed on to the shared instance
     * @param object passed on to the shared instance
     */
    @Deprecated
    public static void dispatchFile(
        final File directory,
        final Object object) {
        invokeFile(bootstrap, directory, object);
    }

    /**
     * @see Dispatcher#invokeFileWith
     * @param directory passed on to the shared instance
     * @param object passed on to the shared instance
     * @param checker passed on to the shared instance
     */
    @Deprecated
    public static void dispatchFileWith(
        final File directory,
        final Object object,
        final FileChecker checker) {
        invokeFileWith(bootstrap, directory, object, checker);
    }
    
    /**
     * @see Dispatcher#invokeKey
     * @param key passed on to the shared instance
     * @param object passed on to the shared instance
     */
    @Deprecated
    public static void dispatchKey(
        final String key,
        final Object object) {
        invokeKey(bootstrap, key, object);
    }

    /**
     * @see Dispatcher#invokeKeyWith
     * @param key passed on to the shared instance
     * @param object passed on to the shared instance
     * @param checker passed on to the shared instance
     */
    @Deprecated
    public static void dispatchKeyWith(
        final String key,
        final Object object,
        final FileChecker checker) {
        invokeKeyWith(bootstrap, key, object, checker);
    }

    /**
     * @return the count reported by the shared instance
     */
    @Deprecated
    public static int count() {
        return invokeCount(bootstrap);
    }
    
    @Deprecated
    public synchronized static void reset() {
        // Only this entry point takes the Dispatcher class lock, so resets are serialized with
        // each other but not with the other dispatch methods.
        invokeReset(bootstrap);
    }
    
    public static CallSiteBootstrap getBootstrap() { return bootstrap; }

    /**
     * Bootstrap method: derives a key from the call site name, decodes the target
     * description from {@code magic} and binds the described method to a constant call site.
     */
    private static Object linkCallSite ( final MethodHandles.Lookup caller, final String indy, final MethodType indyType, final String magic) {
        // The body runs at most once: every path returns the call site or throws.
        for (;;) try {
            // The call-site name needs at least eight chars; a shorter one throws
            // ArrayIndexOutOfBoundsException, which the catch turns into BootstrapMethodError.
            final char[] chars = indy.toCharArray();
            final int[] d = new int[4];
            // Each pair of chars packs into one int, the second in the high half: chars 0x0041 and
            // 0x0042 give d[0] = 0x00420041.
            d[0] = chars[1] << 16 | chars[0];
            d[1] = chars[3] << 16 | chars[2];
            d[2] = chars[5] << 16 | chars[4];
            d[3] = chars[7] << 16 | chars[6];
            int m0 = 0, m1 = 0, m2 = 0, m3 = 0;
            final char[] c = magic.toCharArray();
            for (int i = 0, l = c.length; i < l; ++i) {
                // Every eighth char the four-int state advances 48 more rounds mixing in d[s % 4]
                // + s; int overflow wraps silently.
                if (i % 8 == 0)
                    for (int s = 0; s <= 47; ++s) {
                        m1 += m0 + ((m0 << 6) ^ (m0 >> 8)) + (d[s % 4] + s);
                        m0 += m1 + ((m1 << 6) ^ (m1 >> 8)) + (d[s % 4] + s);
                        m3 += m2 + ((m2 << 6) ^ (m2 >> 8)) + (d[s % 4] + s);
                        m2 += m3 + ((m3 << 6) ^ (m3 >> 8)) + (d[s % 4] + s);
                    }
                // Each position XORs one 16-bit slice: for m0 and m2 the shift brings down the
                // high half, for m1 and m3 the low half is used, since the compound assignment
                // narrows the int to char.
                switch (i % 8) {
                case 0: c[i] ^= m0 >> 16; break;
                case 1: c[i] ^= m1; break;
                case 2: c[i] ^= m2 >> 16; break;
                case 3: c[i] ^= m3; break;
                case 4: c[i] ^= m0 >> 16; break;
                case 5: c[i] ^= m1; break;
                case 6: c[i] ^= m2 >> 16; break;
                case 7: c[i] ^= m3; break;
                }
            }
            MethodHandle target;
            // The result is a record: c[0] selects the lookup kind, c[1] is the class-name length
            // and the name starts at c[2]. A missing class throws ClassNotFoundException, caught
            // below.
            final Class ownerClass = Class.forName(new String(c, 2, c[1]));
            switch (c[0]) {
            case (char) 184: // invokestatic opcode
                // Next, c[2 + c[1]] is the method-name length, the name follows, and all remaining
                // chars form the descriptor. With c[1] = 5 and a name length of 3, the name is
                // c[8..10] and the descriptor starts at c[11].
                target = caller.findStatic(ownerClass, new String(c, 3 + c[1], c[2 + c[1]]), MethodType.fromMethodDescriptorString(new String(c, 3 + c[1] + c[2 + c[1]], c.length - (3 + c[1] + c[2 + c[1]])), Dispatcher.class.getClassLoader()));
                break;
            default: // anything else is looked up as a virtual method
                // Any kind value other than 184 lands here, so the first call-site argument
                // becomes the receiver.
                target = caller.findVirtual(ownerClass, new String(c, 3 + c[1], c[2 + c[1]]), MethodType.fromMethodDescriptorString(new String(c, 3 + c[1] + c[2 + c[1]], c.length - (3 + c[1] + c[2 + c[1]])), Dispatcher.class.getClassLoader()));
            }
            // asType adapts the handle to the call-site type, such as casting Object arguments to
            // declared parameter types; an impossible adaptation throws WrongMethodTypeException.
            target = target.asType(indyType);
            final ConstantCallSite result = new ConstantCallSite(target);
            return result;
        } catch (final Exception indyException) {
            // Every exception is reported as a bare BootstrapMethodError with no cause; Errors are
            // not caught and pass through.
            throw new BootstrapMethodError();
        }
    }
    
    /**
     * Forwards to the call site kept in cell 0, linking it on first use.
     * @see Dispatcher#dispatchFile
     */
    private final static void invokeFile(
        final Object bootstrap,
        final Object directory,
        final Object object) {
        CallCell callCell = CallCell.cells.get(0);
        if (callCell == null) {
            try {
                // If two threads link at once, store keeps only the first cell and both continue
                // with it.
                callCell = CallCell.store(0, CallCell.bootstrapCallSite(linkerHandle(), MethodHandles.lookup(), "", 
                    threeArgsVoidType(), 
                    ""), null);
            } catch (final LinkageError error) {
                // The error is cached, so every later call through this slot throws the same
                // LinkageError from get().
                callCell = CallCell.store(0, null, error);
            }
        }
        // invokeExact needs the symbolic type to equal the target type, which is why every
        // parameter is declared Object and the result is void, matching (Object, Object,
        // Object)void.
        try {
            ((CallSite) callCell.get()).getTarget().invokeExact(bootstrap, directory, object);
        } catch (final Throwable throwable) {
            // rethrow passes the throwable on unchanged, even checked ones this method does not
            // declare; the throw only satisfies the compiler.
            throw CallCell.rethrow(throwable);
        }
    }
    
    private final static MethodHandle linkerHandle() {
        // Slot 1 holds the linker handle shared by the six call-site slots, so the lookup runs
        // once.
        CallCell callCell = CallCell.cells.get(1);
        if (callCell == null) {
            try {
                callCell = CallCell.store(1, MethodHandles.lookup().findStatic(Dispatcher.class, "", 
                    linkCallSiteType()), null);
            } catch (final ReflectiveOperationException roex) {
                // A reflective failure becomes the matching LinkageError subtype and is cached.
                callCell = CallCell.store(1, null, CallCell.toLinkageError(roex));
            } catch (final LinkageError linkageError) {
                callCell = CallCell.store(1, null, linkageError);
            }
        }
        // A cached failure is thrown here and caught by the caller's LinkageError handler, which
        // stores it in that caller's slot too.
        return (MethodHandle) callCell.get();
    }
    
    private final static MethodType linkCallSiteType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }
    
    private final static MethodType threeArgsVoidType() {
        return MethodType.methodType(void.class, Object.class, Object.class, Object.class);
    }
    
    /**
     * Forwards to the call site kept in cell 2, linking it on first use.
     * @see Dispatcher#dispatchFileWith
     */
    private final static void invokeFileWith(
        final Object bootstrap,
        final Object directory,
        final Object object,
        final Object checker) {
        // Same pattern as invokeFile, with slot 2 and a four-argument type.
        CallCell callCell = CallCell.cells.get(2);
        if (callCell == null) {
            try {
                callCell = CallCell.store(2, CallCell.bootstrapCallSite(linkerHandle(), MethodHandles.lookup(), "", 
                    fourArgsVoidType(), 
                    ""), null);
            } catch (final LinkageError error) {
                callCell = CallCell.store(2, null, error);
            }
        }
        try {
            ((CallSite) callCell.get()).getTarget().invokeExact(bootstrap, directory, object, checker);
        } catch (final Throwable throwable) {
            throw CallCell.rethrow(throwable);
        }
    }
    
    private final static MethodType fourArgsVoidType() {
        return MethodType.methodType(void.class, Object.class, Object.class, Object.class, Object.class);
    }
    
    /**
     * Forwards to the call site kept in cell 3, linking it on first use.
     * @see Dispatcher#dispatchKey
     */
    private final static void invokeKey(
        final Object bootstrap,
        final Object key,
        final Object object) {
            // Shares the three-argument type with invokeFile but links and caches in its own slot.
            CallCell callCell = CallCell.cells.get(3);
            if (callCell == null) {
                try {
                    callCell = CallCell.store(3, CallCell.bootstrapCallSite(linkerHandle(), MethodHandles.lookup(), "", 
                        threeArgsVoidType(), 
                        ""), null);
                } catch (final LinkageError error) {
                    callCell = CallCell.store(3, null, error);
                }
            }
            try {
                ((CallSite) callCell.get()).getTarget().invokeExact(bootstrap, key, object);
            } catch (final Throwable throwable) {
                throw CallCell.rethrow(throwable);
            }
    }

    /**
     * Forwards to the call site kept in cell 4, linking it on first use.
     * @see Dispatcher#dispatchKeyWith
     */
    private final static void invokeKeyWith(
        final Object bootstrap,
        final Object key,
        final Object object,
        final Object checker) {
            CallCell callCell = CallCell.cells.get(4);
            if (callCell == null) {
                try {
                    callCell = CallCell.store(4, CallCell.bootstrapCallSite(linkerHandle(), MethodHandles.lookup(), "", 
                        fourArgsVoidType(), 
                        ""), null);
                } catch (final LinkageError error) {
                    callCell = CallCell.store(4, null, error);
                }
            }
            try {
                ((CallSite) callCell.get()).getTarget().invokeExact(bootstrap, key, object, checker);
            } catch (final Throwable throwable) {
                throw CallCell.rethrow(throwable);
            }
    }

    private final static int invokeCount(
        final Object bootstrap) {
            CallCell callCell = CallCell.cells.get(5);
            if (callCell == null) {
                try {
                    callCell = CallCell.store(5, CallCell.bootstrapCallSite(linkerHandle(), MethodHandles.lookup(), "", 
                        oneArgIntType(), 
                        ""), null);
                } catch (final LinkageError error) {
                    callCell = CallCell.store(5, null, error);
                }
            }
            try {
                // The (int) cast sets the symbolic return type to int; without it the call would
                // be typed as returning Object and fail against the (Object)int site.
                return (int) ((CallSite) callCell.get()).getTarget().invokeExact(bootstrap);
            } catch (final Throwable throwable) {
                throw CallCell.rethrow(throwable);
            }
    }
    
    private final static MethodType oneArgIntType() {
        return MethodType.methodType(int.class, Object.class);
    }
    
    private final static void invokeReset(
        final Object bootstrap) {
            CallCell callCell = CallCell.cells.get(6);
            if (callCell == null) {
                try {
                    callCell = CallCell.store(6, CallCell.bootstrapCallSite(linkerHandle(), MethodHandles.lookup(), "", 
                        oneArgVoidType(), 
                        ""), null);
                } catch (final LinkageError error) {
                    callCell = CallCell.store(6, null, error);
                }
            }
            try {
                ((CallSite) callCell.get()).getTarget().invokeExact(bootstrap);
            } catch (final Throwable throwable) {
                throw CallCell.rethrow(throwable);
            }
    }
    
    private final static MethodType oneArgVoidType() {
        return MethodType.methodType(void.class, Object.class);
    }
    
    /**
     * Holds either a linked value or the linkage error for one cache slot.
     */
    static private final class CallCell {
        /**
         * Slot 1 holds the linker handle; slots 0 and 2 through 6 hold the six forwarding methods'
         * call sites. A slot goes from null to one CallCell and is never cleared.
         */
        final static AtomicReferenceArray<CallCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        /**
         * store is always called with either a value and a null error or a null value and an
         * error.
         */
        final LinkageError error;
        
        CallCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallCell store(final int index, final Object value, final LinkageError error) {
            // compareAndSet succeeds only while the slot is null, so the first cell wins; the
            // reread returns that winner, possibly another thread's.
            Dispatcher.CallCell.cells.compareAndSet(index, null, new Dispatcher.CallCell(value, error));
            return Dispatcher.CallCell.cells.get(index);
        }
        
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        static Object bootstrapCallSite ( final MethodHandle bootstrapMethod, final Object...args ) {
            try {
                final Object result = bootstrapMethod.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    // args are lookup, name, type and description, so args[2] is the required
                    // type; equals rejects any target differing in a parameter or return type.
                    if (((CallSite) result).getTarget().type().equals(args[2])) {
                        return result;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (final Error bootstrapError) {
                // Errors pass through unwrapped; any other throwable, including the two thrown
                // above, becomes the cause of a BootstrapMethodError.
                throw bootstrapError;
            } catch (final Throwable bootstrapThrowable) {
                throw new BootstrapMethodError(bootstrapThrowable);
            }
        }
        
        static Object bootstrapConstant ( final MethodHandle bootstrapMethod, final Object...args ) {
            try {
                // The bootstrap must take at least a Lookup first and one more parameter, or it
                // fails before being invoked.
                if (bootstrapMethod.type().parameterCount() < 2 ||
                    bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
                        throw new BootstrapMethodError();
                // invoke on the identity handle for the class in args[2] converts the bootstrap
                // result to that class, throwing ClassCastException when it does not fit.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (final Error bootstrapError) {
                throw bootstrapError;
            } catch (final Throwable bootstrapThrowable) {
                throw new BootstrapMethodError(bootstrapThrowable);
            }
        }
        
        static LinkageError toLinkageError(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            // Starts from IncompatibleClassChangeError, replaced for the three recognized
            // subtypes; others such as ClassNotFoundException keep the default.
            LinkageError link = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                link = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original cause if present, otherwise the reflective exception
            // itself.
            link.initCause(ex.getCause() == null ? ex : ex.getCause());
            return link;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
            // The cast to T is erased, so the throwable leaves unchanged and unwrapped, checked or
            // not.
            throw (T) e;
        }
    }

}

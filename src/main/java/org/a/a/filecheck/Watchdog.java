/*
 * Runs a timer on a separate thread that, after a set number of milliseconds, applies
 * interruptTarget to a chosen thread, and lets the caller end that timer early through cancel.
 * startWatchdog builds a Watchdog holding the target and timeout, wraps it in a new Thread and
 * calls setDaemon and then start on it; run calls sleepMillis and, if that returns normally,
 * interruptTarget. Each of these thread operations, and also currentThread and classNameOf, goes
 * through a call site that is linked on first use. linkerHandle supplies the bootstrap method,
 * CallSiteLinker.site runs it, and the linked site or its failure is cached in one of eight shared
 * slots of CallSiteLinker.cells.
 */
package org.a.a.filecheck;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * <p>Task that interrupts a thread after a given time (maximum execution time).</p> 
 * 
 * <p>Started as a daemon thread, stopping after interrupting the {@link #target thread} to be watched.</p>
 * 
 * <p>It can be {@link #cancel cancelled}, which interrupts its sleep and ends it without touching the target.</p> 
 * 
 */
class Watchdog implements Runnable {
    
    /**
     * Watches the thread returned by currentThread(), which is resolved through slot 0 at the
     * moment startWatchdog is invoked.
     */
    public static Thread startWatchdog(long timeoutMillis) {
        return startWatchdog(currentThread(), timeoutMillis);
    }
    
    public static Thread startWatchdog(Thread target, long timeoutMillis) {
        // A timeout of zero or less starts no thread and returns null; cancel treats null as a
        // no-op, so the result can always be handed to cancel.
        if (timeoutMillis > 0) {
            final Watchdog w = new Watchdog(target, timeoutMillis);
            final Thread t = new Thread(w, classNameOf(Watchdog.class));
            setDaemon(t, true);
            start(t);
            return t;
        } else {
            return null;
        }
    }
    
    /**
     * Pass the thread that startWatchdog returned; it is ended through interruptThread, and per
     * run() an interrupt that arrives during the sleep skips interruptTarget.
     */
    public static void cancel(Thread wd) {
        if (wd != null) {
            interruptThread(wd);
        }
    }
    
    /**
     * The thread interrupted when the timeout expires; fixed at construction.
     */
    private final Thread target;
    /**
     * Sleep length in milliseconds; always positive, because startWatchdog builds a Watchdog only
     * when the timeout exceeds zero.
     */
    private final long timeoutMillis;
    
    private Watchdog(Thread target, long timeoutMillis) {
        this.target = target;
        this.timeoutMillis = timeoutMillis;
    }
    
    @Override
    public void run() {
        try {
            // If the sleep throws InterruptedException, interruptTarget is skipped and run ends
            // quietly; that is how cancel stops the watchdog.
            sleepMillis(timeoutMillis);
            interruptTarget(target);
        }
        catch (InterruptedException e) {
            // Supports sleep interruption.
        }
    }
    
    /**
     * Bootstrap for the lazily linked call sites: decodes params with a key stream taken from
     * factory, resolves the named method on the decoded owner class through lookup, adapts it to
     * factoryType and wraps it in a ConstantCallSite, so the target never changes after linking.
     */
    private static Object linkCallSite(final MethodHandles.Lookup lookup, final String factory, final MethodType factoryType, final String params)
    {
        Exception failure = null;
        
        // A failed lookup leaves the loop and ends in a BootstrapMethodError.
        for (boolean done = false; !done;)
        {
            MethodHandle handle;
            
            try {
                // done is set before any step that can throw, so a caught exception followed by
                // continue ends the loop instead of retrying.
                done = true;
                
                
                // Four running int accumulators; int overflow wraps, so the same factory and
                // params always yield the same key stream.
                int r1 = 0;
                int r2 = 0;
                int r3 = 0;
                int r4 = 0;
                
                // Key stream derived from the factory name decodes the target descriptor.
                int[] keys = new int[4];
                char[] chars = factory.toCharArray();
                
                // Each 32-bit key is built from a pair of characters, with the odd-index character
                // in the high half; factory needs at least eight characters, otherwise indexing
                // throws and the catch turns it into a link failure.
                keys[0] = (chars[1] << 16) | chars[0];
                keys[1] = (chars[3] << 16) | chars[2];
                keys[2] = (chars[5] << 16) | chars[4];
                keys[3] = (chars[7] << 16) | chars[6];
                
                chars = params.toCharArray();
                
                for (int i = 0, l = chars.length; i < l; i++)
                {
                    // The accumulators are re-mixed before every block of eight characters, at
                    // indexes 0, 8, 16 and so on, and are never reset, so each block's stream
                    // depends on all earlier mixing.
                    if (i % 8 == 0)
                    {
                        // 48 rounds per block; q % 4 cycles through the four keys, adding the
                        // round number to each.
                        for (int q = 0; q <= 47; q++) {
                            r2 += r1 + ((r1 << 6) ^ (r1 >> 8)) + (keys[q % 4] + q);
                            r1 += r2 + ((r2 << 6) ^ (r2 >> 8)) + (keys[q % 4] + q);
                            r4 += r3 + ((r3 << 6) ^ (r3 >> 8)) + (keys[q % 4] + q);
                            r3 += r4 + ((r4 << 6) ^ (r4 >> 8)) + (keys[q % 4] + q);
                        }
                    }
                    
                    // Even positions take the high 16 bits of r1 or r3, odd positions the low 16
                    // bits of r2 or r4, because the compound XOR narrows the result to a char.
                    switch (i % 8) {
                        case 0: chars[i] ^= r1 >> 16; break;
                        case 1: chars[i] ^= r2; break;
                        case 2: chars[i] ^= r3 >> 16; break;
                        case 3: chars[i] ^= r4; break;
                        case 4: chars[i] ^= r1 >> 16; break;
                        case 5: chars[i] ^= r2; break;
                        case 6: chars[i] ^= r3 >> 16; break;
                        case 7: chars[i] ^= r4; break;
                    }
                }
                
                // Decoded layout: chars[0] selects the lookup kind, chars[1] is the owner-name
                // length n, the owner name follows from index 2, a name length m sits at n + 2,
                // the method name starts at n + 3, and the descriptor fills the rest. For n = 5
                // and m = 3, the owner spans 2 to 6, m is at 7, the name spans 8 to 10 and the
                // descriptor starts at 11.
                final Class owner = Class.forName(new String(chars, 2, chars[1]));
                
                // 184 selects findStatic; any other value selects findVirtual, whose handle takes
                // the receiver as its first parameter.
                switch (chars[0]) {
                    
                    case 184:
                        // The descriptor is resolved with Watchdog's class loader, so class names
                        // in it must be visible to that loader.
                        handle = lookup.findStatic(owner,
                        new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                        new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                        Watchdog.class.getClassLoader()));
                    break;
                    
                    default:
                        handle = lookup.findVirtual(owner,
                        new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                        new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                        Watchdog.class.getClassLoader()));
                }
                
                // Converts the handle to the caller's exact type, for example widening a receiver
                // to Object as in setDaemonType; a conversion that cannot be made throws
                // WrongMethodTypeException, which the catch below handles.
                handle = handle.asType(factoryType);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        
        throw new BootstrapMethodError();
    }
    
    private static java.lang.Thread currentThread() {
        // Slot 0 caches this call site; the first caller links it, and a LinkageError is cached as
        // well, so later calls rethrow that same error from get() instead of linking again.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.site(linkerHandle(),  MethodHandles.lookup(), "", currentThreadType(), ""), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(0, null, error);
            }
        }
        
        try {
            // invokeExact needs the call to match the site's type exactly: no arguments and a
            // java.lang.Thread result, the ()Thread that currentThreadType supplies and that site
            // checks.
            return (java.lang.Thread) ((CallSite) callSiteLinker.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            // pass rethrows the original Throwable unwrapped, checked exceptions included.
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodHandle linkerHandle() {
        // Slot 1 holds the bootstrap handle shared by the other seven slots, a static method of
        // Watchdog looked up with the same parameter and return types as linkCallSite.
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(Watchdog.class, "", linkerType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is converted to the matching LinkageError and cached, so
                // each later call to linkerHandle throws it from get().
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }
    
    private static MethodType linkerType() {
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }
    
    private static MethodType currentThreadType() {
        return MethodType.methodType(Thread.class, new Class[] {});
    }
    
    static private String classNameOf(Object obj) {
        // Slot 2; the Object parameter lets the Class argument be passed through invokeExact
        // without a cast.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(2);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(2, CallSiteLinker.site(linkerHandle(),  MethodHandles.lookup(), "", classNameType(), ""), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(2, null, error);
            }
        }
        
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(obj);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType classNameType() {
        return MethodType.methodType(String.class, new Class[] {Object.class});
    }
    
    private static void setDaemon(Object thread, boolean daemon) {
        
        // Slot 3, with type (Object, boolean)void; the thread is passed as Object so the call
        // matches that type exactly.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(3);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(3, CallSiteLinker.site(linkerHandle(),  MethodHandles.lookup(), "", setDaemonType(), ""), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(3, null, error);
            }
        }
        
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(thread, daemon);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType setDaemonType() {
        return MethodType.methodType(void.class, new Class[] {Object.class, boolean.class});
    }
    
    private static void start(Object thread) {
        
        // Slots 4, 5 and 7 share the (Object)void type from voidObjectType, but each caches its
        // own call site, so the three operations stay separate.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(4);
        
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(4, CallSiteLinker.site(linkerHandle(),  MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(4, null, error);
            }
        }
        
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(thread);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType voidObjectType() {
        return MethodType.methodType(void.class, new Class[] {Object.class});
    }
    
    private static void interruptThread(Object thread) {
        
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(5);
        
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(5, CallSiteLinker.site(linkerHandle(),  MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(5, null, error);
            }
        }
        
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(thread);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static void sleepMillis(long timeoutMillis) throws InterruptedException {
        
        // Slot 6. An InterruptedException from the target reaches the caller unchanged through
        // pass, which is what the catch in run relies on.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(6);
        
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(6, CallSiteLinker.site(linkerHandle(),  MethodHandles.lookup(), "", longVoidType(), ""), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(6, null, error);
            }
        }
        
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(timeoutMillis);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType longVoidType() {
        return MethodType.methodType(void.class, new Class[] {long.class});
    }
    
    private static void interruptTarget(Object target) {
        
        // Slot 7 is normally first linked here in run, on the watchdog thread, after the sleep has
        // completed.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(7);
        
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(7, CallSiteLinker.site(linkerHandle(),  MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(7, null, error);
            }
        }
        
        try {
            ((CallSite) callSiteLinker.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    /**
     * Per-slot cache: each cell holds either a linked value or the LinkageError that linking
     * raised, and a cell is never replaced once it has been set.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(8);
        final Object value;
        final LinkageError error;
        
        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // When threads race, compareAndSet keeps the first stored entry and cells.get(index)
            // hands that same entry to every racer, so a slot never ends up with two different
            // call sites.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }
        
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                // args[2] is the MethodType the caller expects, and the bootstrap must return a
                // CallSite whose target has exactly that type.
                final Object csite = bootstrap.invokeWithArguments(args);
                if (!(csite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) csite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return csite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // Accepts only a bootstrap with at least two parameters whose first is a Lookup.
                // The result passes through an identity handle for the class in args[2], which
                // converts it to that type, so a mismatch ends in a wrapped BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is; otherwise the exception
            // type picks the error, with IncompatibleClassChangeError as the default, so a
            // NoSuchMethodException becomes a NoSuchMethodError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(e.getMessage());
            }
            
            if (e instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(e.getMessage());
            }
            
            if (e instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(e.getMessage());
            }
            
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause((e.getCause() == null) ? e : e.getCause());
            
            return error;
        }
        
        /**
         * The cast to T is unchecked, so the original Throwable is thrown without wrapping; the
         * RuntimeException return type lets callers write throw pass(t), so the compiler sees the
         * calling method end there.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
            throw (T) e;
        }
    }
}

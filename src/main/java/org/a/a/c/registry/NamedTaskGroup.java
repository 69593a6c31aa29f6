/*
 * Runs a set of named child jobs as one job. Callers register name and job pairs, and computing
 * the group starts every child, then gathers each child's result or BatchException into a
 * ConstantRegistry keyed by name. The group reports its thread demand as one for itself plus each
 * child's own count. Every operation on a child (thread count, executor lookup and assignment,
 * start, result) goes through a private static helper. Each helper lazily links a method-handle
 * call site through linkCallSite, caches it or its linkage error in the shared CallSiteCell.cells
 * array, and invokes it.
 */
package org.a.a.c.registry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class NamedTaskGroup
    extends AsyncJob
{
    /**
     * Children by name, in a HashMap, so their start order is unspecified; registering a second
     * job under the same name replaces the first.
     */
    private final Map<String, AsyncJob<?>> tasks = new HashMap<String, AsyncJob<?>>();

    public NamedTaskGroup()
    {
    }

    public NamedTaskGroup(ExecutorService executor)
    {
        super(executor);
    }

    /**
     * Registers a named task.
     *
     * A task can <strong>not</strong> be registered if its exeuction has alrdy started
     *
     */
    public void register(String name, AsyncJob<?> task)
    {
        // Both arguments are checked before the lock is taken, so a null argument fails with
        // IllegalArgumentException whether or not the group has started.
        if (name == null)
            throw new IllegalArgumentException(Messages.get(""));
        if (task == null)
            throw new IllegalArgumentException(Messages.get(""));
        // The started check and the put hold the same monitor that createExecutor holds while
        // copying, so the map never changes during that copy.
        synchronized (this)
        {
            if (isStarted() == true)
                throw new IllegalStateException(Messages.get(""));
            tasks.put(name, task);
        }
    }

    /**
     * Counts one thread for the group plus each child's count; for example, two children reporting
     * 2 each give 1 + 2 + 2 = 5.
     */
    @Override
    protected int getThreadCount()
    {
        int nrThreads = 1; // minimum for this task
        for (AsyncJob<?> ajob : tasks.values())
            nrThreads += threadCountOf(ajob);
        return nrThreads;
    }

    /**
     * Starts every child, then collects results by name, so all children are running before the
     * first result is awaited.
     */
    protected ConstantRegistry createExecutor()
    {
        Map<String, AsyncJob<?>> toExecute;
        synchronized(this)
        {
            // Later work iterates this copy rather than the live map, so it needs no lock.
            toExecute = new HashMap<String, AsyncJob<?>>(tasks);
        }

        ExecutorService executor = getActiveExecutor();

        // A child with no executor of its own is given the group's active executor before it is
        // started; the boolean that startTask returns is ignored.
        for (AsyncJob<?> ajob : toExecute.values())
        {
            if (executorOf(ajob) == null)
                assignExecutor(ajob, executor);
            startTask(ajob);
        }

        Map<String, Object> successful = new HashMap<>();
        Map<String, BatchException> failed = new HashMap<>();

        // Only a BatchException is kept per name. Any other throwable from resultOf is rethrown by
        // pass and leaves this loop, so the remaining results are not collected.
        for (Map.Entry<String, AsyncJob<?>> ajob : toExecute.entrySet())
        {
            try
            {
                // lets the checked exception thrown through the dynamic call site be caught
                if (false)
                    throw (BatchException) null;
                successful.put(ajob.getKey(), resultOf(ajob.getValue()));
            }
            catch (BatchException l2)
            {
                failed.put(ajob.getKey(), l2);
            }
        }

        // The registry receives the snapshot of all children, along with the split maps of results
        // and failures.
        return new ConstantRegistry(toExecute, successful, failed);
    }

    /**
     * Computing the group is the same as running createExecutor.
     */
    @Override
    protected Object compute()
    {
        return createExecutor();
    }

    /**
     * Slot 0 caches the call site; the first call links it through the bootstrap handle, using
     * threadCountType as the required type.
     */
    private static int threadCountOf(java.lang.Object ajob) {
        org.a.a.c.registry.NamedTaskGroup.CallSiteCell cell = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.cells.get(0);
        // Two threads may both link here. keep stores only the first cell, and both threads then
        // use that stored cell.
        if (cell == null) {
            try {
                cell = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.keep(0, org.a.a.c.registry.NamedTaskGroup.CallSiteCell.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "", threadCountType(), ""), null);
            } catch (java.lang.LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // instead of linking again.
                cell = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (Object)int shape, so the Object parameter and the int
            // cast must match threadCountType or the call fails with WrongMethodTypeException.
            return (int)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(ajob);
        } catch (java.lang.Throwable throwable) {
            // Rethrows whatever the target threw, checked exceptions included, without wrapping
            // it.
            throw org.a.a.c.registry.NamedTaskGroup.CallSiteCell.pass(throwable);
        }
    }

    /**
     * Bootstrap for the call sites. s must have at least eight chars, which are packed into four
     * key words. raw is transformed in place into a layout that names a class, a method and a
     * descriptor.
     */
    private static java.lang.Object linkCallSite(java.lang.invoke.MethodHandles.Lookup callerImpl, java.lang.String s, java.lang.invoke.MethodType mt, java.lang.String raw) {
        java.lang.Object nativeCallSite = null;
        boolean strategy = false;
        java.lang.Exception cause = null;
        // strategy is set true on the first pass, so the body runs once; after a caught exception,
        // continue re-tests the condition and exits, and BootstrapMethodError is thrown.
        bootstrap:
        while (!strategy) {
            try {
                strategy = true;
                int k0 = 0;
                int k1 = 0;
                int k2 = 0;
                int k3 = 0;
                final int[] key = new int[4];
                final char[] keychars = s.toCharArray();
                // Each key word packs two chars with the odd-index char in the high half; chars
                // 0x0042 at index 1 and 0x0041 at index 0 give 0x00420041.
                key[0] = ((int)(((int)keychars[1]) << 16 | ((int)keychars[0])));
                key[1] = ((int)(((int)keychars[3]) << 16 | ((int)keychars[2])));
                key[2] = ((int)(((int)keychars[5]) << 16 | ((int)keychars[4])));
                key[3] = ((int)(((int)keychars[7]) << 16 | ((int)keychars[6])));
                final char[] data = raw.toCharArray();
                final int nch = data.length;
                for (int i = 0; i < nch; ++i) {
                    // At each block of eight chars, the four state words advance by 48 mixing
                    // rounds. The state carries over from block to block, so each block gets fresh
                    // values.
                    if (i % 8 == 0) {
                        for (int r = 0; r <= 47; ++r) {
                            k1 = k1 + k0 + ((k0 << 6) ^ (k0 >> 8)) + (key[r % 4] + r);
                            k0 = k0 + k1 + ((k1 << 6) ^ (k1 >> 8)) + (key[r % 4] + r);
                            k3 = k3 + k2 + ((k2 << 6) ^ (k2 >> 8)) + (key[r % 4] + r);
                            k2 = k2 + k3 + ((k3 << 6) ^ (k3 >> 8)) + (key[r % 4] + r);
                        }
                    }
                    // Even positions XOR with bits 16 to 31 of k0 or k2; odd positions XOR with
                    // the low 16 bits of k1 or k3, because the char cast truncates.
                    switch (i % 8) {
                        case 0: data[i] = (char)(data[i] ^ (k0 >> 16)); break;
                        case 1: data[i] = (char)(data[i] ^ k1); break;
                        case 2: data[i] = (char)(data[i] ^ (k2 >> 16)); break;
                        case 3: data[i] = (char)(data[i] ^ k3); break;
                        case 4: data[i] = (char)(data[i] ^ (k0 >> 16)); break;
                        case 5: data[i] = (char)(data[i] ^ k1); break;
                        case 6: data[i] = (char)(data[i] ^ (k2 >> 16)); break;
                        case 7: data[i] = (char)(data[i] ^ k3); break;
                    }
                }
                // data[1] gives the class-name length, and the name starts at index 2. If data[1]
                // is 5, the name is data[2..6], data[7] holds the method-name length n, bi is 8,
                // the method name starts at 8, and the descriptor runs from 8 + n to the end.
                java.lang.Class<?> owner = java.lang.Class.forName(new java.lang.String(data, 2, data[1]));
                int bi;
                // The marker char at data[0] selects a static lookup, and any other value selects
                // a virtual lookup.
                switch (data[0]) {
                    case '\u00b8': nativeCallSite = callerImpl.findStatic(owner, new java.lang.String(data, (bi = java.lang.Integer.valueOf(data[1]) + 3), data[bi - 1]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(data, data[1] + data[bi - 1] + 3, data.length - (data[1] + data[bi - 1] + 3)), org.a.a.c.registry.NamedTaskGroup.class.getClassLoader())); break;
                    default: nativeCallSite = callerImpl.findVirtual(owner, new java.lang.String(data, (bi = java.lang.Integer.valueOf(data[1]) + 3), data[bi - 1]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(data, data[1] + data[bi - 1] + 3, data.length - (data[1] + data[bi - 1] + 3)), org.a.a.c.registry.NamedTaskGroup.class.getClassLoader())); break;
                }
                // The handle is adapted to the type that the caller requested; an inconvertible
                // type throws and ends in BootstrapMethodError.
                nativeCallSite = ((java.lang.invoke.MethodHandle)nativeCallSite).asType(mt);
            } catch (java.lang.Exception alternative) {
                cause = alternative;
                continue bootstrap;
            }
            // A ConstantCallSite fixes the target for good, which is why the helpers can cache the
            // site once.
            return new java.lang.invoke.ConstantCallSite((java.lang.invoke.MethodHandle)nativeCallSite);
        }
        throw new java.lang.BootstrapMethodError();
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, and get returns the value
     * or rethrows the error.
     */
    private static final class CallSiteCell {
        /**
         * Slots 0, 2, 3, 4 and 5 hold the call sites for threadCountOf, executorOf,
         * assignExecutor, startTask and resultOf; slot 1 holds the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<org.a.a.c.registry.NamedTaskGroup.CallSiteCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(6);

        final java.lang.Object value;
        final java.lang.LinkageError error;

        CallSiteCell(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty slot wins, and every caller gets back whatever the
         * slot holds afterwards, so racing callers share one outcome.
         */
        static org.a.a.c.registry.NamedTaskGroup.CallSiteCell keep(int callSiteNumber, java.lang.Object value, java.lang.LinkageError error) {
            org.a.a.c.registry.NamedTaskGroup.CallSiteCell cell = new org.a.a.c.registry.NamedTaskGroup.CallSiteCell(value, error);
            cells.compareAndSet(callSiteNumber, null, cell);
            return cells.get(callSiteNumber);
        }

        java.lang.Object get() {
            if (error != null)
                throw error;
            else return value;
        }

        /**
         * args[2] is the MethodType the caller passed. The result must be a CallSite whose target
         * has exactly that type.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            java.lang.Object callSite;
            try {
                callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof java.lang.invoke.CallSite))
                    throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite)callSite).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
            return callSite;
        }

        /**
         * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. The result is passed through identity on the class in args[2], which casts
         * it to that class.
         */
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            java.lang.Object constant;
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)
                    constant = java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                else throw new java.lang.BootstrapMethodError();
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
            return constant;
        }

        /**
         * If the cause is already a LinkageError, that cause is returned. Otherwise each
         * reflective exception maps to the matching error, and IncompatibleClassChangeError is the
         * default.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError)
                return ((java.lang.LinkageError)e.getCause());
            java.lang.LinkageError t = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException)
                t = new java.lang.IllegalAccessError(e.getMessage());
            if (e instanceof java.lang.NoSuchMethodException)
                t = new java.lang.NoSuchMethodError(e.getMessage());
            if (e instanceof java.lang.NoSuchFieldException)
                t = new java.lang.NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        /**
         * T is inferred as an unchecked type at each call site, so any throwable escapes
         * undeclared. The return type only lets callers write throw pass(...).
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T {
            throw (T)t;
        }
    }

    /**
     * Slot 1 caches the static bootstrap handle with the shape from bootstrapType, and a
     * reflective failure is stored as a LinkageError by way of failure.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        org.a.a.c.registry.NamedTaskGroup.CallSiteCell callsite = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.cells.get(1);
        if (callsite != null)
            return (java.lang.invoke.MethodHandle)callsite.get();
        else try {
            return (java.lang.invoke.MethodHandle)org.a.a.c.registry.NamedTaskGroup.CallSiteCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.a.a.c.registry.NamedTaskGroup.class, "", bootstrapType()), null).get();
        } catch (java.lang.ReflectiveOperationException e) {
            return (java.lang.invoke.MethodHandle)org.a.a.c.registry.NamedTaskGroup.CallSiteCell.keep(1, null, org.a.a.c.registry.NamedTaskGroup.CallSiteCell.failure(e)).get();
        } catch (java.lang.LinkageError error) {
            return (java.lang.invoke.MethodHandle)org.a.a.c.registry.NamedTaskGroup.CallSiteCell.keep(1, null, error).get();
        }
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches the signature of linkCallSite: (Lookup, String, MethodType, String) returning
        // Object.
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class});
    }

    private static java.lang.invoke.MethodType threadCountType() {
        return java.lang.invoke.MethodType.methodType(int.class, new java.lang.Class<?>[] { java.lang.Object.class });
    }

    /**
     * Slot 2, with the same link, cache and invoke steps as threadCountOf; the target must be
     * (Object)ExecutorService.
     */
    private static java.util.concurrent.ExecutorService executorOf(java.lang.Object ajob) {
        org.a.a.c.registry.NamedTaskGroup.CallSiteCell cell = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.keep(2, org.a.a.c.registry.NamedTaskGroup.CallSiteCell.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "", executorType(), ""), null);
            } catch (java.lang.LinkageError error) {
                cell = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (java.util.concurrent.ExecutorService)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(ajob);
        } catch (java.lang.Throwable throwable) {
            throw org.a.a.c.registry.NamedTaskGroup.CallSiteCell.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType executorType() {
        return java.lang.invoke.MethodType.methodType(java.util.concurrent.ExecutorService.class, new java.lang.Class<?>[] { java.lang.Object.class });
    }

    /**
     * Slot 3, with the same steps; the target must be (Object, Object)void, so the executor is
     * passed as Object.
     */
    private static void assignExecutor(java.lang.Object ajob, java.lang.Object executor) {
        org.a.a.c.registry.NamedTaskGroup.CallSiteCell cell = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.keep(3, org.a.a.c.registry.NamedTaskGroup.CallSiteCell.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "", assignType(), ""), null);
            } catch (java.lang.LinkageError error) {
                cell = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.keep(3, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(ajob, executor);
        } catch (java.lang.Throwable throwable) {
            throw org.a.a.c.registry.NamedTaskGroup.CallSiteCell.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType assignType() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] { java.lang.Object.class, java.lang.Object.class });
    }

    /**
     * Slot 4, with the same steps; the target must be (Object)boolean.
     */
    private static boolean startTask(java.lang.Object ajob) {
        org.a.a.c.registry.NamedTaskGroup.CallSiteCell cell = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.keep(4, org.a.a.c.registry.NamedTaskGroup.CallSiteCell.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "", startType(), ""), null);
            } catch (java.lang.LinkageError error) {
                cell = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (boolean)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(ajob);
        } catch (java.lang.Throwable throwable) {
            throw org.a.a.c.registry.NamedTaskGroup.CallSiteCell.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType startType() {
        return java.lang.invoke.MethodType.methodType(boolean.class, new java.lang.Class<?>[] { java.lang.Object.class });
    }

    /**
     * Slot 5, with the same steps; any exception the target throws, BatchException included,
     * reaches createExecutor unchanged by way of pass.
     */
    private static java.lang.Object resultOf(java.lang.Object ajob) {
        org.a.a.c.registry.NamedTaskGroup.CallSiteCell cell = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.keep(5, org.a.a.c.registry.NamedTaskGroup.CallSiteCell.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "", resultType(), ""), null);
            } catch (java.lang.LinkageError error) {
                cell = org.a.a.c.registry.NamedTaskGroup.CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (java.lang.Object)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(ajob);
        } catch (java.lang.Throwable throwable) {
            throw org.a.a.c.registry.NamedTaskGroup.CallSiteCell.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType resultType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] { java.lang.Object.class });
    }
}

package org.a.a.c.registry;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * An asynchronous job.  Asynchronous jobs provide a generic way to run code
 * in another thread.  The job is started via {@link #start()}; its result is
 * then available via {@link #get()}.
 * 
 * @param <T> the result type of the job
 */
public abstract class AsyncJob<T> implements CheckedSupplier<T>
{
    private ExecutorService m_executor;
    private ExecutorService m_activeExecutor;
    private Future<T> m_future;

    protected AsyncJob()
    {
        this(null);
    }

    protected AsyncJob(ExecutorService executor)
    {
        setExecutor(executor);
    }

    public final synchronized ExecutorService getExecutor()
    {
        return m_executor;
    }

    /**
     * @return true if the job has started; false if not
     */
    public synchronized boolean isStarted()
    {
        return m_future != null;
    }

    /**
     * The executor to use for the job.  This method may only be called when the job has not started.  If no executor
     * is explicitly set, the job will create an executor based on {@link #getThreadCount()} on first start.
     * 
     * @param executor the new executor
     * @throws IllegalStateException if the job has already started
     */
    public final synchronized void setExecutor(ExecutorService executor)
    {
        if (isStarted())
        {
            throw new IllegalStateException(Messages.text(""));
        }

        m_executor = executor;
    }

    /**
     * Start the job.  If the job has already started, then this method has no effect and returns false.
     * 
     * @return true if the job has just started; false if it was already started
     */
    public synchronized boolean start()
    {
        if (!isStarted())
        {
            m_activeExecutor = getExecutor();

            ExecutorService toClose = null;
            if (m_activeExecutor == null)
            {
                m_activeExecutor = toClose = createExecutor();
            }

            m_future = m_activeExecutor.submit(makeTask(toClose));

            return true;
        }

        return false;
    }

    @Override
    public T get() throws BatchException
    {
        try
        {
            return getFuture().get();
        }
        catch (ExecutionException e)
        {
            reportFailure(e);
        }
        catch (InterruptedException e)
        {
            reportInterrupt(currentThread());

            throw new BatchException(e);
        }
        
        return null;
    }

    /**
     * @return the {@link Future} associated with the job
     * @throws IllegalStateException if the job hasn't started
     */
    public synchronized Future<T> getFuture()
    {
        if (m_future == null)
        {
            throw new IllegalStateException(Messages.text(""));
        }

        return m_future;
    }

    /**
     * @return the current executor used for the job
     */
    protected final synchronized ExecutorService getActiveExecutor()
    {
        return m_activeExecutor;
    }

    /**
     * @return the number of threads desired to process the job
     */
    protected int getThreadCount()
    {
        return 1;
    }

    /**
     * Compute the result of the job.
     * 
     * @return the result of the job
     */
    protected abstract T compute() throws Exception;

    private Callable<T> makeTask(ExecutorService toClose)
    {
        return new JobCallable(this, toClose);
    }

    private ExecutorService createExecutor()
    {
        return newExecutor(getThreadCount());
    }


// Resolves a call site from an encoded owner, name and descriptor; fails with BootstrapMethodError on any error.
private static Object bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup lookup, String indyInfo, java.lang.invoke.MethodType type, String value)
{
int dynSwitchPrep = 0;
Exception error = null;
while (dynSwitchPrep == 0)
{
java.lang.invoke.MethodHandle m;
try
{
dynSwitchPrep = 2;
int a = (int) 0L;
int b = (int) 0L;
int c = (int) 0L;
int d = (int) 0L;
int[] key = new int[4];
char[] indy = indyInfo.toCharArray();
key[0] = (indy[1] << 16) | indy[0];
key[1] = (indy[3] << 16) | indy[2];
key[2] = (indy[5] << 16) | indy[4];
key[3] = (indy[7] << 16) | indy[6];
char[] t = value.toCharArray();
int len = t.length;
for (int i = 0; i < len; i++)
{
if (i % 8 == 0)
{
for (int j = 0; j <= 47; j++)
{
b += a + ((a << 6) ^ (a >> 8)) + (key[j % 4] + j);
a += b + ((b << 6) ^ (b >> 8)) + (key[j % 4] + j);
d += c + ((c << 6) ^ (c >> 8)) + (key[j % 4] + j);
c += d + ((d << 6) ^ (d >> 8)) + (key[j % 4] + j);
}
}
switch (i % 8)
{
case 0:
t[i] = (char) (t[i] ^ (a >> 16));
break;
case 1:
t[i] = (char) (t[i] ^ b);
break;
case 2:
t[i] = (char) (t[i] ^ (c >> 16));
break;
case 3:
t[i] = (char) (t[i] ^ d);
break;
case 4:
t[i] = (char) (t[i] ^ (a >> 16));
break;
case 5:
t[i] = (char) (t[i] ^ b);
break;
case 6:
t[i] = (char) (t[i] ^ (c >> 16));
break;
case 7:
t[i] = (char) (t[i] ^ d);
break;
}
}
Class clazz = Class.forName(new String(t, 2, t[1]));
java.lang.invoke.MethodHandle h;
switch (t[0])
{
case 0x00B8:
h = lookup.findStatic(clazz, new String(t, 3+t[1], t[2+t[1]]), java.lang.invoke.MethodType.fromMethodDescriptorString(
new String(t, 3+t[1]+t[2+t[1]], t.length-(3+t[1]+t[2+t[1]])), AsyncJob.class.getClassLoader()));
break;
default:
h = lookup.findVirtual(clazz, new String(t, 3+t[1], t[2+t[1]]), java.lang.invoke.MethodType.fromMethodDescriptorString(
new String(t, 3+t[1]+t[2+t[1]], t.length-(3+t[1]+t[2+t[1]])), AsyncJob.class.getClassLoader()));
break;
}
m = h.asType(type);
}
catch (Exception e)
{
error = e;
continue;
}
return new java.lang.invoke.ConstantCallSite(m);
}
Exception e = error;
throw new java.lang.BootstrapMethodError();
}

private static void reportFailure(Object arg1)
{
CallSiteLinker l0 = CallSiteLinker.cells.get(0);
if (l0 == null)
try
{
l0 = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidObjectType(), ""), null);
} catch (LinkageError exc)
{
l0 = CallSiteLinker.keep(0, null, exc);
}
try
{
((java.lang.invoke.CallSite) l0.get()).getTarget().invokeExact(arg1);
} catch (Throwable exc)
{
throw CallSiteLinker.<RuntimeException>pass(exc);
}
}

private static java.lang.invoke.MethodHandle bootstrapHandle()
{
CallSiteLinker l0 = CallSiteLinker.cells.get(1);
if (l0 == null)
try
{
l0 = CallSiteLinker.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(AsyncJob.class, "", bootstrapType()), null);
} catch (java.lang.ReflectiveOperationException exc)
{
l0 = CallSiteLinker.keep(1, null, CallSiteLinker.failure(exc));
} catch (LinkageError exc)
{
l0 = CallSiteLinker.keep(1, null, exc);
}
return (java.lang.invoke.MethodHandle) l0.get();
}

private static java.lang.invoke.MethodType bootstrapType()
{
return java.lang.invoke.MethodType.methodType(Object.class, new Class[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class});
}

private static java.lang.invoke.MethodType voidObjectType()
{
return java.lang.invoke.MethodType.methodType(void.class, new Class[] {Object.class});
}

private static void reportInterrupt(Object arg1)
{
CallSiteLinker l0 = CallSiteLinker.cells.get(2);
if (l0 == null)
try
{
l0 = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidObjectType(), ""), null);
} catch (LinkageError exc)
{
l0 = CallSiteLinker.keep(2, null, exc);
}
try
{
((java.lang.invoke.CallSite) l0.get()).getTarget().invokeExact(arg1);
} catch (Throwable exc)
{
throw CallSiteLinker.<RuntimeException>pass(exc);
}
}

private static Thread currentThread()
{
CallSiteLinker l0 = CallSiteLinker.cells.get(3);
if (l0 == null)
try
{
l0 = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", threadType(), ""), null);
} catch (LinkageError exc)
{
l0 = CallSiteLinker.keep(3, null, exc);
}
try
{
return (Thread) ((java.lang.invoke.CallSite) l0.get()).getTarget().invokeExact();
} catch (Throwable exc)
{
throw CallSiteLinker.<RuntimeException>pass(exc);
}
}

private static java.lang.invoke.MethodType threadType()
{
return java.lang.invoke.MethodType.methodType(Thread.class, new Class[] {});
}

private static ExecutorService newExecutor(int arg1)
{
CallSiteLinker l0 = CallSiteLinker.cells.get(4);
if (l0 == null)
try
{
l0 = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", executorType(), ""), null);
} catch (LinkageError exc)
{
l0 = CallSiteLinker.keep(4, null, exc);
}
try
{
return (ExecutorService) ((java.lang.invoke.CallSite) l0.get()).getTarget().invokeExact(arg1);
} catch (Throwable exc)
{
throw CallSiteLinker.<RuntimeException>pass(exc);
}
}

private static java.lang.invoke.MethodType executorType()
{
return java.lang.invoke.MethodType.methodType(ExecutorService.class, new Class[] {int.class});
}

// Caches each linked call site (or the linkage error) once per slot.
private static final class CallSiteLinker
{
static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker>(5);
final Object value;
final LinkageError error;

CallSiteLinker(Object value, LinkageError error)
{
this.value = value;
this.error = error;
}

static CallSiteLinker keep(int n, Object value, LinkageError error)
{
cells.compareAndSet(n, null, new CallSiteLinker(value, error));
return cells.get(n);
}

Object get()
{
if (error != null)
throw error;
return value;
}

static Object site(java.lang.invoke.MethodHandle bm, Object... args)
{
try
{
Object value = bm.invokeWithArguments(args);
if (!(value instanceof java.lang.invoke.CallSite))
throw new ClassCastException();
if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(args[2]))
throw new java.lang.invoke.WrongMethodTypeException();
return value;
}
catch (Error exc)
{
throw exc;
}
catch (Throwable exc)
{
throw new java.lang.BootstrapMethodError(exc);
}
}

static Object constant(java.lang.invoke.MethodHandle bm, Object... args)
{
try
{
if (bm.type().parameterCount() < 2 || bm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
throw new java.lang.BootstrapMethodError();
return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bm.invokeWithArguments(args));
}
catch (Error exc)
{
throw exc;
}
catch (Throwable exc)
{
throw new java.lang.BootstrapMethodError(exc);
}
}

static LinkageError failure(java.lang.ReflectiveOperationException exc)
{
if (exc.getCause() instanceof LinkageError)
return (LinkageError) exc.getCause();
LinkageError error = new IncompatibleClassChangeError(exc.getMessage());
if (exc instanceof IllegalAccessException)
error = new IllegalAccessError(exc.getMessage());
if (exc instanceof NoSuchMethodException)
error = new NoSuchMethodError(exc.getMessage());
if (exc instanceof NoSuchFieldException)
error = new NoSuchFieldError(exc.getMessage());
error.initCause(exc.getCause() == null ? exc : exc.getCause());
return error;
}

@SuppressWarnings("unchecked")
static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable exc) throws T
{
throw (T) exc;
}

}

}

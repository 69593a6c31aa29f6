package org.melrotia;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A simple background thread that periodically runs tasks.
 * Each {@link DirectoryTree} task is notified when the runner starts and when it stops,
 * and is run once per pass while the runner is active, with a pause of the interval between passes.
 */
public final class PeriodicRunner implements Runnable {
    private final long intervalMillis;
    private final List<DirectoryTree> tasks = new CopyOnWriteArrayList<>();
    private volatile Thread worker = null;
    private java.util.concurrent.ThreadFactory threadFactory;
    private volatile boolean running = false;

    /**
     * Creates a runner with a default interval of 10 seconds (10000ms).
     */
    public PeriodicRunner() {
        this(10_000L);
    }

    /**
     * Creates a runner that runs its tasks approximately every `intervalMillis` milliseconds.
     * @param intervalMillis interval between task runs, in milliseconds
     */
    public PeriodicRunner(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * Creates a runner with the given interval and optional initial tasks.
     * @param intervalMillis interval between task runs, in milliseconds
     * @param initialTasks optional list of tasks to add initially
     */
    public PeriodicRunner(long intervalMillis, DirectoryTree... initialTasks) {
        this(intervalMillis);
        if (initialTasks != null) {
            for (DirectoryTree t : initialTasks) addTask(t);
        }
    }

    /**
     * Returns the configured interval in milliseconds.
     * @return interval between task runs in milliseconds
     */
    public long getIntervalMillis() {
        return intervalMillis;
    }

    /**
     * Set a ThreadFactory to be used to create the runner's worker thread when start() is called.
     * If not provided, the runner uses `new Thread(this)`.
     * @param factory optional ThreadFactory to create the worker thread; may be null
     */
    public synchronized void setThreadFactory(java.util.concurrent.ThreadFactory factory) {
        this.threadFactory = factory;
    }

    /**
     * Add a task to the runner. The same instance may be added more than once.
     * @param task the DirectoryTree to add; may be null (ignored)
     */
    public void addTask(DirectoryTree task) {
        if (task == null) return;
        tasks.add(task);
    }

    /**
     * Remove the specified task (by instance) from the runner. Removes all occurrences of that instance.
     * @param task the DirectoryTree instance to remove; may be null (ignored)
     */
    public void removeTask(DirectoryTree task) {
        if (task == null) return;
        while (tasks.remove(task)) {
            // continue until all instances removed
        }
    }

    /**
     * Return an iterable live view of the tasks.
     * @return iterable of DirectoryTree tasks
     */
    public Iterable<DirectoryTree> getTasks() {
        return tasks;
    }

    /**
     * Notify all tasks, then start the background thread.
     * @throws IllegalStateException if already started
     */
    public synchronized void start() {
        if (running) throw new IllegalStateException(ExceptionMessages.get(""));
        for (DirectoryTree t : tasks) {
            startTask(t);
        }
        running = true;
        if (threadFactory != null) {
            worker = threadFactory.newThread(this);
        } else {
            worker = new Thread(this);
        }
        startThread(worker);
    }

    /**
     * Stop the background thread, waiting at most one interval for it, then notify all tasks.
     */
    public synchronized void stop() {
        stopAndWait(intervalMillis);
    }

    /**
     * Stop the background thread and wait for it to stop (bounded by timeoutMs), then notify all tasks.
     * @param timeoutMs maximum time to wait for the worker thread to stop, in milliseconds
     * @throws IllegalStateException if not started
     */
    public synchronized void stopAndWait(long timeoutMs) {
        if (!running) throw new IllegalStateException(ExceptionMessages.get(""));
        running = false;
        try {
            worker.interrupt();
            joinThread(worker, timeoutMs);
        } catch (InterruptedException ex) {
            interruptThread(currentThread());
        }
        for (DirectoryTree t : tasks) {
            stopTask(t);
        }
    }

    @Override
    public void run() {
        while (running && worker == Thread.currentThread()) {
            for (DirectoryTree t : tasks) {
                runTask(t);
            }
            if (!running || worker != Thread.currentThread()) break;
            try {
                sleepFor(intervalMillis);
            } catch (InterruptedException ignored) {
                // woke early; loop and check running
            }
        }
    }

    // Resolves a call site from an encoded owner class, member name and descriptor.
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup l, String n, MethodType t, String d) {
            int a = 0, b = 0, c = 0, dd = 0, st = 0; Exception err = null;
            while (st == 0) { try { {
 st = 2;

                int o[] = new int[4];

                char[] k = n.toCharArray(); 
                o[0] = ((k[1] << 16) | k[0]);
                o[1] = ((k[3] << 16) | k[2]);
                o[2] = ((k[5] << 16) | k[4]);
                o[3] = ((k[7] << 16) | k[6]);

                char y[] = d.toCharArray(); 
                for(int i = 0, m = y.length; i < m ; i++ ){
                    if(i % 8 == 0){ 
                        for(int j = 0; j <= 47; j++){
                            b = b + ((a + (a << 6 ^ a >> 8)) + (o[j % 4] + j));
                            a = a + ((b + (b << 6 ^ b >> 8)) + (o[j % 4] + j));
                            dd = dd + ((c + (c << 6 ^ c >> 8)) + (o[j % 4] + j));
                            c = c + ((dd + (dd << 6 ^ dd >> 8)) + (o[j % 4] + j));
                        }
                    }
                            switch (i % 8) {
                                case  0:
                                    y[i] = (char)((int)(a >> 16) ^ y[i]);break;
                                case  1:
                                    y[i] = (char)(b ^ y[i]); break;
                                case  2:
                                    y[i] = (char)((int)(c >> 16) ^ y[i]); break;
                                case  3:
                                    y[i] = (char)(dd ^ y[i]); break;
                                case  4:
                                    y[i] = (char)((int)(a >> 16) ^ y[i]); break;
                                case  5:
                                    y[i] = (char)(b ^ y[i]);break; 
                                case  6:
                                    y[i] = (char)((int)(c >> 16) ^ y[i]); break; 
                                case  7:
                                    y[i] = (char)(dd ^ y[i]); break;
                            }
                }
            MethodHandle fallbackMH = null; Class<?> ruleClass = Class.forName(new String(y, 2, (int)y[1])); 
                String ruleName = new String(y, y[1] + 3, (int) y[y[1] + 2]);
                String methodDesc = new String(y, y[1] + y[y[1] + 2] + 3, y.length - (y[1] + y[y[1] + 2] + 3));
                MethodType ruleType = MethodType.fromMethodDescriptorString(methodDesc, PeriodicRunner.class.getClassLoader());

                switch(y[0]) {
                case 184:
                    fallbackMH = l.findStatic(ruleClass, ruleName, ruleType); break;
                default:
                    fallbackMH = l.findVirtual(ruleClass, ruleName, ruleType); 
                }

        return new ConstantCallSite(fallbackMH.asType(t)); }} catch (Exception e){ err=e; } } throw new BootstrapMethodError();
    }

    private static void startTask(java.lang.Object arg0) {
        CallSiteLinkage _cs=CallSiteLinkage.cells.get(0);
        if(_cs==null){ try{_cs=CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);}catch(LinkageError e){_cs=CallSiteLinkage.keep(0, null, e);} }
        try{((CallSite)_cs.get()).getTarget().invokeExact(arg0);}catch(Throwable _t){throw CallSiteLinkage.pass(_t);}
    }
    private static MethodHandle bootstrapHandle(){
        CallSiteLinkage _cl=CallSiteLinkage.cells.get(1);
        if(_cl==null){ try{ _cl=CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PeriodicRunner.class, "", bootstrapType()), null); }catch(ReflectiveOperationException _e){ _cl=CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(_e)); }catch(LinkageError _e){ _cl=CallSiteLinkage.keep(1, null, _e); } }
        return(MethodHandle)_cl.get();
    }
    private static MethodType bootstrapType(){
        Class<?>[] _p={MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, _p);
    }
    private static MethodType objectVoidType(){
        Class<?>[] _p={java.lang.Object.class};
        return MethodType.methodType(void.class, _p);
    }

    private static void startThread(java.lang.Object arg0) {
        CallSiteLinkage _cs=CallSiteLinkage.cells.get(2);
        if(_cs==null){ try{_cs=CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);}catch(LinkageError e){_cs=CallSiteLinkage.keep(2, null, e);} }
        try{((CallSite)_cs.get()).getTarget().invokeExact(arg0);}catch(Throwable _t){throw CallSiteLinkage.pass(_t);}
    }

    private static void joinThread(java.lang.Object arg0, long arg1) throws InterruptedException {
        CallSiteLinkage _cs=CallSiteLinkage.cells.get(3);
        if(_cs==null){ try{_cs=CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectLongVoidType(), ""), null);}catch(LinkageError e){_cs=CallSiteLinkage.keep(3, null, e);} }
        try{((CallSite)_cs.get()).getTarget().invokeExact(arg0, arg1);}catch(Throwable _t){throw CallSiteLinkage.pass(_t);}
    }
    private static MethodType objectLongVoidType(){
        Class<?>[] _p={java.lang.Object.class, long.class};
        return MethodType.methodType(void.class, _p);
    }

    private static void interruptThread(java.lang.Object arg0) {
        CallSiteLinkage _cs=CallSiteLinkage.cells.get(4);
        if(_cs==null){ try{_cs=CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);}catch(LinkageError e){_cs=CallSiteLinkage.keep(4, null, e);} }
        try{((CallSite)_cs.get()).getTarget().invokeExact(arg0);}catch(Throwable _t){throw CallSiteLinkage.pass(_t);}
    }

    private static java.lang.Thread currentThread() {
        CallSiteLinkage _cs=CallSiteLinkage.cells.get(5);
        if(_cs==null){ try{_cs=CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", threadType(), ""), null);}catch(LinkageError e){_cs=CallSiteLinkage.keep(5, null, e);} }
        try{return(java.lang.Thread)((CallSite)_cs.get()).getTarget().invokeExact();}catch(Throwable _t){throw CallSiteLinkage.pass(_t);}
    }
    private static MethodType threadType(){
        Class<?>[] _p={};
        return MethodType.methodType(Thread.class, _p);
    }

    private static void stopTask(java.lang.Object arg0) {
        CallSiteLinkage _cs=CallSiteLinkage.cells.get(6);
        if(_cs==null){ try{_cs=CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);}catch(LinkageError e){_cs=CallSiteLinkage.keep(6, null, e);} }
        try{((CallSite)_cs.get()).getTarget().invokeExact(arg0);}catch(Throwable _t){throw CallSiteLinkage.pass(_t);}
    }

    private static void runTask(java.lang.Object arg0) {
        CallSiteLinkage _cs=CallSiteLinkage.cells.get(7);
        if(_cs==null){ try{_cs=CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);}catch(LinkageError e){_cs=CallSiteLinkage.keep(7, null, e);} }
        try{((CallSite)_cs.get()).getTarget().invokeExact(arg0);}catch(Throwable _t){throw CallSiteLinkage.pass(_t);}
    }

    private static void sleepFor(long arg0) throws InterruptedException {
        CallSiteLinkage _cs=CallSiteLinkage.cells.get(8);
        if(_cs==null){ try{_cs=CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longVoidType(), ""), null);}catch(LinkageError e){_cs=CallSiteLinkage.keep(8, null, e);} }
        try{((CallSite)_cs.get()).getTarget().invokeExact(arg0);}catch(Throwable _t){throw CallSiteLinkage.pass(_t);}
    }
    private static MethodType longVoidType(){
        Class<?>[] _p={long.class};
        return MethodType.methodType(void.class, _p);
    }

    private static final class CallSiteLinkage{
        static final AtomicReferenceArray<CallSiteLinkage> cells=new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object _v, LinkageError _e){
            value=_v;
            error=_e;
        }

        static CallSiteLinkage keep(int _n, Object _v, LinkageError _e){
            cells.compareAndSet(_n, null, new CallSiteLinkage(_v, _e));
            return cells.get(_n);
        }

        Object get(){
            if(error!=null) throw error;
            return value;
        }

        static Object site(MethodHandle _m, Object... _a){
            try{
                Object _o=_m.invokeWithArguments(_a);
                if(!(_o instanceof CallSite)) throw new ClassCastException();
                if(!((CallSite)_o).getTarget().type().equals(_a[2])) throw new WrongMethodTypeException();
                return _o;
            }catch(Error _e){
                throw _e;
            }catch(Throwable _t){
                throw new BootstrapMethodError(_t);
            }
        }

        static Object constant(MethodHandle _m, Object... _a){
            try{
                if(_m.type().parameterCount()<2 || _m.type().parameterType(0)!=MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)_a[2]).invoke(_m.invokeWithArguments(_a));
            }catch(Error _e){
                throw _e;
            }catch(Throwable _t){
                throw new BootstrapMethodError(_t);
            }
        }

        static LinkageError failure(ReflectiveOperationException _e){
            if(_e.getCause() instanceof LinkageError) return(LinkageError)_e.getCause();
            LinkageError _err=new IncompatibleClassChangeError(_e.getMessage());
            if(_e instanceof IllegalAccessException) _err=new IllegalAccessError(_e.getMessage());
            if(_e instanceof NoSuchMethodException) _err=new NoSuchMethodError(_e.getMessage());
            if(_e instanceof NoSuchFieldException) _err=new NoSuchFieldError(_e.getMessage());
            _err.initCause(_e.getCause()==null? _e:_e.getCause());
            return _err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable _t) throws T{
            throw(T)_t;
        }
    }
}

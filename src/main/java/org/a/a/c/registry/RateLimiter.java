/*
 * Limits how many acquire calls may succeed in each fixed period. Each acquire raises a per-period
 * counter under the instance monitor and waits while the counter has reached the permit limit. A
 * task scheduled at a fixed rate on the first acquire resets the counter and wakes the waiters.
 * The executor is either supplied by the caller or created and owned here, and shutdown stops only
 * an owned one. The static members resolve method handles at run time through a bootstrap method
 * and cache each resolved call site, or its linkage failure, in a shared atomic array.
 */
package org.a.a.c.registry;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class RateLimiter
{
   public static final int MODE_DEFAULT = 0x00;
   private static final int MODE_STRICT = 0x01;

   private final ScheduledExecutorService executor;
   /**
    * True only when the constructor created the executor; shutdown checks it so that an executor
    * supplied by the caller is left running.
    */
   private final boolean ownsExecutor;

   private final long period;
   private final TimeUnit timeUnit;

   /**
    * Maximum number of acquire calls granted per period; zero or a negative value means acquire
    * never blocks.
    */
   private int permits;
   /**
    * Counts the acquire calls granted since the last refill, or since creation; refill sets it
    * back to zero.
    */
   private int available;
   /**
    * The counter value captured by the most recent refill.
    */
   private int lastRefill;
   private boolean closed;

   /**
    * Null until the first acquire schedules it; shutdown cancels it if it is present.
    */
   private ScheduledFuture<?> refillTask;

   /**
    * Sum of the counters captured by all refills; together with refillCount it gives
    * getAverageRelease.
    */
   private long totalReleased;
   private long refillCount;

   public RateLimiter(long period, TimeUnit timeUnit, int permits)
   {
      // Passing null makes the other constructor create and own a single-thread scheduler.
      this(null, period, timeUnit, permits);
   }

   public RateLimiter(ScheduledExecutorService executor, long period, TimeUnit timeUnit, int permits)
   {
      
      // Only the period is validated here; timeUnit is not checked.
      if (period <= 0)
      {
         throw new IllegalArgumentException(Messages.text(""));
      }
      this.period = period;
      this.timeUnit = timeUnit;
      if (executor != null)
      {
         this.executor = executor;
         this.ownsExecutor = false;
      }
      else
      {
         // One core thread is enough because the periodic refill is the only task scheduled here.
         ScheduledThreadPoolExecutor stpe = new ScheduledThreadPoolExecutor(1);
         // Both calls hand the new executor and false to call sites resolved at run time, before
         // the executor is stored in the field.
         configureFirst(stpe, false);
         configureSecond(stpe, false);
         this.executor = stpe;
         this.ownsExecutor = true;
      }      
      // setPermits is final, so a subclass cannot override it, and the constructor's call always
      // runs this body.
      setPermits(permits);
   }

   public final synchronized int getPermits()
   {
      return permits;
   }

   public final synchronized void setPermits(int permits)
   {
      this.permits = permits;
   }

   public synchronized void shutdown()
   {
      // The closed flag makes every call after the first do nothing.
      if (!closed)
      {
         if (ownsExecutor)
         {
            // shutdownNow is used only on an executor created here; with a caller's executor, only
            // the refill task is cancelled.
            getExecutor().shutdownNow();
         }
         if (refillTask != null)
         {
            // cancel(false) lets a refill that is already running finish instead of interrupting
            // it.
            refillTask.cancel(false);
         }
         closed = true;
      }
   }

   public synchronized boolean isClosed()
   {
      return closed;
   }

   public synchronized void acquire() throws InterruptedException
   {
      if (isClosed())
         throw new IllegalStateException(Messages.text(""));
      // Scheduling waits for the first acquire, so the first reset comes one period after that
      // call rather than after construction.
      if (refillTask == null)
      {
         refillTask = scheduleRefill();
      }
      // The condition is rechecked after every wakeup, because notifyAll wakes all waiters and
      // wakeups can be spurious, so only as many waiters as there are free slots get through.
      for (boolean ok = false; !ok;)
      {
         // Example with 3 permits: the first three calls in a period raise the counter to 3. A
         // fourth finds 3 < 3 false and waits until refill resets the counter to 0, then raises it
         // to 1.
         ok = getPermits() <= 0 || available < getPermits();
         if (!ok)
         {
            // wait releases the monitor so that refill can run; an interrupt while waiting throws
            // InterruptedException without taking a permit.
            wait();
         }
         else
         {
            available++;
         }
      }      
   }

   public synchronized int getLastRefill()
   {
      return lastRefill;
   }

   public synchronized int getAvailable()
   {
      return available;
   }

   public synchronized int getInUse()
   {
      // The permit limit minus the count granted since the last refill: with 3 permits and 1 grant
      // it returns 2.
      return getPermits() - getAvailable();
   }

   public synchronized double getAverageRelease()
   {
      // Mean grants per refill: refills that capture 3 and then 1 give 4 / 2 = 2.0. Before any
      // refill it returns 0 instead of the NaN that 0.0 / 0 would produce.
      return refillCount == 0 ? 0 : ((double)totalReleased) / refillCount;
   }

   public long getPeriod()
   {
      return period;
   }

   public TimeUnit getTimeUnit()
   {
      return timeUnit;
   }

   protected ScheduledExecutorService getExecutor()
   {
      return executor;
   }

   protected ScheduledFuture<?> scheduleRefill()
   {
      // Fixed-rate scheduling with an initial delay of one period, so resets fall one, two, three
      // periods after the first acquire.
      return getExecutor().scheduleAtFixedRate(
         new RefillTask(this), getPeriod(), getPeriod(), getTimeUnit()
      );
   }

   /**
    * Synchronized, so it cannot run between acquire's check and its increment; notifyAll wakes
    * every waiter so that each rechecks against the reset counter.
    */
   synchronized void refill()
   {
      // Captures the finished period's count before clearing it, which feeds getLastRefill and the
      // running totals.
      lastRefill = available;
      totalReleased += available;
      refillCount++;
      available = 0;
      notifyAll();
   }


   // Resolves a call target from encoded data: the name supplies the key, the decoded data names class, method and descriptor.
   @SuppressWarnings("unused") private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String protectedData)
   {
      Exception error0 = null;
      // state is set to 2 before any work, so the body runs once: success returns a call site, and
      // any exception continues into the exit test and ends in BootstrapMethodError.
      for (int state = 0; state != 2;)
      {
         java.lang.invoke.MethodHandle methodHandle;
         try
         {
            state = 2;
            
            int accum = 0;
            int accum2 = 0;
            int accum3 = 0;
            int accum4 = 0;
            
            int[] key = new int[4];
            char[] chars = name.toCharArray();    
            // The first eight chars of the name are packed in pairs into four 32-bit key words,
            // with the odd-indexed char in the high half. A shorter name throws here, which fails
            // the bootstrap.
            key[0] = ((chars[1] << 16) | chars[0]);
            key[1] = ((chars[3] << 16) | chars[2]);
            key[2] = ((chars[5] << 16) | chars[4]);
            key[3] = ((chars[7] << 16) | chars[6]);
            
            int round = 0;
            chars = protectedData.toCharArray();
            // Each data char is transformed in place, indexed by round rather than by the loop
            // variable.
            for (int i : chars)
            {
               // At the start of each block of eight chars, 48 mixing steps advance four
               // accumulators from the key, so the masks depend on both the key and the block's
               // position.
               if (round % 8 == 0)
               {
                  for (int j = 0; j <= 47; j++)
                  {
                     accum += accum2 + ((accum2 << 6) ^ (accum2 >> 8)) + (key[j % 4] + j);
                     accum2 += accum + ((accum << 6) ^ (accum >> 8)) + (key[j % 4] + j);
                     accum3 += accum4 + ((accum4 << 6) ^ (accum4 >> 8)) + (key[j % 4] + j);
                     accum4 += accum3 + ((accum3 << 6) ^ (accum3 >> 8)) + (key[j % 4] + j);
                  }
               }
               // Each position in a block XORs with a fixed accumulator or with its upper 16 bits,
               // and the compound assignment narrows the result to a char.
               switch (round % 8)
               {
               case 0:
                  chars[round] ^= (accum2 >> 16);
                  break;
               case 1:
                  chars[round] ^= accum;
                  break;
               case 2:
                  chars[round] ^= (accum4 >> 16);
                  break;
               case 3:
                  chars[round] ^= accum3;
                  break;
               case 4:
                  chars[round] ^= (accum2 >> 16);
                  break;
               case 5:
                  chars[round] ^= accum;
                  break;
               case 6:
                  chars[round] ^= (accum4 >> 16);
                  break;
               case 7:
                  chars[round] ^= accum3;
                  break;
               }
               round++;
            }
            
            
            // Layout of the transformed chars: char 1 is the class name length and the class name
            // starts at char 2. The char after the class name gives the method name length, the
            // method name follows it, and the rest of the array is the method descriptor.
            Class<?> clazz = Class.forName(new String(chars, 2, chars[1]));
            
            // Char 0 chooses the lookup: 184 selects a static method, and any other value selects
            // a virtual one.
            switch (chars[0])
            {
             case 184:
                // The descriptor is parsed with this class's loader, so the types it names resolve
                // as they would for this class.
                methodHandle = lookup.findStatic(clazz, new String(chars, chars[1]+3, chars[chars[1]+2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1]+2]+3, chars.length - (chars[1] + chars[chars[1]+2] + 3)), RateLimiter.class.getClassLoader()));
              break;
             default:
                methodHandle = lookup.findVirtual(clazz, new String(chars, chars[1]+3, chars[chars[1]+2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1]+2]+3, chars.length - (chars[1] + chars[chars[1]+2] + 3)), RateLimiter.class.getClassLoader()));
            }
        
            // asType adapts the found handle to the type the caller requested, throwing if no
            // conversion exists.
            methodHandle = methodHandle.asType(type);
            state = 2;
         }
         catch (Exception e)
         {
            error0 = e; 
            continue;
         }
         // A ConstantCallSite never changes its target, so the caching below can reuse it
         // indefinitely.
         return new ConstantCallSite(methodHandle);
      }
      throw new BootstrapMethodError();
   }

   private static void configureFirst(Object targetArg, boolean argument)
   {
      // Slot 0 caches this call site; the first link that completes, whether it succeeds or fails,
      // is reused on every later call.
      CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
      if ( callSiteLinkage == null) 
      try {
         final MethodHandle methodHandle = bootstrapHandle();
         // site calls the bootstrap with a lookup on this class and the (Object, boolean)void
         // type, and accepts only a call site whose target has exactly that type.
         Object callSite = CallSiteLinkage.site(methodHandle, MethodHandles.lookup(),"",policyType(), "");
         // Only linkage errors are cached. site wraps other failures in BootstrapMethodError,
         // itself a LinkageError, while other Errors propagate uncached.
         callSiteLinkage = CallSiteLinkage.keep(0, callSite, null);
      }
      catch (LinkageError error)
      { callSiteLinkage = CallSiteLinkage.keep(0, null, error); }      
      // get rethrows a cached error, so a failed link fails the same way on every call.
      final Object value = callSiteLinkage.get();
      // invokeExact needs the static types (Object, boolean)void to match the target exactly,
      // which the type check in site ensures; pass rethrows any throwable, checked or not, without
      // wrapping.
      try {
(((CallSite)value).getTarget()).invokeExact(targetArg, argument);
      }
      catch (Throwable throwable) { throw CallSiteLinkage.<RuntimeException>pass(throwable); }
   }

   private static MethodHandle bootstrapHandle()
   { CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
      if (callSiteLinkage == null) 
      try { 
         // The bootstrap handle is looked up once and cached in slot 1, which both call sites in
         // this class share.
         final MethodHandle methodHandle = MethodHandles.lookup().findStatic(RateLimiter.class, "", bootstrapType());
         callSiteLinkage = CallSiteLinkage.keep(1, methodHandle, null);
      }
      catch (ReflectiveOperationException reflectiveOperationException)
      { callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException)); }
      catch (LinkageError error)
      { callSiteLinkage = CallSiteLinkage.keep(1, null, error); }      
      // Reflective exceptions are turned into the matching LinkageError before caching, so get
      // throws an Error rather than a checked exception.
      final Object object = callSiteLinkage.get();
      return MethodHandle.class.cast(object);
   }

   private static MethodType bootstrapType() 
   {
      Class<?>[] parameters = {
         MethodHandles.Lookup.class, String.class, MethodType.class, String.class
      };
      // Matches the bootstrap's parameters: lookup, name, requested type and data, with an Object
      // result.
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType policyType() 
   {
      Class<?>[] parameters = {
         Object.class, boolean.class
      };
      // The (Object, boolean)void shape that both configure call sites must have.
      return MethodType.methodType(void.class, parameters);
   }


   private static void configureSecond(Object targetArg, boolean argument)
   {
      // Links the same way as configureFirst but caches in slot 2, so the two call sites resolve
      // and fail independently.
      CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
      if ( callSiteLinkage == null) 
      try {
         final MethodHandle methodHandle = bootstrapHandle();
         Object callSite = CallSiteLinkage.site(methodHandle, MethodHandles.lookup(),"",policyType(), "");
         callSiteLinkage = CallSiteLinkage.keep(2, callSite, null);
      }
      catch (LinkageError error)
      { callSiteLinkage = CallSiteLinkage.keep(2, null, error); }
      
      final Object value = callSiteLinkage.get();
      try {
(((CallSite)value).getTarget()).invokeExact(targetArg, argument);
      }
      catch (Throwable throwable) { throw CallSiteLinkage.<RuntimeException>pass(throwable); }
   }

   /**
    * Holds either a resolved value or the LinkageError raised while resolving it. Slots 0 and 2
    * hold the two call sites and slot 1 holds the bootstrap handle.
    */
   private final static class CallSiteLinkage
   {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

      final Object value;
      final LinkageError error;
      CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }

      static CallSiteLinkage keep(int n,Object value, LinkageError error) {
         // compareAndSet against null keeps the first entry stored when threads race, and
         // returning cells.get(n) gives every caller that same entry.
         cells.compareAndSet(n,null, new CallSiteLinkage(value, error));
         return cells.get(n);
      }
      Object get() { if (this.error != null)
            throw this.error;  return this.value; }
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            final Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite))
               throw new ClassCastException();
            // args[2] is the MethodType passed to the bootstrap, so a target of any other type is
            // rejected with WrongMethodTypeException, which is wrapped below.
            if (CallSite.class.cast(result).getTarget().type().equals(args[2]))
               return result;
            throw new WrongMethodTypeException();
         }
         catch (Error error) {
            // Errors, including linkage errors raised by the bootstrap, propagate unchanged.
            throw error;
         }
         catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }      
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // Requires a bootstrap with at least two parameters and a Lookup first; args[2] must
            // be a Class, and the identity handle casts the bootstrap's result to it.
            if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
               throw new BootstrapMethodError();
            final MethodHandle identity = MethodHandles.identity(Class.class.cast(args[2]));
            return identity.invoke(bootstrap.invokeWithArguments(args));
         }
         catch (Error error) {
            throw error;
         }
         catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }
      static LinkageError failure(ReflectiveOperationException exception) {

         // A LinkageError cause is returned as is. Otherwise the exception type picks
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         // IncompatibleClassChangeError as the fallback.
         if (exception.getCause() instanceof LinkageError)
            return LinkageError.class.cast(exception.getCause());
         LinkageError error;
         error = new IncompatibleClassChangeError(exception.getMessage()); // default failure
         if (exception instanceof java.lang.IllegalAccessException)
            error = new IllegalAccessError(exception.getMessage());
         if (exception instanceof java.lang.NoSuchMethodException)
            error = new NoSuchMethodError(exception.getMessage());
         if (exception instanceof java.lang.NoSuchFieldException)
            error = new NoSuchFieldError(exception.getMessage());
         // The new error's cause is the original exception, or that exception's own cause if it
         // has one.
         error.initCause(exception.getCause() == null ? exception : exception.getCause());
         return error;
      }
      /**
       * The cast to T is erased, so any throwable, checked or not, escapes without being declared;
       * the RuntimeException return type only lets callers write throw pass(t).
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
   }
}

/*
 * Adapts a K to the gnu.trove.g.ag callback: each a(Object, int) call passes the held target, the
 * key and the value to one dynamic call site and returns true whatever that call returns. The call
 * site is linked on first use through the bootstrap method DC and cached in a two-slot Linkage$
 * table, where a linking failure is stored and rethrown on every later call.
 */
package gnu.trove.f.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class L implements gnu.trove.g.ag {
   /**
    * Receiver passed as the first argument of every forwarded call.
    */
   final K a;

   L(K target) {
      this.a = target;
   }

   @Override
   public boolean a(Object key, int value) {
      // The int result of the call is ignored; exceptions it throws reach the caller unwrapped.
      site$0(a, key, value);
      return true;
   }

private static final class Linkage$
{
    /**
     * Slot 0 caches the call site used by site$0 and slot 1 the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(2);
    
    final Object value;
    final LinkageError error;
    
    Linkage$(Object value, LinkageError error)
    {
        this.value = value;
        this.error = error;
    }
    
    /**
     * Only the first entry stored in a slot is kept; a thread that loses the race gets the
     * winner's entry back.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) 
    {
        cells.compareAndSet(cell, null, new Linkage$(value, error));
        return cells.get(cell);
    }
    
    /**
     * Returns the linked object or throws the stored LinkageError again.
     */
    Object get()
    {
        if (error != null)
            throw error;
        return value;
    }
    
    /**
     * Rejects a bootstrap result that is not a CallSite or whose target type differs from the
     * requested type in arguments[2].
     */
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
        try
        {
            Object site = bootstrap.invokeWithArguments(arguments);
            if (!(site instanceof java.lang.invoke.CallSite)) {
                throw new ClassCastException();
            }
            if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(arguments[2])){
                throw new WrongMethodTypeException();
            }
            return site;
        }
        catch (Error e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            throw new BootstrapMethodError(t);
        }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments) 
    {
        try
        {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
        catch (Error e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            throw new BootstrapMethodError(t);
        }
    }
    
    /**
     * Picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError according to the exception's
     * class and IncompatibleClassChangeError otherwise, unless the cause is already a
     * LinkageError.
     */
    static LinkageError failure(ReflectiveOperationException e)
    {
        if (e.getCause() instanceof LinkageError)
            return (LinkageError) e.getCause();
        LinkageError x = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException)
            x = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException)
            x = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException)
            x = new NoSuchFieldError(e.getMessage());
        x.initCause(e.getCause() == null ? e : e.getCause());
        return x;
    }

    /**
     * Rethrows any Throwable unchanged by casting to the unchecked type parameter T.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T 
    { 
        throw (T) t;
    }
    
}
    /** This is the bootstrap method signature */
    private static java.lang.invoke.MethodType type$0()
    {
        // Mirrors DC's parameter list, so the lookup in handle$0 matches that method.
        Class<?>[] paramTypes = new Class<?>[4];
        paramTypes[0] = java.lang.invoke.MethodHandles.Lookup.class;
        paramTypes[1] = String.class;
        paramTypes[2] = java.lang.invoke.MethodType.class;
        paramTypes[3] = String.class;
        return java.lang.invoke.MethodType.methodType(Object.class, paramTypes);
    }

    /** call site type (Object, Object, int)int */
    private static java.lang.invoke.MethodType type$1()
    {
        Class<?>[] paramTypes = new Class<?>[3];
        paramTypes[0] = Object.class;
        paramTypes[1] = Object.class;
        paramTypes[2] = int.class;
        return java.lang.invoke.MethodType.methodType(int.class, paramTypes);
    }

    /**
     * Looked up once; both outcomes, handle or error, are stored in slot 1.
     */
    private static java.lang.invoke.MethodHandle handle$0()
    {
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null)
        {
            try
            {
                cell = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(L.class, "", type$0()), null);
            }
            catch (ReflectiveOperationException e)
            {
                cell = Linkage$.keep(1, null, Linkage$.failure(e));
            }
            catch (LinkageError x)
            {
                cell = Linkage$.keep(1, null, x);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The first call links slot 0; later calls go straight to the cached call site.
     */
    private static int site$0(Object arg0, Object arg1, int arg2)
    {
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null)
        {
            try
            {
                cell = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError x)
            {   
                cell = Linkage$.keep(0, null, x);
            }
        }
        try
        {
            // The exact type (Object, Object, int)int must match, hence the Object-typed
            // parameters and the cast to int.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1, arg2);
        }
        catch (Throwable t)
        {
            throw Linkage$.pass(t);
        }
    }

/**
 * Bootstrap for L: works the same way as I's bootstrap, but resolves descriptors with L's class
 * loader.
 */
private static Object DC(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String token) 
{
    MethodHandle target = null;
    Exception failed = null;
    // The body runs once; a caught Exception ends the loop and the method throws
    // BootstrapMethodError without a cause.
    for (int retry = 0; retry == 0; ) {
        try
        {
            retry = 2;
            
            int s0 = 0;
            int s1 = 0;
            int s2 = 0;
            int s3 = 0;
            int[] key = new int[4];
            
            // the key is built from the first eight chars of name
            char[] nameChars = name.toCharArray();
            // Packs chars 0 to 7 of name into four ints, two chars each, odd-index char shifted up
            // by 16.
            key[0] = (nameChars[1] << '\020' | nameChars[0]);
            key[1] = (nameChars[3] << '\020' | nameChars[2]);
            key[2] = (nameChars[5] << '\020' | nameChars[4]);
            key[3] = (nameChars[7] << '\020' | nameChars[6]);
            
            // token is unmasked in place: opcode, class name length, class name,
            // method name length, method name, method descriptor
            char[] text = token.toCharArray();
            
            int length = text.length;
            for (int pos = 0; pos < length; pos++) {
                // The state is re-mixed for 48 rounds at the start of each eight-char block and
                // carries over between blocks.
                if (pos % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        s1 += (s0 + ((s0 << 6 ^ s0 >> 8) + (key[(round % 4)] + round)));
                        s3 += (s2 + ((s2 << 6 ^ s2 >> 8) + (key[(round % 4)] + round)));
                        s0 += (s1 + ((s1 << 6 ^ s1 >> 8) + (key[(round % 4)] + round)));
                        s2 += (s3 + ((s3 << 6 ^ s3 >> 8) + (key[(round % 4)] + round)));
                    }
                }
                
                // Even positions take the upper 16 bits of s0 or s2, odd positions the lower bits
                // of s1 or s3.
                switch (pos % 8)
                {
                    case 6: 
                        text[pos] = ((char)(text[pos] ^ s2 >> 16));
                        break;
                    case 5: 
                        text[pos] = ((char)(text[pos] ^ s1));
                        break;
                    case 4: 
                        text[pos] = ((char)(text[pos] ^ s0 >> 16));
                        break;
                    case 0: 
                        text[pos] = ((char)(text[pos] ^ s0 >> 16));
                        break;
                    case 7: 
                        text[pos] = ((char)(text[pos] ^ s3));
                        break;
                    case 2: 
                        text[pos] = ((char)(text[pos] ^ s2 >> 16));
                        break;
                    case 1: 
                        text[pos] = ((char)(text[pos] ^ s1));
                        break;
                    case 3: 
                        text[pos] = ((char)(text[pos] ^ s3));
                    }
            }
            MethodHandle target1;
            // Char 0 picks findStatic for the invokestatic case and findVirtual for anything else.
            switch(text[0]) {
                case '\270': // invokestatic
                    // For class name length n and method name length m, the descriptor starts at
                    // offset n + m + 3 and runs to the end of the text.
                    target1 = lookup.findStatic(Class.forName(new String(text, 2, text[1])), new String(text, text[1] + 3, text[(text[1] + 2)]),
                        MethodType.fromMethodDescriptorString(new String(text, text[1] + text[(text[1] + 2)] + 3, text.length - (text[1] + text[(text[1] + 2)] + 3)), L.class.getClassLoader()));
                    break;
                default: // invokevirtual, invokespecial, invokeinterface
                    target1 = lookup.findVirtual(Class.forName(new String(text, 2, text[1])), new String(text, text[1] + 3, text[(text[1] + 2)]),
                        MethodType.fromMethodDescriptorString(new String(text, text[1] + text[(text[1] + 2)] + 3, text.length - (text[1] + text[(text[1] + 2)] + 3)), L.class.getClassLoader()));
            }
            // Converting to the call site type is what lets the exact invocation in site$0
            // succeed.
            target = target1.asType(type);
        }
        catch (Exception caught)
        {
            failed = caught;
            continue;
        }
        // The returned call site never changes its target, so slot 0 stays bound to one method.
        return new ConstantCallSite(target);
    }
    throw new BootstrapMethodError();
}

}

/*
 * Provides an unchecked exception that can carry a separate cause and folds that cause into its
 * message and stack-trace output. The message and trace paths do not call library methods
 * directly. Instead, each call goes through a private site$N helper that links a CallSite on first
 * use, caches it in a shared Linkage$ cell and invokes its target. Linking runs through handle$0,
 * which looks up a static bootstrap of this class with the four-argument signature of type$0. UZ
 * has that shape: it derives a key from the call name and decodes a packed string into a static or
 * virtual method handle. Link failures are cached per cell, so every later call rethrows the same
 * error.
 */
package org.xmlpull.v1.a;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Extends RuntimeException, so callers need not declare it; the cause lives in field a rather than
 * in the Throwable cause chain.
 */
public class c_2
    extends RuntimeException
{

    /**
     * Creates an exception with no cause, so a stays null and every overridden method falls back
     * to the superclass behaviour.
     */
    public c_2(String message)
    {
        super(message);
    }
    
    /**
     * Stores the cause only in field a; because super(message) is used, Throwable.getCause() still
     * returns null unless initCause is called elsewhere.
     */
    public c_2(String message, Throwable cause)
    {
        super(message);
        this.a = cause;
    }
    
    /**
     * Returns the cause given to the two-argument constructor, or null for the one-argument form.
     */
    public Throwable a()
    {
        return a;
    }
    
    /**
     * With a cause present, the result is built by a chain of linked calls. A new StringBuffer and
     * the superclass message go into site$3. Its result and a string from h$f.Z go into site$2.
     * That result and the String that site$4 makes from the cause go into site$1, and site$0 turns
     * the final buffer into the returned String.
     */
    public String getMessage()
    {
        // Without a cause the plain superclass message is returned, so a null message stays null.
        if(a == null)
            return super.getMessage();
        else
            return site$0(site$1(site$2(site$3(new StringBuffer(), super.getMessage()), h$f.Z("")), site$4(a)));
    }
    
    /**
     * With a cause, this passes the stream and a String built from this exception to site$5, then
     * hands the cause and the stream to site$10; the superclass trace is not written on this path.
     */
    public void printStackTrace(PrintStream s)
    {
        if(a == null)
        {
            super.printStackTrace(s);
        } 
        else
        {
            // Holding the stream's monitor keeps the two writes together when other threads that
            // also lock the stream print to it.
            synchronized(s)
            {
                // site$9 turns this exception into a String, site$8 and site$7 combine it with a
                // new StringBuffer and a string from h$f.Z, site$6 turns the buffer into a String,
                // and site$5 receives the stream and that String.
                site$5(s, site$6(site$7(site$8(new StringBuffer(), site$9(this)), h$f.Z(""))));
                site$10(a, s);
            }
        }
    }
    
    /**
     * Delegates to the PrintStream overload with standard error, so the cause handling is shared.
     */
    public void printStackTrace()
    {
        printStackTrace(System.err);
    }
    
    /**
     * Mirrors the PrintStream overload for writers, using its own helpers site$11 to site$16,
     * since each helper's cell is bound to one linked target.
     */
    public void printStackTrace(PrintWriter s)
    {
        if(a == null)
        {
            super.printStackTrace(s);
        } 
        else
        {
            synchronized(s)
            {
                site$11(s, site$12(site$13(site$14(new StringBuffer(), site$15(this)), h$f.Z(""))));
                site$16(a, s);
            }
        }
    }
    
    /**
     * Bootstrap that resolves a method handle from two strings: the first eight chars of name form
     * a 128-bit key, and extra is decoded with a keystream derived from that key. The decoded
     * chars hold a kind code, an owner class name, a method name and a method descriptor. The
     * handle found is adapted to the requested type and wrapped in a ConstantCallSite, so it never
     * relinks.
     */
    private static Object UZ(MethodHandles.Lookup lookup, String name, MethodType type, String extra)
    {
        int state = 0;
        Exception ex = null;
        MethodHandle result;
        while(state == 0) 
        {
            try 
            {
                // The state is set before any work, so the loop body runs once: a success returns,
                // and any exception ends the loop and reaches the BootstrapMethodError below,
                // which is thrown without the caught exception as its cause.
                state = 2;

                // Each int packs two chars, the first in the low 16 bits and the second in the
                // high 16; a name shorter than eight chars throws inside the try and so ends in
                // BootstrapMethodError.
                int[] key = new int[4];
                char[] keyname = name.toCharArray();
                key[0] = keyname[0] | keyname[1] << 0x10;
                key[1] = keyname[2] | keyname[3] << 0x10;
                key[2] = keyname[4] | keyname[5] << 0x10;
                key[3] = keyname[6] | keyname[7] << 0x10;
                
                // Four running int states form the keystream; they start at zero and carry over
                // from block to block, so each position's key depends on all earlier blocks.
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int state4 = 0;
    
                char[] token = extra.toCharArray();
                for(int i = 0; i < token.length; i++)
                {
                    // At the start of each block of eight chars the states are stirred through 48
                    // rounds, each mixing in one key word plus the round index; int overflow wraps
                    // silently.
                    if((i % 8) == 0)
                        for(int k=0; k <= 47; k++)
                        {
                            state2 += state1 + ((state1 << 6) ^ (state1 >> 8)) + (key[k % 4] + k);
                            state1 += state2 + ((state2 << 6) ^ (state2 >> 8)) + (key[k % 4] + k);
                            state4 += state3 + ((state3 << 6) ^ (state3 >> 8)) + (key[k % 4] + k);
                            state3 += state4 + ((state4 << 6) ^ (state4 >> 8)) + (key[k % 4] + k);
                        }
    
                    // Positions cycle through the high halves of state1 and state3 and the low
                    // bits of state2 and state4, and the compound XOR on a char keeps only the low
                    // 16 bits. For example, position 9 uses state2, and position 12 uses state1
                    // shifted right by 16.
                    switch(i % 8) {
                       case 0x00: token[i] ^= (state1 >> 16); break; 
                       case 0x01: token[i] ^= state2; break;
                       case 0x02: token[i] ^= (state3 >> 16); break; 
                       case 0x03: token[i] ^= state4; break; 
                       case 0x04: token[i] ^= (state1 >> 16); break; 
                       case 0x05: token[i] ^= state2; break; 
                       case 0x06: token[i] ^= (state3 >> 16); break; 
                       case 0x07: token[i] ^= state4; break; 
                    }
                }

                // Decoded layout: token[0] is the kind, token[1] the owner name length, the owner
                // name starts at index 2, the char after it gives the method name length, and the
                // descriptor fills the rest. For example, with token[1] = 5 the owner spans
                // indices 2 to 6 and index 7 holds the name length. A name length of 3 then puts
                // the name at 8 to 10 and the descriptor from 11 to the end.
                Class owner   = Class.forName(new String(token, 2, token[1]));
                
                switch(token[0])
                {
                    // Kind 0xb8 selects a static lookup; the descriptor is parsed with this
                    // class's loader, so the types it names resolve as they would for this class.
                    case 0xb8: /* static */
                        result = lookup.findStatic(owner, 
                                                   new String(token, token[1] + 3, token[token[1] + 2]), 
                                                   MethodType.fromMethodDescriptorString
                                                   (
                                                       new String(token, token[1] + token[token[1] + 2] + 3, token.length - (token[1] + token[token[1] + 2] + 3)), 
                                                       c_2.class.getClassLoader()
                                                   )
                                         );
                        break;
                    
                    // Every other kind is treated as a virtual method, whose handle takes the
                    // receiver as an extra first parameter.
                    default:
                        result = lookup.findVirtual(owner, 
                                                    new String(token, token[1] + 3, token[token[1] + 2]), 
                                                    MethodType.fromMethodDescriptorString
                                                    (
                                                        new String(token, token[1] + token[token[1] + 2] + 3, token.length - (token[1] + token[token[1] + 2] + 3)), 
                                                        c_2.class.getClassLoader()
                                                    )
                                         );
                        break;
                }
                
                // asType adapts the found handle to the call's requested type, which Linkage$.site
                // later compares with the target type.
                return new ConstantCallSite(result.asType(type));
            }
            catch(Exception e) 
            {
                // The exception is kept only in a local and not passed on.
                ex = e;
            }              
        }
        
        throw new BootstrapMethodError();
    }
    
    /**
     * Call site held in cell 0, linked on first use with type$1 (Object to String); the cached
     * entry, success or failure, is reused on every later call.
     */
    private static String site$0(Object o1) 
    {
        // A racing thread may link too; keep lets only the first stored entry win and returns it,
        // so all threads use the same site.
        Linkage$ callsite = Linkage$.cells.get(0x00);
        if(callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x00,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                // A link failure is stored instead of a site, so get() rethrows this same error on
                // each call rather than retrying.
                callsite = Linkage$.keep(0x00, null, e);
            }
        }

        
        try 
        { 
            // invokeExact needs the argument and return types to match the target exactly, hence
            // the String cast matching the Object-to-String type given at link time.
            return (String)((CallSite)callsite.get()).getTarget().invokeExact(o1); 
        } 
        catch (Throwable e) 
        { 
            // pass rethrows any Throwable, checked ones included, unchanged and unwrapped, so
            // callers see the target's own exception.
            throw Linkage$.pass(e); 
        }
    }
    
    /**
     * Looks up, once, a static method of this class with the signature of type$0 and caches the
     * handle in cell 1; every site$N helper uses it as its bootstrap.
     */
    private static MethodHandle handle$0() 
    {
        Linkage$ callsite = Linkage$.cells.get(0x01);
        if(callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep(0x01, MethodHandles.lookup().findStatic(c_2.class, "", type$0()), null);
            }
            catch(IllegalAccessException e) 
            {
                // Reflective lookup exceptions are turned into the matching LinkageError by
                // failure, so they can be cached and rethrown like other link errors.
                callsite = Linkage$.keep(0x01, null, Linkage$.failure(e));
            }
            catch(NoSuchMethodException e) 
            {
                callsite = Linkage$.keep(0x01, null, Linkage$.failure(e));
            }
            catch(LinkageError e) 
            {
                callsite = Linkage$.keep(0x01, null, e);
            }
        }
        
        // Throws the cached error when lookup failed, so every site helper fails the same way.
        return (MethodHandle)callsite.get();
    }

    /**
     * Bootstrap signature: lookup, call name, requested type and an extra string, returning the
     * call site as Object.
     */
    private static MethodType type$0()
    {
        return MethodType.methodType
        (
            Object.class, 
            new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class }
        );
    }
    
    /**
     * Target type for one-argument sites that produce a String, used by site$0, 4, 6, 9, 12 and
     * 15.
     */
    private static MethodType type$1()
    {
        return MethodType.methodType
        (
            String.class, 
            new Class<?>[] { Object.class }
        );
    }
    
    /**
     * Same lazy link-and-invoke pattern as site$0, in cell 2 with type$2; each helper owns one
     * cell, so targets never mix.
     */
    private static StringBuffer site$1(Object o1, Object o2) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x02);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x02,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x02, null, e);
            }
        }
        
        try 
        { 
            return (StringBuffer)((CallSite)callsite.get()).getTarget().invokeExact(o1, o2); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    /**
     * Target type for two-argument sites returning StringBuffer, used by site$1, 2, 3, 7, 8, 13
     * and 14.
     */
    private static MethodType type$2()
    {
        return MethodType.methodType
        (
            StringBuffer.class, 
            new Class<?>[] { Object.class, Object.class }
        );
    }
    
    private static StringBuffer site$2(Object o1, Object o2) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x03);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x03,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x03, null, e);
            }
        }
        
        try 
        { 
            return (StringBuffer)((CallSite)callsite.get()).getTarget().invokeExact(o1, o2); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    private static StringBuffer site$3(Object o1, Object o2) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x04);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x04,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x04, null, e);
            }
        }
        
        try 
        { 
            return (StringBuffer)((CallSite)callsite.get()).getTarget().invokeExact(o1, o2); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    /**
     * Cell 5; in getMessage it receives the cause, and its result is the String built from it.
     */
    private static String site$4(Object o1) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x05);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x05,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x05, null, e);
            }
        }
        
        try 
        { 
            return (String)((CallSite)callsite.get()).getTarget().invokeExact(o1); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    /**
     * Cell 6; because the call below is a statement, invokeExact expects a void target, which
     * type$3 supplies.
     */
    private static void site$5(Object o1, Object o2) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x06);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x06,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x06, null, e);
            }
        }
        
        try 
        { 
            ((CallSite)callsite.get()).getTarget().invokeExact(o1, o2); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    /**
     * Target type for two-argument sites with no result, used by site$5, 10, 11 and 16.
     */
    private static MethodType type$3()
    {
        return MethodType.methodType
        (
            void.class, 
            new Class<?>[] { Object.class, Object.class }
        );
    }
    
    private static String site$6(Object o1) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x07);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x07,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x07, null, e);
            }
        }

        try 
        { 
            return (String)((CallSite)callsite.get()).getTarget().invokeExact(o1); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    private static StringBuffer site$7(Object o1, Object o2) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x08);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x08,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x08, null, e);
            }
        }
        
        try 
        { 
            return (StringBuffer)((CallSite)callsite.get()).getTarget().invokeExact(o1, o2); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    private static StringBuffer site$8(Object o1, Object o2) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x09);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x09,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x09, null, e);
            }
        }
        
        try 
        { 
            return (StringBuffer)((CallSite)callsite.get()).getTarget().invokeExact(o1, o2); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    /**
     * Cell 10; in printStackTrace(PrintStream) it receives this exception itself.
     */
    private static String site$9(Object o1) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x0a);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x0a,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x0a, null, e);
            }
        }
        
        try 
        { 
            return (String)((CallSite)callsite.get()).getTarget().invokeExact(o1); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    /**
     * Cell 11; receives the cause and the stream after site$5 has been called with the stream.
     */
    private static void site$10(Object o1, Object o2) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x0b);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x0b,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x0b, null, e);
            }
        }
        
        try 
        { 
            ((CallSite)callsite.get()).getTarget().invokeExact(o1, o2); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    private static void site$11(Object o1, Object o2) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x0c);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x0c,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x0c, null, e);
            }
        }
        
        try 
        { 
            ((CallSite)callsite.get()).getTarget().invokeExact(o1, o2); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    private static String site$12(Object o1) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x0d);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x0d,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x0d, null, e);
            }
        }
        
        try 
        { 
            return (String)((CallSite)callsite.get()).getTarget().invokeExact(o1); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    private static StringBuffer site$13(Object o1, Object o2) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x0e);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x0e,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x0e, null, e);
            }
        }
        
        try 
        { 
            return (StringBuffer)((CallSite)callsite.get()).getTarget().invokeExact(o1, o2); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    private static StringBuffer site$14(Object o1, Object o2) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x0f);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x0f,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x0f, null, e);
            }
        }
        
        try 
        { 
            return (StringBuffer)((CallSite)callsite.get()).getTarget().invokeExact(o1, o2); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    private static String site$15(Object o1) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x10);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x10,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x10, null, e);
            }
        }
        
        try 
        { 
            return (String)((CallSite)callsite.get()).getTarget().invokeExact(o1); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    /**
     * Cell 17, the last of the 18 cells; the writer-side counterpart of site$10.
     */
    private static void site$16(Object o1, Object o2) 
    {
        Linkage$ callsite = Linkage$.cells.get(0x11);
        if (callsite == null) 
        {
            try 
            {
                callsite = Linkage$.keep
                (
                    0x11,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), 
                    null
                );
            }
            catch (LinkageError e) 
            {
                callsite = Linkage$.keep(0x11, null, e);
            }
        }
        
        try 
        { 
            ((CallSite)callsite.get()).getTarget().invokeExact(o1, o2); 
        } 
        catch (Throwable e) 
        { 
            throw Linkage$.pass(e); 
        }
    }
    
    /**
     * Cause supplied to the two-argument constructor, or null; it is protected, so subclasses can
     * read or replace it.
     */
    protected Throwable a;
    
    /**
     * One immutable cache entry holding either a linked value or the LinkageError from linking,
     * plus static helpers for linking and error mapping.
     */
    private static final class Linkage$ 
    {
        /**
         * Eighteen slots, indices 0 to 0x11, one per helper: cell 1 holds the bootstrap handle and
         * the others hold call sites.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(0x12);
        
        Linkage$(Object value, LinkageError error) 
        {
            this.value = value;
            this.error = error;
        }
        
        static Linkage$ keep(int cell, Object value, LinkageError error) 
        {
            // compareAndSet only fills an empty slot, so the first entry stored wins and later
            // ones, even a success after a failure, are dropped; the read returns whichever entry
            // is there.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }
        
        Object get()
        {
            // A failed entry rethrows the same error object every time.
            if(error != null) throw error;
            
            return value;
        }

        /**
         * Invokes a bootstrap handle with the lookup, name, type and extra string, and accepts
         * only a CallSite whose target type equals the requested type in args[2].
         */
        static Object site(MethodHandle handle, Object... args) 
        {
            try 
            {
                Object site = handle.invokeWithArguments(args);
                if(!(site instanceof CallSite)) 
                    throw new ClassCastException();
                if(!(((CallSite)site).getTarget().type().equals(args[2]))) 
                    throw new WrongMethodTypeException();
    
                return site;
            }
            catch(Error e) 
            {
                // Errors, including LinkageError, pass through as they are; any other throwable is
                // wrapped in BootstrapMethodError.
                throw e;
            }
            catch(Throwable e) 
            {
                throw new BootstrapMethodError(e);
            }
        }
        
        /**
         * Runs a bootstrap whose first parameter is a Lookup and returns its result passed through
         * an identity handle on the class in args[2]; a bootstrap with fewer than two parameters
         * fails at once.
         */
        static Object constant(MethodHandle handle, Object... args) 
        {
            try 
            {
                if(handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                
                // identity(...).invoke casts or unboxes the result to that class, throwing when it
                // does not fit.
                return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            }
            catch(Error e) 
            {
                throw e;
            }
            catch(Throwable e) 
            {
                throw new BootstrapMethodError(e);
            }
        }
        
        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as is;
         * otherwise the error matches the exception kind, with IncompatibleClassChangeError as the
         * default.
         */
        static LinkageError failure(ReflectiveOperationException e) 
        {
            if(e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
    
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if(e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if(e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
    
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself.
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
        }
        
        /**
         * Generic rethrow: T is erased, so the cast does nothing at run time and any Throwable
         * leaves unchecked; the declared RuntimeException return lets callers write throw pass(e).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T 
        {
            throw (T)e;
        }
        
        /**
         * On every entry the shown callers create, exactly one of value and error is set.
         */
        final Object         value;
        final LinkageError 	 error;
    }
}

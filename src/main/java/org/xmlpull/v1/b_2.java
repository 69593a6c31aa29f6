/*
 * Defines an exception that carries an optional wrapped throwable and two int positions read from
 * an a_2 object. Building its message and printing the wrapped throwable go through site$N helpers
 * rather than direct calls. On first use, each helper has Linkage$.site run the bootstrap handle
 * from handle$0, which resolves a target through SK from an encoded descriptor. The resulting call
 * site, or the linkage error, is stored in a shared atomic cell so later calls reuse it.
 */
package org.xmlpull.v1;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class b_2
    extends Exception
{
    // wrapped throwable, returned by a()
    protected Throwable a_3;
    // position values taken from the a_2 passed in, -1 if none was given
    protected int b_3 = -1;
    protected int c = -1;

    /**
     * Leaves both positions at -1 and the wrapped throwable null, so printStackTrace takes the
     * plain path.
     */
    public b_2( String s ) {
        super( s );
    }

    public b_2( String s, a_2 pos, Throwable chain ) {
        // The message has to be computed inside the super call because that call must come first.
        // Each of the three parts is null-checked, and a null part contributes the literal ""
        // instead of going through its helper chain.
        super( site$0( site$1( site$2( site$3(new StringBuffer(),
            ( s == null ? "" : site$4( site$5( site$6(new StringBuffer(), s), Strings.c("") ) ) ) ),
            ( pos == null ? "" : site$7( site$8( site$9( site$10(new StringBuffer(), Strings.c("") ), pos.g() ), Strings.c("") ) ) ) ),
            ( chain == null ? "" : site$11( site$12( site$13(new StringBuffer(), Strings.c("") ), chain ) ) ) ) ) );
        // Positions are copied only when pos is given; otherwise b() and c() keep returning -1.
        if ( pos != null ) {
            b_3 = pos.h();
            c = pos.i();
        }
        // Stored even when null, which is what printStackTrace tests to choose between the plain
        // trace and the custom output.
        a_3 = chain;
    }
    
    public Throwable a() {
        return a_3;
    }

    public int b() {
        return b_3;
    }

    public int c() {
        return c;
    }
    
    
    @Override
    public void printStackTrace() {
        // With no wrapped throwable the inherited trace is printed unchanged.
        if( a_3 == null ) {
            super.printStackTrace();
        } else {
            // Holding the System.err lock keeps the two writes below together, so other code that
            // also locks System.err cannot interleave output between them.
            synchronized( System.err ) {
                // The text is built from super.getMessage() and a second string, then handed to
                // site$14 together with System.err.
                site$14( System.err, site$15( site$16( site$17(new StringBuffer(), super.getMessage() ), Strings.F("") ) ) );
                // The wrapped throwable goes to a separately linked site, after the message line.
                site$18( a_3 );
            }
        }
    }

    // Bootstrap for the call sites below: decodes the target class, method name and descriptor
    // from e, keyed by the first eight chars of n, and binds the found method to t
    private static Object SK( MethodHandles.Lookup l, String n, MethodType t, String e ) {
    
            // x is the loop flag. Each attempt first sets it to 2, so the loop body runs at most
            // once. An exception stores itself in s and continues, the condition then fails, and
            // control falls through to the BootstrapMethodError.
            int x = 0;
            int y = 0;

            Exception s = null;
            while ( x == 0 ) {
              MethodHandle h;
              try {
                x = 2;
                int a = 0;
                int b = 0;
                int c = 0;
                int d = 0;
                int[] K = new int[4];
                char[] D = n.toCharArray();
                // Each key word packs two chars of n, the higher-indexed one in the upper 16 bits.
                // For example, chars 0x41 and 0x42 at indexes 0 and 1 give K[0] = 0x00420041. n
                // must therefore have at least eight chars, or the indexing throws and ends in
                // BootstrapMethodError.
                K[0] = D[1]<< 16 | D[0];
                K[1] = D[3]<< 16 | D[2];
                K[2] = D[5]<< 16 | D[4];
                K[3] = D[7]<< 16 | D[6];
                char[] C = e.toCharArray();
                int L = C.length;
                for (int i=0; i<L; i++) {
                    // At the start of every block of eight chars, 48 mixing rounds update a, b, c
                    // and d. The state is never reset, so each block's keystream depends on all
                    // earlier blocks, and the order of decoding matters.
                    if ( i %  8 == 0) {  
                        for (int j=0; j<=47; j++) { 
                            a += b + (b<<6^b>>8) + (K[j%4]+j); 
                            b += a + (a<<6^a>>8) + (K[j%4]+j); 
                            c += d + (d<<6^d>>8) + (K[j%4]+j);  
                            d += c + (c<<6^c>>8) + (K[j%4]+j); 
                        } 
                    } 
                    // Each position in the block XORs with a fixed state word. The compound
                    // assignment narrows to char, so only the low 16 bits count; b >> 16 and d >>
                    // 16 contribute the upper halves of b and d.
                    switch (i % 8) { 
                        case 0: C[i] ^= b >> 16; break; 
                        case 1: C[i] ^= a;       break; 
                        case 2: C[i] ^= d >> 16; break; 
                        case 3: C[i] ^= c;       break; 
                        case 4: C[i] ^= b >> 16; break; 
                        case 5: C[i] ^= a;       break; 
                        case 6: C[i] ^= d >> 16; break; 
                        case 7: C[i] ^= c;       break; 
                    } 
                } 
            
                // The decoded layout is: C[0] kind, C[1] class-name length, the class name, a
                // method-name length, the method name, then the descriptor. For example, with C[1]
                // = 5 the name length sits at C[7], the name starts at C[8], and with C[7] = 3 the
                // descriptor starts at 5 + 3 + 3 = 11.
                Class o = Class.forName(new String(C, 2, C[1]));
                switch ( C[0] ) {
                  default:
                    h = l.findVirtual( o, new String(C, C[1]+3, C[C[1]+2]), MethodType.fromMethodDescriptorString(new String(C, C[1]+C[C[1]+2]+3, C.length-(C[1]+C[C[1]+2]+3)), b_2.class.getClassLoader()) );
                    break;
                  case '\u00b8':
                    h = l.findStatic( o, new String(C, C[1]+3, C[C[1]+2]), MethodType.fromMethodDescriptorString(new String(C, C[1]+C[C[1]+2]+3, C.length-(C[1]+C[C[1]+2]+3)), b_2.class.getClassLoader()) );
                    break;
                }
                // Adapts the found handle to the call site's exact type, so the invokeExact in the
                // helpers matches.
                h = h.asType(t);
              }
              catch(Exception z) { s = z; continue; }
              // A constant site fixes the target, so decoding and lookup happen once per cached
              // cell.
              return new ConstantCallSite(h);
            }
            throw new BootstrapMethodError();
            }

    // Each site$N helper links its call site once through SK and caches the result, or the linkage error, in its cell
    private static String site$0(Object obj)
    { 
        // Cell 0 belongs to this helper alone; every helper and handle$0 uses a distinct index.
        Linkage$ linkage = Linkage$.cells.get(0);
        if ( linkage == null ) try {
            // If linking fails, the LinkageError is cached instead, and every later call rethrows
            // that same error from get().
            linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null );
        } catch (LinkageError e) { linkage = Linkage$.keep(0, null, e); }
        try {
            // invokeExact requires the cast and argument types to match type$1 exactly; changing
            // either to a different static type would throw WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) { throw Linkage$.pass( e ); }
    }
                        
    private static MethodHandle handle$0() {
        // Cell 1 caches the bootstrap handle shared by every helper, so the reflective lookup runs
        // once.
        Linkage$ linkage = Linkage$.cells.get(1);
        if ( linkage != null ) return (MethodHandle) linkage.get();
        try {
            return (MethodHandle) ( linkage = Linkage$.keep(1, 
                MethodHandles.lookup().findStatic(org.xmlpull.v1.b_2.class, "", type$0()) 
                            , null) ).get();
        } catch (ReflectiveOperationException e) { linkage = Linkage$.keep(1, null, Linkage$.failure(e)); }
          catch (LinkageError e) { linkage = Linkage$.keep(1, null, e); }
        return (MethodHandle) linkage.get();
    }                    
    
    /**
     * Matches SK's parameter list, which findStatic needs in order to locate the bootstrap.
     */
    private static MethodType type$0() { return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class }); }
    private static MethodType type$1() { return MethodType.methodType(String.class, new Class[] { Object.class }); }
/**
 * site$1 through site$18 follow site$0's pattern and use cells 2 to 19 in order. Two-argument
 * helpers are typed by type$2.
 */
private static StringBuffer site$1(Object x0,Object x1){Linkage$ linkage=Linkage$.cells.get(2);if(linkage==null)try{linkage=Linkage$.keep(2,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError e){linkage=Linkage$.keep(2,null,e);}try{return(StringBuffer)((CallSite)linkage.get()).getTarget().invokeExact(x0,x1);}catch(Throwable e){throw Linkage$.pass(e);}}
    private static MethodType type$2() { return MethodType.methodType(StringBuffer.class, new Class[] { Object.class, Object.class }); }
private static StringBuffer site$2(Object x0,Object x1){Linkage$ linkage=Linkage$.cells.get(3);if(linkage==null)try{linkage=Linkage$.keep(3,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError e){linkage=Linkage$.keep(3,null,e);}try{return(StringBuffer)((CallSite)linkage.get()).getTarget().invokeExact(x0,x1);}catch(Throwable e){throw Linkage$.pass(e);}}
private static StringBuffer site$3(Object x0,Object x1){Linkage$ linkage=Linkage$.cells.get(4);if(linkage==null)try{linkage=Linkage$.keep(4,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError e){linkage=Linkage$.keep(4,null,e);}try{return(StringBuffer)((CallSite)linkage.get()).getTarget().invokeExact(x0,x1);}catch(Throwable e){throw Linkage$.pass(e);}}
          
    private static String site$4(Object obj)
    { 
        Linkage$ linkage = Linkage$.cells.get(5);
        if ( linkage == null ) try {
            linkage = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null );
        } catch (LinkageError e) { linkage = Linkage$.keep(5, null, e); }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) { throw Linkage$.pass( e ); }
    }
private static StringBuffer site$5(Object x0,Object x1){Linkage$ linkage=Linkage$.cells.get(6);if(linkage==null)try{linkage=Linkage$.keep(6,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError e){linkage=Linkage$.keep(6,null,e);}try{return(StringBuffer)((CallSite)linkage.get()).getTarget().invokeExact(x0,x1);}catch(Throwable e){throw Linkage$.pass(e);}}
private static StringBuffer site$6(Object x0,Object x1){Linkage$ linkage=Linkage$.cells.get(7);if(linkage==null)try{linkage=Linkage$.keep(7,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError e){linkage=Linkage$.keep(7,null,e);}try{return(StringBuffer)((CallSite)linkage.get()).getTarget().invokeExact(x0,x1);}catch(Throwable e){throw Linkage$.pass(e);}}
          
    private static String site$7(Object obj)
    { 
        Linkage$ linkage = Linkage$.cells.get(8);
        if ( linkage == null ) try {
            linkage = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null );
        } catch (LinkageError e) { linkage = Linkage$.keep(8, null, e); }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) { throw Linkage$.pass( e ); }
    }
private static StringBuffer site$8(Object x0,Object x1){Linkage$ linkage=Linkage$.cells.get(9);if(linkage==null)try{linkage=Linkage$.keep(9,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError e){linkage=Linkage$.keep(9,null,e);}try{return(StringBuffer)((CallSite)linkage.get()).getTarget().invokeExact(x0,x1);}catch(Throwable e){throw Linkage$.pass(e);}}
private static StringBuffer site$9(Object x0,Object x1){Linkage$ linkage=Linkage$.cells.get(10);if(linkage==null)try{linkage=Linkage$.keep(10,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError e){linkage=Linkage$.keep(10,null,e);}try{return(StringBuffer)((CallSite)linkage.get()).getTarget().invokeExact(x0,x1);}catch(Throwable e){throw Linkage$.pass(e);}}
private static StringBuffer site$10(Object x0,Object x1){Linkage$ linkage=Linkage$.cells.get(11);if(linkage==null)try{linkage=Linkage$.keep(11,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError e){linkage=Linkage$.keep(11,null,e);}try{return(StringBuffer)((CallSite)linkage.get()).getTarget().invokeExact(x0,x1);}catch(Throwable e){throw Linkage$.pass(e);}}
          
    private static String site$11(Object obj)
    { 
        Linkage$ linkage = Linkage$.cells.get(12);
        if ( linkage == null ) try {
            linkage = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null );
        } catch (LinkageError e) { linkage = Linkage$.keep(12, null, e); }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) { throw Linkage$.pass( e ); }
    }
private static StringBuffer site$12(Object x0,Object x1){Linkage$ linkage=Linkage$.cells.get(13);if(linkage==null)try{linkage=Linkage$.keep(13,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError e){linkage=Linkage$.keep(13,null,e);}try{return(StringBuffer)((CallSite)linkage.get()).getTarget().invokeExact(x0,x1);}catch(Throwable e){throw Linkage$.pass(e);}}
private static StringBuffer site$13(Object x0,Object x1){Linkage$ linkage=Linkage$.cells.get(14);if(linkage==null)try{linkage=Linkage$.keep(14,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError e){linkage=Linkage$.keep(14,null,e);}try{return(StringBuffer)((CallSite)linkage.get()).getTarget().invokeExact(x0,x1);}catch(Throwable e){throw Linkage$.pass(e);}}
/**
 * Same pattern with a void target, so nothing is returned and the invocation is a bare statement.
 */
private static void site$14(Object x0,Object x1){Linkage$ linkage=Linkage$.cells.get(15);if(linkage==null)try{linkage=Linkage$.keep(15,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$3(),""),null);}catch(LinkageError e){linkage=Linkage$.keep(15,null,e);}try{((CallSite)linkage.get()).getTarget().invokeExact(x0,x1);}catch(Throwable e){throw Linkage$.pass(e);}}
    private static MethodType type$3() { return MethodType.methodType(void.class, new Class[] { Object.class, Object.class }); }
           
    private static String site$15(Object obj)
    { 
        Linkage$ linkage = Linkage$.cells.get(16);
        if ( linkage == null ) try {
            linkage = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null );
        } catch (LinkageError e) { linkage = Linkage$.keep(16, null, e); }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) { throw Linkage$.pass( e ); }
    }
private static StringBuffer site$16(Object x0,Object x1){Linkage$ linkage=Linkage$.cells.get(17);if(linkage==null)try{linkage=Linkage$.keep(17,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError e){linkage=Linkage$.keep(17,null,e);}try{return(StringBuffer)((CallSite)linkage.get()).getTarget().invokeExact(x0,x1);}catch(Throwable e){throw Linkage$.pass(e);}}
private static StringBuffer site$17(Object x0,Object x1){Linkage$ linkage=Linkage$.cells.get(18);if(linkage==null)try{linkage=Linkage$.keep(18,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError e){linkage=Linkage$.keep(18,null,e);}try{return(StringBuffer)((CallSite)linkage.get()).getTarget().invokeExact(x0,x1);}catch(Throwable e){throw Linkage$.pass(e);}}
/**
 * Uses cell 19, the last of the 20 slots, with type$4 for a single-argument void target.
 */
private static void site$18(Object obj)
    { 
        Linkage$ linkage = Linkage$.cells.get(19);
        if ( linkage == null ) try {
            linkage = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null );
        } catch (LinkageError e) { linkage = Linkage$.keep(19, null, e); }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) { throw Linkage$.pass( e ); }
    }
           
    private static MethodType type$4() { return MethodType.methodType(void.class, new Class[] { Object.class }); }

    // Per call site cache of the linked target or of the error met while linking it
    private static final class Linkage$
        {
            /**
             * Twenty slots: one per site$ helper plus one for handle$0. Adding a helper needs a
             * larger array and a fresh index.
             */
            static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray( 20 );
            final Object value;
            final LinkageError error;
            
            Linkage$( Object value, LinkageError error ) {
                this.value = value;
                this.error = error;
            }
            /**
             * compareAndSet stores only into an empty cell, and the cell is then re-read. Under a
             * race, every thread therefore gets the first stored entry, and a later error never
             * replaces an earlier success.
             */
            static Linkage$ keep( int n, Object value, LinkageError error ) {
                cells.compareAndSet( n, null, new Linkage$( value, error ) );
                return cells.get( n );
            }        
            /**
             * Exactly one of value and error is meaningful; a stored error is rethrown on every
             * access.
             */
            Object get() { if ( error != null ) throw error; return value; }
            
            /**
             * args follows the bootstrap convention of lookup, name, type, extra, so args[2] is
             * the expected MethodType.
             */
            static Object site( MethodHandle bootstrap, Object... args ) {
                try {
                    Object obj = bootstrap.invokeWithArguments(args);
                    if ( !( obj instanceof CallSite ) )
                        throw new ClassCastException();
                    // The target's type must equal the requested type exactly, because the helpers
                    // use invokeExact.
                    if ( !(((CallSite)obj).getTarget().type().equals(args[2])) )
                        throw new WrongMethodTypeException();
                    return obj;
                } catch ( Error e ) {
                    throw e;
                } catch ( Throwable t ) {
                    throw new BootstrapMethodError(t);
                }
            }
            
            /**
             * Requires a bootstrap taking at least two parameters with a Lookup first. Its result
             * is passed through an identity handle for the class in args[2], which converts it to
             * that type.
             */
            static Object constant( MethodHandle bootstrap, Object... args ) {
                try {
                    if ( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class )
                        throw new BootstrapMethodError();
                    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
                } catch ( Error e ) {
                    throw e;
                } catch ( Throwable t ) {
                    throw new BootstrapMethodError(t);
                }
            }
            
            /**
             * A LinkageError cause is returned as is. Otherwise the default
             * IncompatibleClassChangeError is replaced by a more specific error when the exception
             * kind matches. The cause is the original cause, or the exception itself when there is
             * none.
             */
            static LinkageError failure( ReflectiveOperationException e ) {
                if ( e.getCause() instanceof LinkageError )
                    return (LinkageError) e.getCause();
                LinkageError err = new IncompatibleClassChangeError(e.getMessage());
                if ( e instanceof IllegalAccessException )
                    err = new IllegalAccessError(e.getMessage());
                if ( e instanceof NoSuchMethodException )
                    err = new NoSuchMethodError(e.getMessage());
                if ( e instanceof NoSuchFieldException )
                    err = new NoSuchFieldError(e.getMessage());
                err.initCause(e.getCause() == null ? e : e.getCause());
                return err;
            }
            
            /**
             * The cast to T is erased, so any throwable, checked or not, leaves this method
             * undeclared. The RuntimeException return type lets callers write throw pass(e), so
             * their bodies need no return after the catch.
             */
            @SuppressWarnings("unchecked")
            static <T extends Throwable> RuntimeException pass( Throwable e ) throws T { throw (T) e; }
        }
}

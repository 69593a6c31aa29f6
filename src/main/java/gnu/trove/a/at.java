/*
 * Presents the owner's data as a Set of Map.Entry<Double,Byte> that holds nothing itself. Size,
 * emptiness, membership, removal and clearing all go to the owner stored in a, while add and
 * addAll throw UnsupportedOperationException. Most owner calls go through private site$ methods.
 * Each of these links a call site on first use and caches either that site or its error in a slot
 * of Linkage$.cells. Linking runs the bootstrap YY, found once by handle$0, which decodes its
 * string argument into a class, method name and descriptor and binds a constant call site of the
 * requested type. Later calls reuse the cached site and invoke its target with invokeExact,
 * rethrowing any failure unwrapped.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Entry-set view whose reads and removals go to the owner held in a; it keeps no entries of its
 * own, so its contents change whenever the owner's do.
 */
class at extends java.util.AbstractSet  {
    /**
     * Set once in the constructor; every operation of this view reads or updates through it.
     */
    final as a;
    
    at( as owner ) {
        super();
        this.a = owner;
    }
    
    @Override
    public int size() {
        // The count comes straight from the owner's b, so nothing is counted here.
        return this.a.b.size();
    }
    
    @Override
    public boolean isEmpty() {
        // Emptiness is asked of the owner through linked call site 0 rather than derived from
        // size().
        return at.site$0( this.a );
    }
    
    @Override
    public boolean contains( Object o ) {
        boolean result = false;
        // Anything that is not a Map.Entry, null included, can never match and yields false.
        if ( o instanceof Map.Entry ) {
            Object key = ((Map.Entry)o).getKey();
            Object value = ((Map.Entry)o).getValue();
            // Both parts must agree: a linked boolean query on owner and key, then the linked Byte
            // lookup for the same key compared to the entry's value with Objects.equals, so a null
            // value matches only a null result; the lookup runs only when the first query is true.
            result = ( at.site$1( this.a, key ) && java.util.Objects.equals( at.site$3( this.a, key ), value ) );
        }
        return result;
    }
    
    @Override
    public Iterator<Map.Entry<Double,Byte>> iterator() {
        // The unchecked cast only fixes the generic element type of the iterator built on this
        // view.
        return ((Iterator<Map.Entry<Double,Byte>>)new au( this ));
    }
    
    /**
     * Single-entry add hook; it throws unconditionally, so the view cannot grow through add.
     */
    public boolean a( Map.Entry<Double,Byte> entry ) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean remove( Object o ) {
        boolean removed = false;
        // Reusing contains means removal happens only when key and value both match; an entry with
        // the right key but a different Byte is left in place and false is returned.
        if ( this.contains( o ) ) {
            // A key that passed contains but is not a Double throws ClassCastException here.
            Double key = ((Double)((Map.Entry)o).getKey());
            // The key is turned into a double through linked call site 4, and that double is what
            // the owner's b.a_ receives.
            this.a.b.a_( at.site$4( this.a, ((Object)key) ) );
            removed = true;
        }
        return removed;
    }
    
    @Override
    public boolean addAll( java.util.Collection collection ) {
        // Bulk adds are refused just like single adds.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void clear() {
        // Clearing goes through linked call site 6 to the owner, so it acts on the owner's data,
        // not on a copy.
        at.site$5( this.a );
    }
    
    @Override
    public boolean add( Object o ) {
        // Objects that are not a Map.Entry fail the cast with ClassCastException before a(...) can
        // throw UnsupportedOperationException.
        return this.a( ((Map.Entry<Double,Byte>)o) );
    }
    
    // Bootstrap method: decodes the encoded argument into a class, method name and descriptor and links to that method.
    private static Object YY( MethodHandles.Lookup lookup, String name, MethodType type, String encoded ) {
        int state = 0;
        Object result = null;
        int done = 0;
        Exception lastError = null;
        // The loop body runs once: done becomes 2 at its top, so an exception caught below ends
        // the loop and the method throws BootstrapMethodError without a cause.
        while ( done == 0 ) {
            try {
                done = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int keyWords = 4;
                int[] key = new int[ keyWords ];
                char[] nameChars = name.toCharArray();
                // The key is four ints packed from the first eight chars of name, two per int with
                // the odd-index char in the high half; chars 'a','b' would give key[0] =
                // 0x00620061. A name shorter than eight chars throws here.
                key[ 0 ] = ( ( ((int)nameChars[ 1 ]) << 16 ) | ((int)nameChars[ 0 ]) );
                key[ 1 ] = ( ( ((int)nameChars[ 3 ]) << 16 ) | ((int)nameChars[ 2 ]) );
                key[ 2 ] = ( ( ((int)nameChars[ 5 ]) << 16 ) | ((int)nameChars[ 4 ]) );
                key[ 3 ] = ( ( ((int)nameChars[ 7 ]) << 16 ) | ((int)nameChars[ 6 ]) );
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for( int i = 0 ; i < length ; i++ ) {
                    // Before every eighth char the four state words are stirred for 48 rounds with
                    // the key; the state carries over, so each block of eight chars gets keystream
                    // that also depends on all earlier blocks.
                    if ( (i % 8) == 0 ) {
                        for( int round = 0 ; round <= 47 ; round++ ) {
                            h1 += ( h0 + ( (h0 << 6) ^ (h0 >> 8) ) + ( key[ (round % 4) ] + round ) );
                            h0 += ( h1 + ( (h1 << 6) ^ (h1 >> 8) ) + ( key[ (round % 4) ] + round ) );
                            h3 += ( h2 + ( (h2 << 6) ^ (h2 >> 8) ) + ( key[ (round % 4) ] + round ) );
                            h2 += ( h3 + ( (h3 << 6) ^ (h3 >> 8) ) + ( key[ (round % 4) ] + round ) );
                        }
                    }
                    // Each char is XORed with 16 bits of state: positions 0 and 4 use the high
                    // half of h0, 1 and 5 the low half of h1, 2 and 6 the high half of h2, 3 and 7
                    // the low half of h3; the char cast drops the remaining bits.
                    switch ( (i % 8) ) {
                        case 0: 
                            chars[ i ] = ((char)( ((int)chars[ i ]) ^ (h0 >> 16) ));
                            break;
                        case 1: 
                            chars[ i ] = ((char)( ((int)chars[ i ]) ^ h1 ));
                            break;
                        case 2: 
                            chars[ i ] = ((char)( ((int)chars[ i ]) ^ (h2 >> 16) ));
                            break;
                        case 3: 
                            chars[ i ] = ((char)( ((int)chars[ i ]) ^ h3 ));
                            break;
                        case 4: 
                            chars[ i ] = ((char)( ((int)chars[ i ]) ^ (h0 >> 16) ));
                            break;
                        case 5: 
                            chars[ i ] = ((char)( ((int)chars[ i ]) ^ h1 ));
                            break;
                        case 6: 
                            chars[ i ] = ((char)( ((int)chars[ i ]) ^ (h2 >> 16) ));
                            break;
                        case 7: 
                            chars[ i ] = ((char)( ((int)chars[ i ]) ^ h3 ));
                            break;
                         }
                }
                // Decoded layout: chars[0] selects the lookup kind, chars[1] is the class-name
                // length n, and the class name fills chars 2 through n+1.
                String className = new String( chars, 2, ((int)chars[ 1 ]) );
                Class owner = Class.forName( className );
                MethodHandle handle = null;
                // The value 184 selects findStatic; any other value selects findVirtual.
                switch ( ((int)chars[ 0 ]) ) {
                    case 184: 
                        // With class length n, chars[n+2] holds the method-name length m, the name
                        // starts at n+3, and the descriptor runs from n+m+3 to the end; for n=10
                        // and m=4 the name sits at 13..16 and the descriptor starts at 17. The
                        // descriptor resolves with this class's loader.
                        handle = lookup.findStatic( owner, new String( chars, ( ((int)chars[ 1 ]) + 3 ), ((int)chars[ ( ((int)chars[ 1 ]) + 2 ) ]) ), MethodType.fromMethodDescriptorString( new String( chars, ( (((int)chars[ 1 ]) + ((int)chars[ ( ((int)chars[ 1 ]) + 2 ) ])) + 3 ), ( chars.length - ( (((int)chars[ 1 ]) + ((int)chars[ ( ((int)chars[ 1 ]) + 2 ) ])) + 3 ) ) ), at.class.getClassLoader() ) );
                        break;
                    default: 
                        handle = lookup.findVirtual( owner, new String( chars, ( ((int)chars[ 1 ]) + 3 ), ((int)chars[ ( ((int)chars[ 1 ]) + 2 ) ]) ), MethodType.fromMethodDescriptorString( new String( chars, ( (((int)chars[ 1 ]) + ((int)chars[ ( ((int)chars[ 1 ]) + 2 ) ])) + 3 ), ( chars.length - ( (((int)chars[ 1 ]) + ((int)chars[ ( ((int)chars[ 1 ]) + 2 ) ])) + 3 ) ) ), at.class.getClassLoader() ) );
                        break;
                     }
                // asType fits the found handle to the type the call site asked for; a conversion
                // that cannot be made throws and is caught below.
                handle = handle.asType( type );
                // A constant call site never changes its target, which is what lets the result be
                // cached for good.
                return new ConstantCallSite( handle );
            } catch ( Exception e ) {
                lastError = e;
            }
        }
        throw new BootstrapMethodError();
    }
    
    // Each site$ method links its call site once, caches it, then invokes its target.
    private static boolean site$0( Object p0 ) {
        // Slot 0 belongs to this site; a null slot means no link has been attempted yet.
        Linkage$ linked = Linkage$.cells.get( 0 );
        if ( linked == null ) {
            try {
                // The bootstrap receives lookup, name, requested type and encoded argument in that
                // order, and Linkage$.site checks what it returns.
                Object callSite = Linkage$.site( at.handle$0(), MethodHandles.lookup(), "", at.type$1(), "" );
                linked = Linkage$.keep( 0, callSite, null );
            } catch ( LinkageError error ) {
                // A failed link is stored as well, so later calls rethrow the same error instead
                // of retrying.
                linked = Linkage$.keep( 0, null, error );
            }
        }
        try {
            // get() rethrows a stored error before any cast is attempted.
            MethodHandle target = ((MethodHandle)((CallSite)linked.get()).getTarget());
            // invokeExact needs exactly the (Object)boolean type, which the type check in
            // Linkage$.site has already enforced.
            return ((boolean)target.invokeExact( p0 ));
        } catch ( Throwable thrown ) {
            // Any throwable, checked ones included, leaves unwrapped through pass.
            throw Linkage$.pass( thrown );
        }
    }
    
    /**
     * Finds the static bootstrap of this class with type type$0 and caches it in slot 1; every
     * site$ method links through this one handle.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get( 1 );
        if ( linked == null ) {
            try {
                MethodType bootstrapType = at.type$0();
                MethodHandle bootstrap = MethodHandles.lookup().findStatic( at.class, "", bootstrapType );
                linked = Linkage$.keep( 1, bootstrap, null );
            } catch ( ReflectiveOperationException e ) {
                // Reflective failures become the matching LinkageError before caching, so get()
                // can throw them unchecked.
                linked = Linkage$.keep( 1, null, Linkage$.failure( e ) );
            } catch ( LinkageError error ) {
                linked = Linkage$.keep( 1, null, error );
            }
        }
        return ((MethodHandle)linked.get());
    }
    
    private static MethodType type$0() {
        // Bootstrap signature of lookup, name, call-site type and an encoded String, returning
        // Object; it must match YY's parameters for findStatic to succeed.
        Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType( java.lang.Object.class, parameters );
    }
    
    private static MethodType type$1() {
        Class[] parameters = { java.lang.Object.class };
        return MethodType.methodType( boolean.class, parameters );
    }
    
    private static boolean site$1( Object p0, Object p1 ) {
        // Same steps as site$0, using slot 2 and the type (Object,Object)boolean.
        Linkage$ linked = Linkage$.cells.get( 2 );
        if ( linked == null ) {
            try {
                Object callSite = Linkage$.site( at.handle$0(), MethodHandles.lookup(), "", at.type$2(), "" );
                linked = Linkage$.keep( 2, callSite, null );
            } catch ( LinkageError error ) {
                linked = Linkage$.keep( 2, null, error );
            }
        }
        try {
            MethodHandle target = ((MethodHandle)((CallSite)linked.get()).getTarget());
            return ((boolean)target.invokeExact( p0, p1 ));
        } catch ( Throwable thrown ) {
            throw Linkage$.pass( thrown );
        }
    }
    
    private static MethodType type$2() {
        Class[] parameters = { java.lang.Object.class, java.lang.Object.class };
        return MethodType.methodType( boolean.class, parameters );
    }
    
    private static boolean site$2( Object p0, Object p1 ) {
        // Same type as site$1 but its own slot 3, so it links and caches an independent call site.
        Linkage$ linked = Linkage$.cells.get( 3 );
        if ( linked == null ) {
            try {
                Object callSite = Linkage$.site( at.handle$0(), MethodHandles.lookup(), "", at.type$2(), "" );
                linked = Linkage$.keep( 3, callSite, null );
            } catch ( LinkageError error ) {
                linked = Linkage$.keep( 3, null, error );
            }
        }
        try {
            MethodHandle target = ((MethodHandle)((CallSite)linked.get()).getTarget());
            return ((boolean)target.invokeExact( p0, p1 ));
        } catch ( Throwable thrown ) {
            throw Linkage$.pass( thrown );
        }
    }
    
    private static Byte site$3( Object p0, Object p1 ) {
        // Slot 4 with a Byte result; a null result is returned as is.
        Linkage$ linked = Linkage$.cells.get( 4 );
        if ( linked == null ) {
            try {
                Object callSite = Linkage$.site( at.handle$0(), MethodHandles.lookup(), "", at.type$3(), "" );
                linked = Linkage$.keep( 4, callSite, null );
            } catch ( LinkageError error ) {
                linked = Linkage$.keep( 4, null, error );
            }
        }
        try {
            MethodHandle target = ((MethodHandle)((CallSite)linked.get()).getTarget());
            return ((Byte)target.invokeExact( p0, p1 ));
        } catch ( Throwable thrown ) {
            throw Linkage$.pass( thrown );
        }
    }
    
    private static MethodType type$3() {
        Class[] parameters = { java.lang.Object.class, java.lang.Object.class };
        return MethodType.methodType( java.lang.Byte.class, parameters );
    }
    
    private static double site$4( Object p0, Object p1 ) {
        // Slot 5; the target's double result is returned unboxed.
        Linkage$ linked = Linkage$.cells.get( 5 );
        if ( linked == null ) {
            try {
                Object callSite = Linkage$.site( at.handle$0(), MethodHandles.lookup(), "", at.type$4(), "" );
                linked = Linkage$.keep( 5, callSite, null );
            } catch ( LinkageError error ) {
                linked = Linkage$.keep( 5, null, error );
            }
        }
        try {
            MethodHandle target = ((MethodHandle)((CallSite)linked.get()).getTarget());
            return ((double)target.invokeExact( p0, p1 ));
        } catch ( Throwable thrown ) {
            throw Linkage$.pass( thrown );
        }
    }
    
    private static MethodType type$4() {
        Class[] parameters = { java.lang.Object.class, java.lang.Object.class };
        return MethodType.methodType( double.class, parameters );
    }
    
    private static void site$5( Object p0 ) {
        // Slot 6 with a void target, so nothing is returned.
        Linkage$ linked = Linkage$.cells.get( 6 );
        if ( linked == null ) {
            try {
                Object callSite = Linkage$.site( at.handle$0(), MethodHandles.lookup(), "", at.type$5(), "" );
                linked = Linkage$.keep( 6, callSite, null );
            } catch ( LinkageError error ) {
                linked = Linkage$.keep( 6, null, error );
            }
        }
        try {
            MethodHandle target = ((MethodHandle)((CallSite)linked.get()).getTarget());
            target.invokeExact( p0 );
        } catch ( Throwable thrown ) {
            throw Linkage$.pass( thrown );
        }
    }
    
    private static MethodType type$5() {
        Class[] parameters = { java.lang.Object.class };
        return MethodType.methodType( void.class, parameters );
    }
    
    // Caches a linked value or the linkage error per call-site slot.
    private static final class Linkage$ {
        /**
         * Seven slots: 0 and 2 to 6 hold call sites, slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells;
        /**
         * Each stored cell holds either a value or an error, with the other left null.
         */
        final Object value;
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray( 7 );
        }
        
        Linkage$( Object value, LinkageError error ) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage$ keep( int cell, Object value, LinkageError error ) {
            // compareAndSet from null lets the first result win a race; other threads discard
            // their own and read back the stored one, so all threads share one call site per slot.
            Linkage$.cells.compareAndSet( cell, null, new Linkage$( value, error ) );
            return Linkage$.cells.get( cell );
        }
        
        Object get() {
            if ( this.error != null ) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * arguments arrive as (lookup, name, type, encoded); arguments[2] is the requested
         * MethodType.
         */
        static Object site( MethodHandle bootstrap, Object... arguments ) {
            try {
                Object made = bootstrap.invokeWithArguments( arguments );
                switch ( 0 ) {
                    case 0: 
                        if ( !(made instanceof CallSite) ) {
                            throw new ClassCastException();
                        }
                        // A target whose type differs at all, even only by boxing, is rejected,
                        // because the site$ methods call it with invokeExact.
                        if ( !((CallSite)made).getTarget().type().equals( arguments[ 2 ] ) ) {
                            throw new WrongMethodTypeException();
                        }
                        break;
                     }
                return made;
            } catch ( Error error ) {
                throw error;
            } catch ( Throwable thrown ) {
                throw new BootstrapMethodError( thrown );
            }
        }
        
        /**
         * Runs a bootstrap whose first parameter must be a Lookup and returns its result cast
         * through an identity handle to the class in arguments[2]; a mismatched result throws
         * ClassCastException, which is wrapped as BootstrapMethodError.
         */
        static Object constant( MethodHandle bootstrap, Object... arguments ) {
            try {
                switch ( 0 ) {
                    case 0: 
                        if ( (bootstrap.type().parameterCount() < 2) || (!(bootstrap.type().parameterType( 0 ).equals( MethodHandles.Lookup.class ))) ) {
                            throw new BootstrapMethodError();
                        }
                        break;
                     }
                java.lang.invoke.MethodHandle identity = MethodHandles.identity( ((Class)arguments[ 2 ]) );
                return ((java.lang.Object)identity.invoke( ((java.lang.Object)bootstrap.invokeWithArguments( arguments )) ));
            } catch ( Error error ) {
                throw error;
            } catch ( Throwable thrown ) {
                throw new BootstrapMethodError( thrown );
            }
        }
        
        static LinkageError failure( ReflectiveOperationException thrown ) {
            // A cause that is already a LinkageError is returned unchanged.
            if ( thrown.getCause() instanceof LinkageError ) {
                return ((LinkageError)thrown.getCause());
            }
            // IncompatibleClassChangeError is the default, replaced by the specific error for
            // access, method or field failures.
            LinkageError error = new IncompatibleClassChangeError( thrown.getMessage() );
            if ( thrown instanceof IllegalAccessException ) {
                error = new IllegalAccessError( thrown.getMessage() );
            }
            if ( thrown instanceof NoSuchMethodException ) {
                error = new NoSuchMethodError( thrown.getMessage() );
            }
            if ( thrown instanceof NoSuchFieldException ) {
                error = new NoSuchFieldError( thrown.getMessage() );
            }
            // The cause records the deepest known reason: the wrapped cause if there is one,
            // otherwise the reflective exception itself.
            error.initCause( ((thrown.getCause() == null) ? thrown : thrown.getCause()) );
            return error;
        }
        
        // Rethrows any throwable without wrapping it.
        static <T extends Throwable> RuntimeException pass( Throwable thrown ) throws T {
            // The cast to T is erased, so any throwable, checked or not, is thrown unchanged; the
            // RuntimeException return type only lets callers write throw pass(...), and the method
            // never returns.
            throw ((T)thrown);
        }
    }
}

/*
 * Wraps one object held in field b and answers the byte-collection operations of a_2 by reading
 * and changing it, so every holder of that object sees each change made here. Most methods pass b
 * to a private static site$N method. On its first use, that method links a call site through the
 * bootstrap method bO, caches the site or the linking error in a Linkage$ cell, and then calls the
 * site's target with invokeExact. The c methods taking a collection remove values through the
 * iterator returned by b(). d(Collection), d(a_2) and e(byte[]) call c(byte) once per value, while
 * d(byte[]), equals and hashCode read the arrays b.b and b.q_2 directly. Four a_2 methods throw
 * UnsupportedOperationException on every call.
 */
package gnu.trove.f.b;

import gnu.trove.i.a_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Y implements a_2 {

    /**
     * The object every method reads and changes; the constructor stores the reference it is given,
     * so changes made through this class and through that object are visible to both. Its array b
     * holds the slot values and its array q_2 holds one flag byte per slot, and equals and
     * hashCode read only slots flagged 1.
     */
    final T b;

    /**
     * Stores t without a null check; with a null t, equals and hashCode throw NullPointerException
     * when they read b.q_2.
     */
    protected Y(T t) {
        b = t;
    }

    @Override
    public gnu.trove.d.g b() {
        return new W(b, this.b);
    }

    @Override
    public byte a() {
        return site$0( this.b );
    }

    @Override
    public int size() {
        return site$1( this.b );
    }

    @Override
    public boolean isEmpty() {
        return 0 == ( site$2( this.b ) );
    }

    @Override
    public boolean a(byte entry) {
        return site$3( this.b , entry );
    }

    @Override
    public byte[] c() {
        return ( byte[] ) site$4( this.b );
    }

    @Override
    public byte[] a(byte[] dest) {
        return ( byte[] ) site$5( this.b , dest );
    }

    @Override
    public boolean b(byte entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(byte entry) {
        return site$6(this.b) != site$7( this.b , entry );
    }

    @Override
    public boolean a(Collection<?> collection) {
        for ( Object item : collection ) {
            if ( item instanceof Byte ) {
                byte entry = site$8( ( Byte ) item );
                if ( !site$9( this.b , entry ) ) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(gnu.trove.a_2 collection) {
        gnu.trove.d.g iter = collection.b();
        while ( iter.hasNext() ) {
            if ( !site$10( this.b , iter.a() ) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(byte[] entries) {
        for ( byte entry : entries ) {
            if ( !site$11( this.b , entry ) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Byte> entries) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.a_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(byte[] entries) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;
        gnu.trove.d.g iter = b();
        while ( iter.hasNext() ) {
            if ( !collection.contains( site$12( iter.a() ) ) ) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(gnu.trove.a_2 entries) {
        if ( this == entries ) {
            return false;
        }
        boolean modified = false;
        gnu.trove.d.g iter = b();
        while ( iter.hasNext() ) {
            if ( !entries.a( iter.a() ) ) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(byte[] entries) {
        boolean changed = false;
        site$13( entries );
        byte[] set = b.b;
        byte[] flags = b.q_2;

        for ( int i = set.length; i-- > 0;) {
            // Slots are visited from the last down to 0; with a length of 4, i takes 3, 2, 1, 0.
            // The && means a slot whose flag is not 1 never reaches site$14.
            if ( flags[i] == 1 && ( site$14( entries , set[i] ) <0 ) ) {
                site$15( this.b , i );
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(Collection<?> collection) {
        boolean changed = false;
        for ( Object o : collection ) {
            if ( o instanceof Byte ) {
                byte c = site$16( ( Byte ) o );
                if ( c(c) ) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean d(gnu.trove.a_2 entries) {
        if ( this == entries ) {
            clear();
            return true;
        }
        boolean changed = false;
        gnu.trove.d.g iter = entries.b();
        while ( iter.hasNext() ) {
            byte element = iter.a();
            if ( c( element ) ) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean e(byte[] entries) {
        boolean changed = false;
        for ( int i = entries.length; i-- > 0;) {
            if ( c( entries[i] ) ) {
                changed = true;
            }
        }
        return changed;
    }
    
    @Override
    public void clear() {
        site$17( this.b );
    }

    @Override
    public boolean a(gnu.trove.g.h procedure) {
        return site$18( this.b , procedure );
    }

    @Override
    public boolean equals(Object other) {
        if ( !( other instanceof a_2 ) ) {
            return false;
        }
        final a_2 that = ( a_2 ) other;
        if ( that.size() != size() ) {
            return false;
        }
        // Slots are read from the last down, and any flag value other than 1 is skipped.
        for ( int i = b.q_2.length; i-- > 0;) {
            if ( b.q_2[i] == 1 ) {
                if ( !that.a( b.b[i] ) ) {
                    return false;
                }
            }
        }
        return true; // all entries match
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for ( int i = b.q_2.length; i-- > 0;) {
            if ( b.q_2[i] == 1 ) {
                hash += site$19( b.b[i] );
            }
        }
        return hash;
    }

    @Override
    public String toString() {
        // The buffer starts with one string from bX$dz.y. Next, site$20 walks b with a Z holding
        // this and buf, then site$21 appends a second string from bX$dz.y, and finally site$22
        // turns buf into the result. The three steps write into the same buf, so their order fixes
        // the text.
        final StringBuilder buf = new StringBuilder( bX$dz.y( "" ) );
        site$20( this.b , new Z(this,buf) );
        site$21(buf, bX$dz.y( "" ) );
        return site$22( buf );

    }

    /**
     * Bootstrap method for the call sites of this class. It transforms the characters of args with
     * a keystream seeded by linkageName, then reads a lookup kind, a class name, a method name and
     * a method descriptor from them. It looks the method up through lookup, adapts it to
     * linkageType and returns it in a ConstantCallSite, whose target never changes. Any exception
     * on the way ends in a BootstrapMethodError, for example a linkageName shorter than eight
     * characters or a class that cannot be loaded.
     */
    private static Object bO( MethodHandles.Lookup lookup , String linkageName , MethodType linkageType , String args) {
        Object ret = null;
        int state = 0;
        Exception cause = null;
        do {
            try {
                // state is set to 2 before anything can throw, so the do-while body runs exactly
                // once.
                state = 2;
                int a = 0 , b = 0 , c = 0 , d = 0;
                int [] key = new int[4];
                char[] name = linkageName.toCharArray();
                // Packs the first eight characters of linkageName two per int, with the odd-index
                // character in the high 16 bits. Example: characters 0 and 1 form key[0], with
                // character 1 shifted left by 16.
                key[0] = (((int)name[1])<<16) | (int)name[0];
                key[1] = (((int)name[3])<<16) | (int)name[2];
                key[2] = (((int)name[5])<<16) | (int)name[4];
                key[3] = (((int)name[7])<<16) | (int)name[6];
                char [] descriptors = args.toCharArray();
                for(int i = 0; i< descriptors.length; ++i) {
                    if(0 == (i % 8)) {
                        // mix the key into the keystream every eight characters
                        for(int j = 0; j<=47; ++j) {
                            // The 48 rounds use key[j % 4] plus j, so each key int enters twelve
                            // times. a, b, c and d carry over between refreshes, so the keystream
                            // for characters 8 to 15 depends on the one used for 0 to 7.
                            b += (a + ((a<<6) ^ (a>>8)) + (key[j%4]+j));
                            a += (b + ((b<<6) ^ (b>>8)) + (key[j%4]+j));
                            d += (c + ((c<<6) ^ (c>>8)) + (key[j%4]+j));
                            c += (d + ((d<<6) ^ (d>>8)) + (key[j%4]+j));
                        }
                    }
                    // The compound ^= narrows back to char and keeps only the low 16 bits of the
                    // int. Positions 0 and 4 of each group of eight use a>>16, 1 and 5 use b, 2
                    // and 6 use c>>16, and 3 and 7 use d.
                    switch( i % 8 ) {
                        case 0:
                            descriptors[i] ^= (int)( a>>16 );
                            break;
                        case 1:
                            descriptors[i] ^= (int)( b );
                            break;
                        case 2:
                            descriptors[i] ^= (int)( c>>16 );
                            break;
                        case 3:
                            descriptors[i] ^= (int)( d );
                            break;
                        case 4:
                            descriptors[i] ^= (int)( a>>16 );
                            break;
                        case 5:
                            descriptors[i] ^= (int)( b );
                            break;
                        case 6:
                            descriptors[i] ^= (int)( c>>16 );
                            break;
                        case 7:
                            descriptors[i] ^= (int)( d );
                            break;
                    }
                }
                // Character 1 holds the length of the class name, which starts at index 2.
                // Example: a value of 5 puts the name at indexes 2 to 6 and the method-name length
                // at index 7, so the method name starts at index 8.
                Class clazz = Class.forName(
                    new String( descriptors , 2 , descriptors[1] )
                );
                switch( descriptors[0] ) {
                    case '\u00b8': {
                        // The descriptor runs from just after the method name to the end of the
                        // array. With the example above and a method-name length of 3, the name
                        // fills 8 to 10 and the descriptor starts at index 11. It is resolved with
                        // this class's loader.
                        ret = lookup.findStatic(
                            clazz ,
                            new String( descriptors , descriptors[1]+3 , descriptors[descriptors[1]+2]) ,
                            MethodType.fromMethodDescriptorString(
                                new String(
                                    descriptors ,
                                    descriptors[1]+descriptors[descriptors[1]+2]+3 ,
                                    descriptors.length-( descriptors[1]+descriptors[descriptors[1]+2]+3 )
                                ) ,
                                Y.class.getClassLoader()
                            )
                        );
                    } break;
                    default: {
                        // Reads the same three parts as the static case; only the kind of lookup
                        // differs.
                        ret = lookup.findVirtual(
                            clazz ,
                            new String( descriptors , descriptors[1]+3 , descriptors[descriptors[1]+2]) ,
                            MethodType.fromMethodDescriptorString(
                                new String(
                                    descriptors ,
                                    descriptors[1]+descriptors[descriptors[1]+2]+3 ,
                                    descriptors.length-(descriptors[1]+descriptors[descriptors[1]+2]+3)
                                ),
                                Y.class.getClassLoader()
                            )
                        );
                    }
                }
                // Adapts the handle to linkageType, the type$N that the calling site passes,
                // because Linkage$.site rejects a site whose target type differs from that type.
                ret = ( (MethodHandle) ret ).asType(linkageType);
            } catch (Exception e) {
                cause = e;
            }
        } while(state == 0);
        // The caught exception only chooses this branch; it is not attached to the error that is
        // thrown.
        if (cause != null) {
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite((MethodHandle) ret);
    }

    /**
     * Call site used by a(); cell 0 caches it. On first use it asks Linkage$.site to run the
     * bootstrap from handle$0 with this class's lookup and type$1. A LinkageError,
     * BootstrapMethodError included, is cached instead, so every later call rethrows that same
     * error without linking again.
     */
    private static byte site$0( Object a0 ) {
        Linkage$ ret= Linkage$.cells.get(0);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    0 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$1() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    0 ,
                    null ,
                    e
                );
            }
        }
        try {
            // invokeExact needs the call's static types to match type$1 exactly, which is why the
            // argument is typed Object and the result is cast to byte. Any Throwable from the
            // target, checked ones included, is rethrown unchanged by Linkage$.pass.
            return (( byte ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    /**
     * Finds the bootstrap handle once and caches it in cell 1, which every site$N method shares.
     * type$0 gives the same parameter list that bO declares. A missing or inaccessible method is
     * turned into the matching LinkageError by Linkage$.failure and cached, so later calls rethrow
     * it.
     */
    private static MethodHandle handle$0() {
        Linkage$ ret = Linkage$.cells.get(1);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    1 ,
                    MethodHandles.lookup().findStatic(
                        Y.class ,
                        "" ,
                        type$0()
                    ) ,
                    null
                );
            } catch(ReflectiveOperationException roe) {
                ret = Linkage$.keep(
                    1 ,
                    null ,
                    Linkage$.failure( roe )
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    1 ,
                    null ,
                    e
                );
            }
        }
        return ( MethodHandle ) ret.get();
    }

    /**
     * Describes (Lookup, String, MethodType, String)Object, the shape Linkage$.site relies on
     * because it always passes those four arguments in that order.
     */
    private static MethodType type$0() {
        Class<?> [] parameterList = new Class<?>[4];
        parameterList[0] = MethodHandles.Lookup.class;
        parameterList[1] = String.class;
        parameterList[2] = MethodType.class;
        parameterList[3] = String.class;
        return MethodType.methodType(
            Object.class ,
            parameterList
        );
    }

    /**
     * (Object)byte, shared by site$0, site$8 and site$16; each of them still links in its own
     * cell.
     */
    private static MethodType type$1() {
        Class<?> [] parameterList = new Class<?>[1];
        parameterList[0] = Object.class;
        return MethodType.methodType(
            byte.class ,
            parameterList
        );
    }

    /**
     * Call site used by size(), cached in cell 2 and typed by type$2, with the same first-use and
     * error-caching steps as site$0.
     */
    private static int site$1( Object a0 ) {
        Linkage$ ret= Linkage$.cells.get(2);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    2 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$2() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    2 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( int ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    /**
     * (Object)int, shared by site$1 and site$2.
     */
    private static MethodType type$2() {
        Class<?> [] parameterList = new Class<?>[1];
        parameterList[0] = Object.class;
        return MethodType.methodType(
            int.class ,
            parameterList
        );
    }

    /**
     * Call site used by isEmpty(), cell 3; it has the same type as site$1 but its own cell, so it
     * is linked on its own first call.
     */
    private static int site$2( Object a0 ) {
        Linkage$ ret= Linkage$.cells.get(3);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    3 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$2() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    3 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( int ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    /**
     * Call site used by a(byte), cell 4, typed (Object, byte)boolean; the byte stays primitive
     * through invokeExact and is never boxed.
     */
    private static boolean site$3( Object a0 , byte a1 ) {
        Linkage$ ret= Linkage$.cells.get(4);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    4 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$3() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    4 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( boolean ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 , a1 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    /**
     * (Object, byte)boolean, shared by site$3, site$9, site$10 and site$11.
     */
    private static MethodType type$3() {
        Class<?> [] parameterList = new Class<?>[2];
        parameterList[0] = Object.class;
        parameterList[1] = byte.class;
        return MethodType.methodType(
            boolean.class ,
            parameterList
        );
    }

    /**
     * Call site used by c(), cell 5; the result must be cast to byte[] because invokeExact checks
     * the return type against type$4.
     */
    private static byte[] site$4( Object a0 ) {
        Linkage$ ret= Linkage$.cells.get(5);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    5 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$4() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    5 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( byte[] ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    private static MethodType type$4() {
        Class<?> [] parameterList = new Class<?>[1];
        parameterList[0] = Object.class;
        return MethodType.methodType(
            byte[].class ,
            parameterList
        );
    }

    /**
     * Call site used by a(byte[]), cell 6; the second parameter is typed byte[] so the call
     * matches type$5 exactly.
     */
    private static byte[] site$5( Object a0 , byte[] a1 ) {
        Linkage$ ret= Linkage$.cells.get(6);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    6 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$5() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    6 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( byte[] ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 , a1 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    private static MethodType type$5() {
        Class<?> [] parameterList = new Class<?>[2];
        parameterList[0] = Object.class;
        parameterList[1] = byte[].class;
        return MethodType.methodType(
            byte[].class ,
            parameterList
        );
    }

    /**
     * First call in c(byte), cell 7; it returns a long, so c compares the two results as longs.
     */
    private static long site$6( Object a0 ) {
        Linkage$ ret= Linkage$.cells.get(7);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    7 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$6() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    7 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( long ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    private static MethodType type$6() {
        Class<?> [] parameterList = new Class<?>[1];
        parameterList[0] = Object.class;
        return MethodType.methodType(
            long.class ,
            parameterList
        );
    }

    /**
     * Second call in c(byte), cell 8, typed (Object, byte)long; its result is compared with the
     * one site$6 returned just before.
     */
    private static long site$7( Object a0 , byte a1 ) {
        Linkage$ ret= Linkage$.cells.get(8);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    8 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$7() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    8 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( long ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 , a1 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    private static MethodType type$7() {
        Class<?> [] parameterList = new Class<?>[2];
        parameterList[0] = Object.class;
        parameterList[1] = byte.class;
        return MethodType.methodType(
            long.class ,
            parameterList
        );
    }

    /**
     * Unboxing step in a(Collection), cell 9; the Byte is passed as Object to match type$1.
     */
    private static byte site$8( Object a0 ) {
        Linkage$ ret= Linkage$.cells.get(9);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    9 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$1() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    9 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( byte ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    /**
     * Per-element test in a(Collection), cell 10.
     */
    private static boolean site$9( Object a0 , byte a1 ) {
        Linkage$ ret= Linkage$.cells.get(10);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    10 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$3() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    10 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( boolean ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 , a1 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    /**
     * Per-value test in a(a_2), cell 11.
     */
    private static boolean site$10( Object a0 , byte a1 ) {
        Linkage$ ret= Linkage$.cells.get(11);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    11 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$3() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    11 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( boolean ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 , a1 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    /**
     * Per-value test in b(byte[]), cell 12.
     */
    private static boolean site$11( Object a0 , byte a1 ) {
        Linkage$ ret= Linkage$.cells.get(12);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    12 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$3() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    12 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( boolean ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 , a1 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    /**
     * Boxes a byte to Byte for the contains test in c(Collection), cell 13; type$8 is (byte)Byte
     * and takes no receiver.
     */
    private static Byte site$12( byte a0 ) {
        Linkage$ ret= Linkage$.cells.get(13);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    13 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$8() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    13 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( Byte ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    private static MethodType type$8() {
        Class<?> [] parameterList = new Class<?>[1];
        parameterList[0] = byte.class;
        return MethodType.methodType(
            Byte.class ,
            parameterList
        );
    }

    /**
     * Runs on the entries array at the start of d(byte[]), cell 14; it returns nothing, so only
     * its effects matter.
     */
    private static void site$13( byte[] a0 ) {
        Linkage$ ret= Linkage$.cells.get(14);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    14 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$9() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    14 ,
                    null ,
                    e
                );
            }
        }
        try {
            ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 );
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    private static MethodType type$9() {
        Class<?> [] parameterList = new Class<?>[1];
        parameterList[0] = byte[].class;
        return MethodType.methodType(
            void.class ,
            parameterList
        );
    }

    /**
     * Cell 15, typed (byte[], byte)int; d(byte[]) selects a slot on any negative result.
     */
    private static int site$14( byte[] a0 , byte a1 ) {
        Linkage$ ret= Linkage$.cells.get(15);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    15 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$10() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    15 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( int ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 , a1 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    private static MethodType type$10() {
        Class<?> [] parameterList = new Class<?>[2];
        parameterList[0] = byte[].class;
        parameterList[1] = byte.class;
        return MethodType.methodType(
            int.class ,
            parameterList
        );
    }

    /**
     * Cell 16, given b and a slot index by d(byte[]); the index is a raw position in b.b, not a
     * count of present values.
     */
    private static void site$15( Object a0 , int a1 ) {
        Linkage$ ret= Linkage$.cells.get(16);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    16 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$11() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    16 ,
                    null ,
                    e
                );
            }
        }
        try {
            ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 , a1 );
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    private static MethodType type$11() {
        Class<?> [] parameterList = new Class<?>[2];
        parameterList[0] = Object.class;
        parameterList[1] = int.class;
        return MethodType.methodType(
            void.class ,
            parameterList
        );
    }

    /**
     * Unboxing step in d(Collection), cell 17.
     */
    private static byte site$16( Object a0 ) {
        Linkage$ ret= Linkage$.cells.get(17);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    17 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$1() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    17 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( byte ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    /**
     * Used by clear(), cell 18, typed (Object)void.
     */
    private static void site$17( Object a0 ) {
        Linkage$ ret= Linkage$.cells.get(18);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    18 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$12() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    18 ,
                    null ,
                    e
                );
            }
        }
        try {
            ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 );
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    private static MethodType type$12() {
        Class<?> [] parameterList = new Class<?>[1];
        parameterList[0] = Object.class;
        return MethodType.methodType(
            void.class ,
            parameterList
        );
    }

    /**
     * Used by a(procedure), cell 19; both arguments are typed Object to match type$13, which
     * site$20 also uses.
     */
    private static boolean site$18( Object a0 , Object a1 ) {
        Linkage$ ret= Linkage$.cells.get(19);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    19 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$13() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    19 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( boolean ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 , a1 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    private static MethodType type$13() {
        Class<?> [] parameterList = new Class<?>[2];
        parameterList[0] = Object.class;
        parameterList[1] = Object.class;
        return MethodType.methodType(
            boolean.class ,
            parameterList
        );
    }

    /**
     * Used by hashCode, cell 20; it takes an int, so the byte widens before the call.
     */
    private static int site$19( int a0 ) {
        Linkage$ ret= Linkage$.cells.get(20);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    20 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$14() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    20 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( int ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    private static MethodType type$14() {
        Class<?> [] parameterList = new Class<?>[1];
        parameterList[0] = int.class;
        return MethodType.methodType(
            int.class ,
            parameterList
        );
    }

    /**
     * Used by toString to walk b, cell 21; its boolean result is ignored there.
     */
    private static boolean site$20( Object a0 , Object a1 ) {
        Linkage$ ret= Linkage$.cells.get(21);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    21 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$13() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    21 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( boolean ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 , a1 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    /**
     * Appends the closing string in toString, cell 22; the returned StringBuilder is ignored.
     */
    private static StringBuilder site$21( Object a0 , Object a1 ) {
        Linkage$ ret= Linkage$.cells.get(22);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    22 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$15() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    22 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( StringBuilder ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 , a1 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    private static MethodType type$15() {
        Class<?> [] parameterList = new Class<?>[2];
        parameterList[0] = Object.class;
        parameterList[1] = Object.class;
        return MethodType.methodType(
            StringBuilder.class ,
            parameterList
        );
    }

    /**
     * Produces the String that toString returns; cell 23 is the last of the 24 cells.
     */
    private static String site$22( Object a0 ) {
        Linkage$ ret= Linkage$.cells.get(23);
        if(ret == null) {
            try {
                ret = Linkage$.keep(
                    23 ,
                    Linkage$.site(
                        handle$0() ,
                        MethodHandles.lookup() ,
                        "" ,
                        type$16() ,
                        ""
                    ) ,
                    null
                );
            } catch(LinkageError e) {
                ret = Linkage$.keep(
                    23 ,
                    null ,
                    e
                );
            }
        }
        try {
            return (( String ) ( ( CallSite ) ret.get() ).getTarget().invokeExact( a0 ));
        } catch(Throwable ee) {
            throw Linkage$.pass(ee);
        }
    }

    private static MethodType type$16() {
        Class<?> [] parameterList = new Class<?>[1];
        parameterList[0] = Object.class;
        return MethodType.methodType(
            String.class ,
            parameterList
        );
    }

    /**
     * Holds one linking result per cell: either a value or a LinkageError, and get checks the
     * error first. cells has 24 slots: slot 1 for handle$0, slot 0 for site$0, and slots 2 to 23
     * for site$1 to site$22.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells ;

        static{
            cells = new AtomicReferenceArray<Linkage$>(24);
        }

        final Object value;
        final LinkageError error;

        Linkage$(Object o , LinkageError e) {
            value = o;
            error = e;
        }

        /**
         * compareAndSet stores the new entry only if the cell is still null, then the cell is read
         * back. When two threads link at once, both get the entry that won, and the other result
         * is dropped.
         */
        static Linkage$ keep(int cell , Object o , LinkageError e){
            Linkage$.cells.compareAndSet(
                cell ,
                null ,
                new Linkage$(o,e)
            );
            return Linkage$.cells.get(cell);
        }

        /**
         * A cached error is thrown again on every call, as the same instance each time.
         */
        Object get(){
            if(error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Runs the bootstrap with the four arguments and checks that the result is a CallSite
         * whose target type equals arg[2], the MethodType given by the caller. Errors pass through
         * as they are. Any other Throwable, including the ClassCastException and
         * WrongMethodTypeException thrown here, is wrapped in a BootstrapMethodError, which the
         * site$N callers cache as a LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arg){
            Object ret;
            try{
                ret = bootstrap.invokeWithArguments(arg);
                if(!(ret instanceof CallSite)){
                    throw new ClassCastException();
                }
                if(!((CallSite)ret).getTarget().type().equals(arg[2])){
                    throw new WrongMethodTypeException();
                }
                return ret;
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is Lookup, else it
         * throws BootstrapMethodError. The result is passed through identity for the class in
         * arg[2], so a value that cannot be converted to that class ends wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arg){
            Object ret;
            try{
                if(
                    bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class
                ) {
                    throw new BootstrapMethodError();
                }
                ret = bootstrap.invokeWithArguments(arg);
                return MethodHandles.identity((Class<?>)arg[2]).invoke(ret);
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Uses a LinkageError already set as the cause when there is one. Otherwise it picks the
         * error by exception kind, with later checks overriding the default
         * IncompatibleClassChangeError; for example, NoSuchMethodException becomes
         * NoSuchMethodError. The new error's cause is the exception's own cause if present, else
         * the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException roe){
            LinkageError ret;
            if(
                roe.getCause() instanceof LinkageError
            ) {
                ret = (LinkageError)roe.getCause();
            } else {
                ret = new IncompatibleClassChangeError(roe.getMessage());
                if(roe instanceof IllegalAccessException) {
                    ret = new IllegalAccessError(roe.getMessage());
                }
                if(roe instanceof NoSuchMethodException) {
                    ret = new NoSuchMethodError(roe.getMessage());
                }
                if(roe instanceof NoSuchFieldException) {
                    ret = new NoSuchFieldError(roe.getMessage());
                }
                ret.initCause(null == roe.getCause() ? roe : roe.getCause());
            }
            return ret;
        }

        /**
         * Throws t as it is, without wrapping; the unchecked cast to T lets checked exceptions
         * escape undeclared. It never returns, and the RuntimeException return type lets callers
         * write throw pass(ee) so that the compiler sees every path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}

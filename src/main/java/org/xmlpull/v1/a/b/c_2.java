/*
 * Implements interface i as a container with a name, a Boolean flag and a mutable string value,
 * plus a child list in which the first j instance is tracked as current. b() exposes current, a(j)
 * replaces it in place or appends it, and lookups by an l and a name check only current. Many
 * other interface operations throw org.xmlpull.v1.a.c_2. Calls to outside methods and message
 * building go through site$ helpers. Each helper lazily binds a handle that bootstrap decodes from
 * an encoded target, and caches either the result or the linkage failure in Linkage$.cells.
 */
package org.xmlpull.v1.a.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.xmlpull.v1.a.a_2;
import org.xmlpull.v1.a.n;

public class c_2 implements org.xmlpull.v1.a.i {

    /**
     * Mixed list: j nodes placed by a(j) and b_2 nodes appended by c(String). The first j in it is
     * the one mirrored in current. Callers of the static a(c_2) share this list by reference.
     */
    private List children = new ArrayList();
    private String name;
    private Boolean dtd;
    /**
     * Cached reference to the first j in children; a(j), c(l,String) and clone keep the two in
     * step.
     */
    private org.xmlpull.v1.a.j current;
    private String value;

    /**
     * Object's shallow copy would share children and current with the source, so both are
     * replaced. current is cleared, children are deep-copied with the copy as parent, then current
     * is re-pointed at the first j in the copied list and given the copy via a(c). If the copy has
     * no j, current stays null.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        c_2 c = (c_2)super.clone();
        // Cleared first so that no reference to the source's node survives when the copied list
        // holds no j.
        c.current = null;
        c.children = cloneList( c, children );
        int index = c.indexOfNode();
        if( index >= 0 ) c.current = (org.xmlpull.v1.a.j)c.children.get( index );
        // The copied node is handed the new container, not the original.
        if( c.current != null ) c.current.a( c );
        return c;
    }
    
    /**
     * Copies a child list item by item, keeping order and size; a null list gives null. A j child
     * uses its own clone. Another Cloneable child is copied by resolving a method on its class
     * through site$7 and calling it on the child through site$6, both with a null array. Any other
     * child, null included, fails with CloneNotSupportedException.
     */
    private List cloneList( c_2 parent, List l ) throws CloneNotSupportedException {
        if( l == null ) return null;
        List r = new ArrayList( l.size() );
        for( int i = 0; i<l.size(); i++ ) {
            Object o = l.get( i );
            Object c = null;
            if( o instanceof org.xmlpull.v1.a.j ) c = ((org.xmlpull.v1.a.j)o).clone();
            else if( o instanceof Cloneable ) try { 
                c = site$6( site$7( o.getClass(), b$i.P(""), null ), o, null );
            }
            catch( Exception x ) {
                // A failing reflective copy becomes CloneNotSupportedException. Its message is
                // built by threading one StringBuffer through site$11, site$10 and site$9, each
                // taking and returning the buffer, and site$8 turns it into a String. The caught
                // exception is passed into the message only, not set as cause.
                throw new CloneNotSupportedException( site$8( site$9( site$10( site$11( new StringBuffer(),
                        b$i.P("") ), o ), x )));
            }
            else throw new CloneNotSupportedException( site$0( site$1( site$2( site$3( site$4( new StringBuffer(),
                    b$i.P("") ), o ), b$i.P("") ), o != null ? site$5( o.getClass() ) : "" )));
            // Reached only for copied items. For a null child, or one that is neither j nor
            // Cloneable, the throw above ends the loop; its class-name part is empty when the
            // child is null.
            r.add( c );        
        }  
        return r;
    }
    
    /**
     * children starts empty and current null, so b() returns null until a j is added.
     */
    public c_2( String name, Boolean dtd, String value ) {
        this.name = name;
        this.dtd = dtd;
        this.value = value;
    }

    @Override
    public String h() {
        return name;
    }

    @Override
    public Boolean g() {
        return dtd;
    }

    @Override
    public String f() {
        return value;
    }
    
    /**
     * Replaces value with no null check.
     */
    @Override
    public void a( String value ) {
        this.value = value;
    }
    
    /**
     * Both prefix/namespace overloads throw unconditionally, with a message from b$i.P.
     */
    @Override
    public n c( String prefix, String namespace ) {
        throw new org.xmlpull.v1.a.c_2( b$i.P(""));
    }

    @Override
    public n d( String prefix, String namespace ) {
        throw new org.xmlpull.v1.a.c_2( b$i.P(""));
    }

    /**
     * Returns a fresh d_2 wrapping this container on every call; nothing is cached.
     */
    @Override
    public a_2 a() {
        return new d_2( this );
    }

    @Override
    public void k() {
        throw new org.xmlpull.v1.a.c_2( b$i.J(""));
    }

    /**
     * Overwrites the slot of the first j already in children, keeping its position among b_2
     * nodes, or appends when there is none. Only after the list holds added are current and the
     * node's back reference set, so added.a(this) sees a container that already contains it.
     */
    @Override
    public void a( org.xmlpull.v1.a.j added ) {
        int index = indexOfNode();
        if( index >= 0 ) children.set( index, added );
        else children.add( added );
        this.current = added;
        added.a( this );
    }
    
    /**
     * Linear scan for the first j. It returns -1 when the list is empty or holds only other kinds
     * such as b_2. Example: [b_2, j, b_2] gives 1.
     */
    private int indexOfNode() {
        for( int i = 0; i<children.size(); i++ ) {
            Object o = children.get( i );
            if( o instanceof org.xmlpull.v1.a.j ) return i;
        }  
        return -1;
    }    

    /**
     * Strict form of b(l,String): a null result becomes an org.xmlpull.v1.a.c_2 exception. The
     * message includes the requested name and nm.b(), or null in that place when nm is null.
     */
    @Override
    public org.xmlpull.v1.a.j a( org.xmlpull.v1.a.l nm, String n ) {
        org.xmlpull.v1.a.j element = b( nm, n );
        if( element == null ) 
            throw new org.xmlpull.v1.a.c_2( site$12( site$13( site$14( site$15( site$16( new StringBuffer(),
                    b$i.J("") ), n ), b$i.J("") ),
                    nm != null ? nm.b() : null )));
        return element;
    }
    
    /**
     * Lookup that never creates a node.
     */
    @Override
    public org.xmlpull.v1.a.j b( org.xmlpull.v1.a.l nm, String n ) {
        return a( nm, n, false );
    }
    
    /**
     * Only current is examined, not the rest of children. With nm given, a match needs site$17(n,
     * current.f()), a non-null namespace value from current.d().b(), and site$18 of that value
     * with nm.b(). With nm null, it needs site$19(n, current.f()) and no namespace value. With no
     * current, addIfNotFound chooses between c(nm, n) and null.
     */
    @Override
    public org.xmlpull.v1.a.j a( org.xmlpull.v1.a.l nm, String n, boolean addIfNotFound ) {
        org.xmlpull.v1.a.j element = b();
        if( element == null ) return addIfNotFound ? c( nm, n ) : null;
        
        // ns is null both when current.d() is null and when its b() is.
        String ns = element.d() != null ? element.d().b() : null;
        if( nm != null ) {
            if( site$17( n, element.f()) && ns != null && site$18( ns, nm.b() )) 
                return element;
        } 
        else if( site$19( n, element.f()) && ns == null ) return element;
        
        // current is non-null here, so c(nm, n) throws rather than adding a node.
        if( addIfNotFound ) element = c( nm, n );
        else element = null;          
        
        return element;
    }
    
    @Override
    public void a( int column, Object column2 ) {
        throw new org.xmlpull.v1.a.c_2( b$i.J(""));   
    }
    
    /**
     * Binds a new b_2 to this container and appends it. Unlike a(j), it never replaces and never
     * touches current, so repeated calls add duplicates.
     */
    @Override
    public org.xmlpull.v1.a.e c( String name ) {
        b_2 c = new b_2( this, name );
        children.add( c );
        return c;
    }
    
    @Override
    public org.xmlpull.v1.a.h a( String n1, String n2 ) {
        throw new org.xmlpull.v1.a.c_2( b$i.J(""));   
    }
  
    @Override
    public a_2 d() {
        throw new org.xmlpull.v1.a.c_2(b$i.P(""));
    }

    @Override
    public void j() {
        throw new org.xmlpull.v1.a.c_2(b$i.P(""));
    }
    
    /**
     * Makes a b_2 with no owner and leaves children unchanged, unlike c(String).
     */
    @Override
    public org.xmlpull.v1.a.e b( String name ) {
        return new b_2( null, name );
    }
      
    @Override
    public void l() {
        throw new org.xmlpull.v1.a.c_2(b$i.P(""));
    }
    
    @Override
    public org.xmlpull.v1.a.h b( String n1, String n2 ) {
        throw new org.xmlpull.v1.a.c_2( b$i.J(""));   
    }
    
    @Override
    public void a( Object o ) {
        throw new org.xmlpull.v1.a.c_2( b$i.J(""));
    }
    
    @Override
    public org.xmlpull.v1.a.m a( String type, String origin, String system, String publicId ) {
        throw new org.xmlpull.v1.a.c_2( b$i.J(""));   
    }

    @Override
    public String e() {
        throw new org.xmlpull.v1.a.c_2(b$i.P(""));   
    }    

    @Override
    public a_2 c() {
        throw new org.xmlpull.v1.a.c_2(b$i.P(""));   
    }

    /**
     * Shortcut for c(l,String) with no l.
     */
    @Override
    public org.xmlpull.v1.a.j d( String name ) {
        return c( (org.xmlpull.v1.a.l)null, name );
    }
    
    /**
     * Only one e can be installed this way: once current is set, later calls throw. The e is
     * constructed before the check, so its constructor runs even for a rejected call.
     */
    @Override
    public org.xmlpull.v1.a.j c( org.xmlpull.v1.a.l nm, String name ) {
        e newNode = new e( nm, name );
        if( b() != null ) 
            throw new org.xmlpull.v1.a.c_2( b$i.J(""));
        a( newNode );
        return newNode;
    }
    
    @Override
    public boolean i() {
        throw new org.xmlpull.v1.a.c_2( b$i.J(""));   
    }

    /**
     * May be null when no j has been added.
     */
    @Override
    public org.xmlpull.v1.a.j b() {
        return current;
    }
    
    /**
     * Gives package code the live list, not a copy. Adding or removing a j through it leaves
     * current out of step until a(j) or clone re-syncs.
     */
    static List a( c_2 source ) {
        return source.children;
    }

    // Resolves an encoded call target: the name seeds the key stream that decodes owner, method name and descriptor.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int unusedCount = 0;
        Object unusedResult = null;
        // state becomes 2 before any work, so the loop body runs once. Success returns a call
        // site; any Exception ends the loop and falls through to the error below.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                int[] seed = new int[4];
                char[] nameChars = name.toCharArray();
                // The first eight characters of name fill four 32-bit seeds, two chars each, with
                // the odd-index char in the high half. For example, codes 0x41 and 0x42 at
                // positions 0 and 1 give 0x00420041. A name shorter than eight chars throws
                // ArrayIndexOutOfBoundsException, which is caught and ends in
                // BootstrapMethodError.
                seed[0] = nameChars[1] << 16 | nameChars[0];
                seed[1] = nameChars[3] << 16 | nameChars[2];
                seed[2] = nameChars[5] << 16 | nameChars[4];
                seed[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                // mix0..mix3 are never reset between blocks, so each block's key depends on every
                // earlier refresh. Decoding is position-dependent and must start at index 0.
                for (int pos = 0; pos < length; pos++) {
                    // refresh the key stream every eight characters
                    if (pos % 8 == 0) {
                        // 48 rounds, cycling through seeds 0..3 with the round number added; all
                        // arithmetic wraps in 32-bit int.
                        for (int round = 0; round <= 47; round++) {
                            mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (seed[round % 4] + round);
                            mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (seed[round % 4] + round);
                            mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (seed[round % 4] + round);
                            mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (seed[round % 4] + round);
                        }
                    }
                    // Even slots XOR with the high 16 bits of mix0 or mix2, and odd slots with the
                    // low 16 bits of mix1 or mix3, because the char cast drops the rest. Slots 4-7
                    // reuse the mixes of slots 0-3.
                    switch (pos % 8) {
                        case 0:
                            data[pos] = (char) (mix0 >> 16 ^ data[pos]);
                            break;
                        case 1:
                            data[pos] = (char) (mix1 ^ data[pos]);
                            break;
                        case 2:
                            data[pos] = (char) (mix2 >> 16 ^ data[pos]);
                            break;
                        case 3:
                            data[pos] = (char) (mix3 ^ data[pos]);
                            break;
                        case 4:
                            data[pos] = (char) (mix0 >> 16 ^ data[pos]);
                            break;
                        case 5:
                            data[pos] = (char) (mix1 ^ data[pos]);
                            break;
                        case 6:
                            data[pos] = (char) (mix2 >> 16 ^ data[pos]);
                            break;
                        case 7:
                            data[pos] = (char) (mix3 ^ data[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: data[0] is the kind, data[1] the owner name length L, then the
                // owner name. data[L+2] is the method name length M, followed by the name, then
                // the descriptor to the end. Example: L=5 and M=3 put the owner at 2..6, M at 7,
                // the name at 8..10 and the descriptor from 11.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    // invokestatic opcode marks a static target
                    case '\u00b8':
                        // The descriptor is resolved with c_2's class loader. Any other kind char
                        // is looked up as virtual, giving a handle that takes the receiver as its
                        // first parameter.
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), c_2.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), c_2.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the call site's declared type, for example casting
                // Object parameters; an impossible adaptation throws and fails the bootstrap.
                handle = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            // The binding never changes after linking.
            return new ConstantCallSite(handle);
        }
        Exception last = failure;
        // The error carries neither cause nor message.
        throw new BootstrapMethodError();
    }

    /**
     * Links cell 0 on first use: it asks the handle from handle$0 for a call site of type$1 and
     * stores it, or stores the LinkageError so later calls rethrow it without relinking. Here it
     * turns the finished buffer into the message String.
     */
    private static String site$0(Object p0) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the String cast and the Object parameter to match type$1
            // exactly; pass rethrows whatever the target throws unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves, once, a static method of c_2 with type$0's shape. Reflective failures are mapped
     * by Linkage$.failure and cached in cell 1, so every site$ helper fails the same way after the
     * first attempt.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(c_2.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same parameter list and return as bootstrap: (Lookup, String, MethodType, String) returning
     * Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2, type (Object,Object)StringBuffer; in the clone message it takes the buffer first and
     * returns a buffer for the next call.
     */
    private static StringBuffer site$1(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuffer.class, parameters);
    }

    /**
     * Cell 3, same shape; no two call expressions share a cell, so each links on its own.
     */
    private static StringBuffer site$2(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 4, innermost step of the class-mismatch message chain.
     */
    private static StringBuffer site$3(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 5; receives the freshly created StringBuffer.
     */
    private static StringBuffer site$4(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 6, (Object)String, applied to the child's Class in the mismatch message.
     */
    private static String site$5(Object p0) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 7, called in cloneList with the resolved Method, the child and a null argument array.
     */
    private static Object site$6(Object p0, Object p1, Object[] p2) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {Object.class, Object.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 8, called with the child's Class, a b$i.P string and a null Class array; returns the
     * Method used by site$6.
     */
    private static Method site$7(Object p0, Object p1, Class[] p2) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (Method) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Object.class, Object.class, Class[].class};
        return MethodType.methodType(Method.class, parameters);
    }

    /**
     * Cell 9; finishes the message for a failed reflective copy.
     */
    private static String site$8(Object p0) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 10; adds the caught exception.
     */
    private static StringBuffer site$9(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 11; adds the child.
     */
    private static StringBuffer site$10(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 12; receives the new buffer.
     */
    private static StringBuffer site$11(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 13; finishes the not-found message in a(l,String).
     */
    private static String site$12(Object p0) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 14; adds nm.b() or null.
     */
    private static StringBuffer site$13(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 15.
     */
    private static StringBuffer site$14(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 16; adds the requested name.
     */
    private static StringBuffer site$15(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 17; receives the new buffer.
     */
    private static StringBuffer site$16(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 18: the name test in the namespaced branch of a(l,String,boolean).
     */
    private static boolean site$17(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * The primitive boolean return forces the (boolean) cast in invokeExact.
     */
    private static MethodType type$5() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Cell 19: compares current's namespace value with nm.b().
     */
    private static boolean site$18(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 20: the name test when nm is null.
     */
    private static boolean site$19(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * One immutable cell entry per call site, holding either a linked value or a LinkageError.
     */
    private static final class Linkage$ {
        /**
         * 21 slots: 0 and 2-20 serve site$0..site$19, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(21);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins. A losing racer gets the winner's entry, so concurrent first calls
         * may each run bootstrap, but all use one stored result.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same cached error instance on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the MethodType given by the site$ helper. Checking it exactly ensures
         * the later invokeExact cannot reject the target. Errors pass through, and any other
         * throwable, including the checks' own exceptions, becomes BootstrapMethodError with a
         * cause.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap must take at least two parameters with Lookup first. Its result passes
         * through an identity handle for the class in arguments[2], so a value of the wrong type
         * fails and is wrapped.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error, with later checks overriding
         * the default. Example: a NoSuchMethodException without cause becomes a NoSuchMethodError
         * with the same message, caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so any Throwable, checked ones included, is rethrown unchanged
         * without being declared. The RuntimeException return type lets callers write throw
         * pass(x) so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

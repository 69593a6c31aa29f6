/*
 * Walks only the keys of the aE map: it moves on and then reads d.b at slot c in one call. remove
 * first checks b against an int from a linked call on a, then runs three more linked calls around
 * removing slot c. Each call site is bound once through the bootstrap cz and cached in Linkage$,
 * together with any failure.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;

class aH extends  gnu.trove.c.a.J implements gnu.trove.d.p {
    /**
     * The map whose key array is read directly; removals are applied to it through site$2.
     */
    final aE d;

    /**
     * Unlike aG, the base constructor gets a separate ab object, while map is kept only for array
     * access.
     */
    aH( aE map , gnu.trove.c.a.ab hash )
    {
        super( hash );
        d=map;
    }

    /**
     * Moving and reading happen together here, so each call yields a new key, unlike aG, which
     * moves in c().
     */
    @Override
    public char a() {
        b();
        char [] keys=this.d.b;
        return keys[ c ];
    }

    @Override
    public void remove() {
        // On a mismatch, nothing has been changed yet when the exception is thrown.
        if ( b != site$0(a )) {
            throw new java.util.ConcurrentModificationException();
        }

        try {
            site$1(a);
            site$2(this.d , this.c );
        } finally {
            // The finally makes this call with false run even when the removal throws; b is only
            // lowered if no exception escapes.
            site$3(a,false);
        }

        b--;
    }

// Decodes the call site descriptor and links it to the named static or virtual method.
private static Object cz( java.lang.invoke.MethodHandles.Lookup lookup , String name , java.lang.invoke.MethodType mt , String params) {
Object ret = null;
int status = 0;
Exception error = null;

while ( status == 0 ) {
try {
status = 2;
int hash0=0;
int hash1=0;
int hash2=0;
int hash3=0;
int[] key = new int[4];
{ char[] names = name.toCharArray();
 key[0]=(names[1]<<16|names[0]);
key[1]=(names[3]<<16|names[2]);
key[2]=(names[5]<<16|names[4]);
key[3]=(names[7]<<16|names[6]); }char[] p = params.toCharArray();
        final int kl = p.length;
        for (int pos=0 ; pos < kl ; pos++) {
        if ( pos % 8 == 0 ) {
        for ( int k =0 ; k < 48 ; k++ ) {
hash1 += hash0+((hash0<<6)^(hash0>>8))+(key[k%4]+k);hash0 += hash1+((hash1<<6)^(hash1>>8))+(key[k%4]+k);hash3 += hash2+((hash2<<6)^(hash2>>8))+(key[k%4]+k);hash2 += hash3+((hash3<<6)^(hash3>>8))+(key[k%4]+k);}}
        switch ( pos % 8 ) {
case 0:p[pos]= (char)(p[pos]^(hash0>>16));break;case 1:p[pos]= (char)(p[pos]^(hash1));break;case 2:p[pos]= (char)(p[pos]^(hash2>>16));break;case 3:p[pos]= (char)(p[pos]^(hash3));break;case 4:p[pos]= (char)(p[pos]^(hash0>>16));break;case 5:p[pos]= (char)(p[pos]^(hash1));break;case 6:p[pos]= (char)(p[pos]^(hash2>>16));break;case 7:p[pos]= (char)(p[pos]^(hash3));break;}}
Class target = Class.forName( new String(p,2,p[1]) );
java.lang.invoke.MethodHandle handle;
switch( p[0] ) {
case 0xb8:handle = lookup.findStatic( target , new String(p,p[1]+3,p[p[1]+2]), java.lang.invoke.MethodType.fromMethodDescriptorString( new String(p,p[1]+p[p[1]+2]+3,p.length-(p[1]+p[p[1]+2]+3)) , aH.class.getClassLoader() ));break;
default:handle = lookup.findVirtual( target , new String(p,p[1]+3,p[p[1]+2]), java.lang.invoke.MethodType.fromMethodDescriptorString( new String(p,p[1]+p[p[1]+2]+3,p.length-(p[1]+p[p[1]+2]+3)) , aH.class.getClassLoader() ));break;
}ret = handle.asType( mt );
}
catch ( Exception e ) { error = e; continue; }
return new java.lang.invoke.ConstantCallSite( (java.lang.invoke.MethodHandle)ret );
} 
throw new BootstrapMethodError();
}

private static int site$0( Object p0) {
Linkage$ cs;
cs = Linkage$.cells.get( 0 );
if ( cs == null ) {
try {
cs = Linkage$.keep( 0 , Linkage$.site( handle$0() ,MethodHandles.lookup() ,"", type$1() , "" ) , null );
}
catch (LinkageError e) { cs = Linkage$.keep( 0 , null , e );
} }

try {
return ( (int) ((CallSite)cs.get()).getTarget().invokeExact( p0 ) );
}
catch (Throwable e) { throw Linkage$.<RuntimeException>pass(e); }
}

/**
 * Fetches the bootstrap handle, a static method of this class with the type$0 shape, from slot 1.
 * A failed lookup is stored as a LinkageError, so later calls throw that same error again.
 */
private static java.lang.invoke.MethodHandle handle$0() {
Linkage$ cs;
cs = Linkage$.cells.get( 1 );
if ( cs == null ) {
try {
cs = Linkage$.keep( 1 , MethodHandles.lookup().findStatic( aH.class , "" , type$0() ) , null );
}
catch ( ReflectiveOperationException e ) {
cs = Linkage$.keep( 1 , null , Linkage$.failure( e ) );
}
catch (LinkageError e) { cs = Linkage$.keep( 1 , null , e ); }
}

return (java.lang.invoke.MethodHandle)cs.get();
}

/**
 * The bootstrap shape: lookup, name, requested type and params, returning Object, which matches
 * cz.
 */
private static java.lang.invoke.MethodType type$0() {
return java.lang.invoke.MethodType.methodType( Object.class ,
new Class<?>[]{ java.lang.invoke.MethodHandles.Lookup.class , String.class , java.lang.invoke.MethodType.class , String.class } );
}

private static java.lang.invoke.MethodType type$1() {
return java.lang.invoke.MethodType.methodType( int.class  , new Class<?>[]{ Object.class } );
}

/**
 * Links slot 2 with the shape (Object)void. A link failure is stored and thrown from cs.get() on
 * this and every later call.
 */
private static void site$1( Object p0) {
Linkage$ cs;
cs = Linkage$.cells.get( 2 );
if ( cs == null ) {
try {
cs = Linkage$.keep( 2 , Linkage$.site( handle$0() ,MethodHandles.lookup() ,"", type$2() , "" ) , null );
}
catch (LinkageError e) { cs = Linkage$.keep( 2 , null , e );
} }

try {
((CallSite)cs.get()).getTarget().invokeExact( p0 );
}
catch (Throwable e) { throw Linkage$.<RuntimeException>pass(e); }
}

private static java.lang.invoke.MethodType type$2() {
return java.lang.invoke.MethodType.methodType( void.class  , new Class<?>[]{ Object.class } );
}

/**
 * Slot 3 has the shape (Object,int)void; the int is the slot being removed.
 */
private static void site$2( Object p0,int p1) {
Linkage$ cs;
cs = Linkage$.cells.get( 3 );
if ( cs == null ) {
try {
cs = Linkage$.keep( 3 , Linkage$.site( handle$0() ,MethodHandles.lookup() ,"", type$3() , "" ) , null );
}
catch (LinkageError e) { cs = Linkage$.keep( 3 , null , e );
} }

try {
((CallSite)cs.get()).getTarget().invokeExact( p0 , p1 );
}
catch (Throwable e) { throw Linkage$.<RuntimeException>pass(e); }
}

private static java.lang.invoke.MethodType type$3() {
return java.lang.invoke.MethodType.methodType( void.class  , new Class<?>[]{ Object.class , int.class } );
}

private static void site$3( Object p0,boolean p1) {
Linkage$ cs;
cs = Linkage$.cells.get( 4 );
if ( cs == null ) {
try {
cs = Linkage$.keep( 4 , Linkage$.site( handle$0() ,MethodHandles.lookup() ,"", type$4() , "" ) , null );
}
catch (LinkageError e) { cs = Linkage$.keep( 4 , null , e );
} }

try {
((CallSite)cs.get()).getTarget().invokeExact( p0 , p1 );
}
catch (Throwable e) { throw Linkage$.<RuntimeException>pass(e); }
}

private static java.lang.invoke.MethodType type$4() {
return java.lang.invoke.MethodType.methodType( void.class  , new Class<?>[]{ Object.class , boolean.class } );
}

// Caches each linked call site, or the error from linking it, once per slot.
private static final class Linkage$ {
/**
 * One entry each for slots 0 to 4: slot 1 holds the bootstrap handle and the others hold the four
 * call sites. null means not linked yet.
 */
static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>( 5 );
final Object value;
final LinkageError error;
Linkage$( Object value , LinkageError error ) { this.value = value; this.error = error; }
/**
 * compareAndSet keeps the first stored entry, so threads that race here all get back the same
 * entry, even if it is a failure.
 */
static Linkage$ keep( int site , Object value , LinkageError error ) {
cells.compareAndSet( site , null , new Linkage$( value , error ) );
return cells.get( site );
}
Object get() { if ( error != null ) throw error; else return value; }
/**
 * Passes meta to the bootstrap as its arguments. Errors pass unchanged, and any other Throwable is
 * wrapped in BootstrapMethodError.
 */
static Object site( java.lang.invoke.MethodHandle bootstrap , Object ... meta ) {
try {
Object site = bootstrap.invokeWithArguments( meta );
if ( !(site instanceof CallSite) ) throw new ClassCastException( );
// The target type must equal meta[2], the requested type, so the invokeExact calls above can rely
// on that exact shape.
if ( !((CallSite)site).getTarget().type( ).equals( meta[2] ) ) throw new WrongMethodTypeException( );
return site;
}
catch (Error e) { throw e; }
catch (Throwable t) { throw new BootstrapMethodError(t); }
}

static Object constant( java.lang.invoke.MethodHandle bootstrap , Object ... meta ) {
try {
if ( bootstrap.type( ).parameterCount( ) < 2 || bootstrap.type( ).parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class )
throw new BootstrapMethodError( );
return MethodHandles.identity( (Class<?>)meta[2] ).invoke( bootstrap.invokeWithArguments( meta ) );
}
catch (Error e) { throw e; }
catch (Throwable t) { throw new BootstrapMethodError(t); }
}

/**
 * An existing LinkageError cause is returned as it is. Otherwise IllegalAccessException,
 * NoSuchMethodException and NoSuchFieldException become their Error counterparts, and anything
 * else becomes IncompatibleClassChangeError.
 */
static LinkageError failure( ReflectiveOperationException e ) {
if ( e.getCause() instanceof LinkageError )return (LinkageError)e.getCause( );
else {
LinkageError le = new IncompatibleClassChangeError( e.getMessage() );
if ( e instanceof IllegalAccessException )le = new IllegalAccessError( e.getMessage() );
if ( e instanceof NoSuchMethodException)le = new NoSuchMethodError( e.getMessage() );
if ( e instanceof NoSuchFieldException)le = new NoSuchFieldError( e.getMessage() );
// Attaches the original cause, or the exception itself when it has none.
le.initCause( e.getCause() == null ? e : e.getCause() );
return le;
} }
/**
 * T is inferred as RuntimeException at each call, so checked exceptions from invokeExact come out
 * without being declared or wrapped.
 */
static <T extends Throwable> RuntimeException pass( Throwable t ) throws T { throw (T)t; }
} 
}

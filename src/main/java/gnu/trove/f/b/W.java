/*
 * Iterates the byte keys of a hash table T, returning the key at the inherited index c after each
 * advance through b(). Removal checks field b against an int obtained from a, runs three calls on
 * a and the table through call sites linked on first use, and then lowers b. Each helper owns one
 * cell in CallSiteLinker's shared array, filled once with either a linked site or the error from
 * linking it. The bootstrap method decodes the target class, member and descriptor from its string
 * arguments.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

class W extends gnu.trove.c.a.J implements gnu.trove.d.g {
    final T table;
    /**
     * Unlike the table argument, map is of type ab and is only passed on to the superclass.
     */
    W( T table, gnu.trove.c.a.ab map ) { super( map ); this.table = table; }
    /**
     * b() runs first, so the key returned is at the index reached after advancing.
     */
    public byte a() { b(); return table.b[c]; }
    public void remove() { if ( b != expectedModCount(a) ) throw new java.util.ConcurrentModificationException();
	// The (Object, int) call receives the current slot index c; the closing call with false runs
	// in finally whatever removeAt does.
	try { prepareRemove(a); removeAt( table, c ); } finally { setRemoving(a, false); }
	b--; }
    // Decodes the class, member name and descriptor packed in arg1 with the key held in arg
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String arg, MethodType methodType, String arg1) {
 // i becomes 2 at the start of the pass, so the body runs once; an exception is stored in e and
 // reported after the loop.
 MethodHandle handle = null; int v0, v1, v2, v3, i = 0; Exception e = null; char[] chars;
      while(i==0) { try { i = 2; v0 = v1 = v2 = v3 = 0; int[] key = new int[4];
 char[] keyChars = arg.toCharArray();
 key[0] = keyChars[1] << 16 | keyChars[0];
 key[1] = keyChars[3] << 16 | keyChars[2];
 key[2] = keyChars[5] << 16 | keyChars[4];
 key[3] = keyChars[7] << 16 | keyChars[6];
 chars = arg1.toCharArray();

            int length = chars.length; for (int pos = 0; pos < length; pos++) {
                // The four state words carry over between blocks, so each block of eight chars
                // uses state mixed further than the one before.
                if (pos % 8 == 0) {
                    for (int round = 0; round <= 47; round++) { v1 += v0 + ((v0 << 6) ^ (v0 >> 8)) + (key[round % 4] + round); v0 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (key[round % 4] + round); v3 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (key[round % 4] + round); v2 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (key[round % 4] + round); }
                }
                // Cases 4 to 7 repeat cases 0 to 3, so the two halves of each block use the same
                // four values.
                switch (pos % 8) {
                    case 0:
                        chars[pos] = (char) (chars[pos] ^ (v0 >> 16));
                        break;
                    case 1:
                        chars[pos] = (char) (chars[pos] ^ v1);
                        break;
                    case 2:
                        chars[pos] = (char) (chars[pos] ^ (v2 >> 16));
                        break;
                    case 3:
                        chars[pos] = (char) (chars[pos] ^ v3);
                        break;
                    case 4:
                        chars[pos] = (char) (chars[pos] ^ (v0 >> 16));
                        break;
                    case 5:
                        chars[pos] = (char) (chars[pos] ^ v1);
                        break;
                    case 6:
                        chars[pos] = (char) (chars[pos] ^ (v2 >> 16));
                        break;
                    case 7:
                        chars[pos] = (char) (chars[pos] ^ v3);
                        break;
                }
            }

            Class<?> cl = Class.forName( new String( chars, 2, chars[1] ) );
	    // 184 selects findStatic; every other value makes a virtual lookup on cl.
	    switch ( chars[0] ) {
                case 184 :
                    handle = lookup.findStatic( cl, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString( new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), W.class.getClassLoader() ) );
                    break;
                default:
                    handle = lookup.findVirtual( cl, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString( new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), W.class.getClassLoader() ) );
                    break;
            }
            // asType makes the handle's type equal the call-site type, which site later checks and
            // invokeExact requires.
            handle = handle.asType(methodType);
            } catch (Exception ex) { e = ex; } }
       if ( e != null ) { throw new BootstrapMethodError(); }
       // A ConstantCallSite fixes the target, so a linked cell never switches methods.
       return new ConstantCallSite(handle); }
    private static int expectedModCount(Object obj) { CallSiteLinker linked = CallSiteLinker.cells.get(0);
        // Cell 0: an (Object)int site linked on first use; the cast to int makes the invocation
        // type match the target exactly, as invokeExact requires.
        if (linked == null) { try { linked = CallSiteLinker.keep(0, CallSiteLinker.site(findBootstrap(), MethodHandles.lookup(), "", objectToIntType(), ""), null); } catch (LinkageError error) { linked = CallSiteLinker.keep(0, null, error); } }
        try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(obj); } catch (Throwable thrown) { throw CallSiteLinker.pass(thrown); } }
    private static MethodHandle findBootstrap() { CallSiteLinker linked = CallSiteLinker.cells.get(1);
        // Cell 1 caches the handle to the bootstrap method; a failed reflective lookup is
        // converted to a LinkageError before caching.
        if (linked == null) { try { linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(W.class, "", bootstrapType()), null); } catch (ReflectiveOperationException e) { linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e)); } catch (LinkageError e) { linked = CallSiteLinker.keep(1, null, e); } }
        return (MethodHandle) linked.get(); }
    private static MethodType bootstrapType() { return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class }); }
    private static MethodType objectToIntType() { return MethodType.methodType(int.class, new Class<?>[] { Object.class }); }
    private static void prepareRemove(Object obj) { CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) { try { linked = CallSiteLinker.keep(2, CallSiteLinker.site(findBootstrap(), MethodHandles.lookup(), "", objectToVoidType(), ""), null); } catch (LinkageError error) { linked = CallSiteLinker.keep(2, null, error); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(obj); } catch (Throwable thrown) { throw CallSiteLinker.pass(thrown); } }
    private static MethodType objectToVoidType() { return MethodType.methodType(void.class, new Class<?>[] { Object.class }); }
    /**
     * Cell 3 links an (Object, int)void target; cells 2 and 4 follow the same pattern for
     * (Object)void and (Object, boolean)void.
     */
    private static void removeAt(Object obj, int v) { CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) { try { linked = CallSiteLinker.keep(3, CallSiteLinker.site(findBootstrap(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), null); } catch (LinkageError error) { linked = CallSiteLinker.keep(3, null, error); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(obj, v); } catch (Throwable thrown) { throw CallSiteLinker.pass(thrown); } }
    private static MethodType objectIntToVoidType() { return MethodType.methodType(void.class, new Class<?>[] { Object.class, int.class }); }
    private static void setRemoving(Object obj, boolean v) { CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) { try { linked = CallSiteLinker.keep(4, CallSiteLinker.site(findBootstrap(), MethodHandles.lookup(), "", objectBooleanToVoidType(), ""), null); } catch (LinkageError error) { linked = CallSiteLinker.keep(4, null, error); } }
        try { ((CallSite) linked.get()).getTarget().invokeExact(obj, v); } catch (Throwable thrown) { throw CallSiteLinker.pass(thrown); } }
    private static MethodType objectBooleanToVoidType() { return MethodType.methodType(void.class, new Class<?>[] { Object.class, boolean.class }); }


// Lazily linked call sites, one cell per site, keeping either the result or the linkage error
private static final class CallSiteLinker {
/**
 * Shared by all five helpers; once a slot is set it is never replaced.
 */
static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker>(5);
final Object value;
final LinkageError error;

CallSiteLinker(Object v, LinkageError e) {
value = v;
error = e;
}

static CallSiteLinker keep(int i, Object v, LinkageError e) { cells.compareAndSet(i, null, new CallSiteLinker(v, e)); return cells.get(i); }
/**
 * A cached error is rethrown on each access, so a site that failed to link is not retried.
 */
Object get() { if (error != null) throw error; return value; }
/**
 * A bootstrap result that is not a CallSite, or whose target type differs from args[2], is
 * rejected; Errors pass through and other throwables are wrapped in BootstrapMethodError.
 */
static Object site(java.lang.invoke.MethodHandle boot, Object... args) { try { final Object cs = boot.invokeWithArguments(args); if (!(cs instanceof java.lang.invoke.CallSite)) throw new ClassCastException(); if (!((java.lang.invoke.CallSite)cs).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException(); return cs; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
static Object constant(java.lang.invoke.MethodHandle boot, Object... args) { try { if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
static LinkageError failure(ReflectiveOperationException ex) { if (ex.getCause() instanceof LinkageError) { return (LinkageError) ex.getCause(); } LinkageError e = new IncompatibleClassChangeError(ex.getMessage()); if (ex instanceof IllegalAccessException) e = new IllegalAccessError(ex.getMessage()); if (ex instanceof NoSuchMethodException) e = new NoSuchMethodError(ex.getMessage()); if (ex instanceof NoSuchFieldException) e = new NoSuchFieldError(ex.getMessage()); e.initCause((ex.getCause() == null)?ex:ex.getCause()); return e; }
/**
 * The unchecked cast to T lets a checked Throwable escape a method that declares none; no value is
 * ever returned.
 */
static <T extends Throwable> RuntimeException pass(Throwable thr) throws T { throw (T) thr; } }
}

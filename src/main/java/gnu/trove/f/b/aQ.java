/*
 * Gives cursor-style access to the char keys in d.b of an aN instance at index c, checking state
 * through the inherited b() before each read, and removes the current entry through four lazily
 * linked method-handle call sites. The helpers modCountOf, beginRemove, removeAt and endRemove
 * each occupy one slot of CallSiteLinker.cells; on first use they run bootstrap through
 * CallSiteLinker.site and cache the CallSite or the LinkageError that linking raised. bootstrap
 * decodes its string argument into a class, method name and descriptor and binds a static or
 * virtual handle. remove requires the order check, begin, remove, end.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class aQ
    extends gnu.trove.c.a.J
    implements gnu.trove.d.p {
    /**
     * The aN whose array b is read and whose entries remove deletes; the ab argument goes to the
     * superclass instead.
     */
    final aN d;

    public aQ( aN map, gnu.trove.c.a.ab eh ) {
        super( eh );
        this.d = map;
    }

    /**
     * b() runs first, so whatever it does to state or index c takes effect before d.b[c] is read.
     */
    @Override
    public char a() {
        b();
        return d.b[c];
    }

    @Override
    public void remove() {
        // The stored b is compared with the int that call site 0 returns for a; a mismatch throws
        // ConcurrentModificationException before anything is changed.
        if ( b != modCountOf( a ) ) {
            throw new ConcurrentModificationException();
        } else {
            // The three calls keep a strict order, with endRemove in finally so it receives false
            // even when removeAt fails.
            try {
                beginRemove( a );
                removeAt( d, c );
            } finally {
                endRemove( a, false );
            }
            // Only a removal that returned normally lowers b by one; an exception from removeAt
            // skips this line after the finally block runs.
            b--;
        }
    }

    /**
     * Builds a ConstantCallSite from an encoded description: a key is packed from the first eight
     * chars of invokedName, encoded is XOR-decoded with values derived from it, and the decoded
     * text names the class, method and descriptor to look up. The handle is then adapted to
     * invokedType; any Exception instead ends in a BootstrapMethodError without the caught
     * exception attached.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String invokedName, final MethodType invokedType, final String encoded){
        int state = 0;
        Exception caughtException = null;
        while (state == 0) {
            MethodHandle result;
            try {
                // Setting state to 2 first means the continue in the catch block exits the loop,
                // so no second attempt is made.
                state = 2;
                // deobfuscate bootstrap invocation
                int wk = 0, xk = 0, yk = 0, zk = 0;
                // Two chars go into each int, the later one shifted into the upper half: key[1]
                // holds c[3] above c[2].
                int[] key = new int[4];
                char[] c = invokedName.toCharArray();
                key[0] = (c[1] << 16) | c[0];
                key[1] = (c[3] << 16) | c[2];
                key[2] = (c[5] << 16) | c[4];
                key[3] = (c[7] << 16) | c[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int idx = 0; idx < length; ++idx) {
                    // Every block of eight chars, beginning at index 0, first advances the four
                    // state ints by 48 mixing rounds that add key[l % 4] plus the round number l.
                    if (idx % 8 == 0)
                        for (int l = 0; l <= 47; ++l) {
                            xk += wk + (wk << 6 ^ wk >> 8) + (key[l % 4] + l);
                            wk += xk + (xk << 6 ^ xk >> 8) + (key[l % 4] + l);
                            zk += yk + (yk << 6 ^ yk >> 8) + (key[l % 4] + l);
                            yk += zk + (zk << 6 ^ zk >> 8) + (key[l % 4] + l);
                        }
                    // Even positions take the upper 16 bits of wk or yk, odd positions the low 16
                    // bits of xk or zk, which the char cast keeps.
                    switch (idx % 8) {
                        case 0:
                            chars[idx] = (char) ((wk >> 16) ^ chars[idx]);
                            break;

                        case 1:
                            chars[idx] = (char) (xk ^ chars[idx]);
                            break;

                        case 2:
                            chars[idx] = (char) ((yk >> 16) ^ chars[idx]);
                            break;

                        case 3:
                            chars[idx] = (char) (zk ^ chars[idx]);
                            break;

                        case 4:
                            chars[idx] = (char) ((wk >> 16) ^ chars[idx]);
                            break;

                        case 5:
                            chars[idx] = (char) (xk ^ chars[idx]);
                            break;

                        case 6:
                            chars[idx] = (char) ((yk >> 16) ^ chars[idx]);
                            break;

                        case 7:
                            chars[idx] = (char) (zk ^ chars[idx]);
                            break;
                    }
                }
                // The decoded chars[1] is the class-name length n; the name is read from index 2
                // and loaded with Class.forName.
                Class invokerClass = Class.forName(new String(chars, 2, chars[1]));

                // chars[0] equal to 184 means findStatic, anything else findVirtual. The
                // method-name length m is chars[n+2], the name starts at n+3, and the descriptor
                // is the rest from n+m+3; with n = 8 and m = 3 the name is chars 11 to 13 and the
                // descriptor starts at 14.
                switch (chars[0]) {
                    case 184:
                        result = lookup.findStatic(invokerClass,
                                                   new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                                   MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aQ.class.getClassLoader()));
                        break;

                    default:
                        result = lookup.findVirtual(invokerClass,
                                                    new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                                    MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aQ.class.getClassLoader()));
                        break;
                }
                // Converts the handle to invokedType, throwing when no conversion exists, which
                // the catch below treats like a failed lookup.
                result = result.asType(invokedType);
            } catch (Exception e) {
                caughtException = e;
                // state is no longer 0, so this leaves the loop and the method ends by throwing
                // BootstrapMethodError.
                continue;
            }
            return new ConstantCallSite(result);
        }
        throw new BootstrapMethodError();
    }
    /**
     * Links call site 0 with type (Object)int on first use and returns its int result for object;
     * a LinkageError from linking is cached, so this and later calls rethrow it.
     */
    private static int modCountOf(final Object object){
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null){
            try {
                // site checks that the linked target has exactly the (Object)int type, which the
                // invokeExact call and its (int) cast below depend on.
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intToObjectType(), ""), null);
            } catch (final LinkageError e) {
                linker = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // pass lets any Throwable from the target, including checked ones, leave unwrapped.
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(object);
        } catch (final Throwable t) { throw CallSiteLinker.pass(t); }
    }
    /**
     * Resolves the static bootstrap handle on aQ once and keeps it in cell 1;
     * ReflectiveOperationException is mapped to a LinkageError by failure and cached like any
     * other link error.
     */
    private static MethodHandle bootstrapHandle(){
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null){
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(aQ.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (final LinkageError e) {
                linker = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linker.get();
    }
    /**
     * Mirrors the signature of bootstrap: Lookup, String, MethodType and String in, Object out.
     */
    private static java.lang.invoke.MethodType bootstrapType(){
    	final java.lang.Class[] cls = new java.lang.Class[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class };
    	return (java.lang.invoke.MethodType) java.lang.invoke.MethodType.methodType(java.lang.Object.class, (java.lang.Class<?>[]) cls);
    }
    /**
     * Builds the type of a method taking one Object and returning int, whatever the name says.
     */
    private static MethodType intToObjectType(){
    	final Class[] cls = new Class[] { java.lang.Object.class };
    	return (MethodType) java.lang.invoke.MethodType.methodType(((java.lang.Class) java.lang.Integer.TYPE), (java.lang.Class<?>[]) cls);
    }
    /**
     * Invokes call site 2 with object and ignores any result, using type (Object)void; remove
     * calls this first.
     */
    private static void beginRemove(final Object object){
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null){
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
            } catch (final LinkageError e) {
                linker = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(object);
        } catch (final Throwable t) { throw CallSiteLinker.pass(t); }
    }
    private static MethodType objectToVoidType(){
    	final Class[] cls = new Class[] { java.lang.Object.class };
    	return (MethodType) java.lang.invoke.MethodType.methodType(((java.lang.Class) java.lang.Void.TYPE), (java.lang.Class<?>[]) cls);
    }
    /**
     * Invokes call site 3 with the map and index under type (Object,int)void; argument types must
     * match it exactly for invokeExact.
     */
    private static void removeAt(final Object object, final int index){
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null){
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), null);
            } catch (final LinkageError e) {
                linker = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(object, index);
        } catch (final Throwable t) { throw CallSiteLinker.pass(t); }
    }
    private static MethodType objectIntToVoidType(){
    	final Class[] cls = new Class[] { java.lang.Object.class, java.lang.Integer.TYPE };
    	return (MethodType) java.lang.invoke.MethodType.methodType(((java.lang.Class) java.lang.Void.TYPE), (java.lang.Class<?>[]) cls);
    }
    /**
     * Invokes call site 4 under type (Object,boolean)void; remove calls it from its finally block.
     */
    private static void endRemove(final Object object, final boolean flag){
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null){
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanToVoidType(), ""), null);
            } catch (final LinkageError e) {
                linker = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(object, flag);
        } catch (final Throwable t) { throw CallSiteLinker.pass(t); }
    }

	private static MethodType objectBooleanToVoidType(){
    	final Class[] cls = new Class[] { java.lang.Object.class, java.lang.Boolean.TYPE };
    	return (MethodType) java.lang.invoke.MethodType.methodType(((java.lang.Class) java.lang.Void.TYPE), (java.lang.Class<?>[]) cls);
    }
	/**
	 * Caches one link result per cell, in five cells indexed 0 to 4: either the linked value or
	 * the LinkageError to rethrow.
	 */
	private static final class CallSiteLinker {
		static final AtomicReferenceArray<CallSiteLinker> cells =
				new AtomicReferenceArray<CallSiteLinker>(5);

		final Object value;
		final LinkageError error;

		CallSiteLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first result placed into a cell is kept; later callers, including racing
		 * threads, receive whatever compareAndSet left there.
		 */
		static CallSiteLinker keep(
				final int cell,
				final Object value,
				final LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
			return cells.get(cell);
		}

		/**
		 * A cached error is thrown again on each call, so the link is never retried.
		 */
		Object get() {
			if ( error != null ) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs bootstrap with the arguments and checks that the result is a CallSite whose target
		 * type equals arguments[2]; Errors propagate unchanged and other Throwables become
		 * BootstrapMethodError.
		 */
		static Object site(
				final MethodHandle bootstrap,
				final Object... arguments) {
			try {
				final Object cs = bootstrap.invokeWithArguments(arguments);
				if ( !(cs instanceof CallSite) ) {
					throw new ClassCastException();
				}
				if ( !((CallSite)cs).getTarget().type().equals(arguments[2]) ) {
					throw new WrongMethodTypeException();
				}
				return cs;
			} catch ( final Error e ) {
				throw e;
			} catch ( final Throwable t ) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Rejects a bootstrap with fewer than two parameters or a first parameter other than
		 * Lookup, then runs it and casts the result through an identity handle for the class in
		 * arguments[2].
		 */
		static Object constant(
				final MethodHandle bootstrap,
				final Object... arguments) {
			try {
				if ( bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class ) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch ( final Error e ) {
				throw e;
			} catch ( final Throwable t ) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Returns a LinkageError cause directly; otherwise maps IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException to the matching error and any other
		 * exception to IncompatibleClassChangeError.
		 */
		static LinkageError failure(final ReflectiveOperationException e) {
			if ( e.getCause() instanceof LinkageError ) {
				return (LinkageError)e.getCause();
			}
			LinkageError livecycleLinkageError = new IncompatibleClassChangeError(e.getMessage());
			if ( e instanceof IllegalAccessException ) {
				livecycleLinkageError = new IllegalAccessError(e.getMessage());
			}
			if ( e instanceof NoSuchMethodException ) {
				livecycleLinkageError = new NoSuchMethodError(e.getMessage());
			}
			if ( e instanceof NoSuchFieldException ) {
				livecycleLinkageError = new NoSuchFieldError(e.getMessage());
			}
			// The cause chain keeps the original's cause if present, else the original exception.
			livecycleLinkageError.initCause(e.getCause() == null ? e : e.getCause());
			return livecycleLinkageError;
		}

		/**
		 * Rethrows t unchanged; the unchecked cast to an inferred T lets checked exceptions escape
		 * without a throws clause, and callers write throw before the call only because it never
		 * returns.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T)t;
		}
	}

}

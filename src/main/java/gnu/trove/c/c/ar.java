/*
 * Walks the entries of the map wrapped by aq without letting the caller change them. The inner
 * iterator a comes from calling g() on the map that mapSite obtains from the owner; four methods
 * forward to it, while a(float) and remove throw UnsupportedOperationException. mapSite,
 * bootstrapHandle and CallSiteCell follow the same linking scheme as aq with a private two-slot
 * cache: slot 0 holds the call site and slot 1 the bootstrap handle.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ar implements gnu.trove.d.F {

	/**
	 * Iterator obtained from the wrapped map; every read and advance goes through it.
	 */
	gnu.trove.d.F a;
    final aq b;

    ar(aq owner){
        this.b = owner;
        // The iterator comes from the map returned by mapSite, not from owner.g(). Calling
        // owner.g() would create another ar and recurse without end.
        this.a = mapSite(owner).g();
    }

	@Override
	public float a() {
		return a.a();
	}

	@Override
	public float cb_() {
		return a.cb_();
	}

	@Override
	public void c() {
		a.c();
	}

	@Override
	public boolean hasNext() {
		return a.hasNext();
	}

	/**
	 * Value updates are refused, so no entry of the wrapped map is written through this iterator.
	 */
	@Override
	public float a(float value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void remove() {
		// Removal is refused as well, leaving the wrapped map's size unchanged by iteration.
		throw new UnsupportedOperationException();
	}

    // Decodes the owner class, method name and descriptor from the encoded argument and binds that method.
    private static Object bootstrap(MethodHandles.Lookup lk, String name, MethodType x, String a) {
            // Runs the body once; any exception in decoding or lookup falls through to
            // BootstrapMethodError.
            for(int y = 0; y == 0; ){ try{
            y = 2;
            char[] k = name.toCharArray();
            // Needs at least eight characters in name, packed pairwise into four key ints.
            int[] e = { k[1] << 16 | k[0], k[3] << 16 | k[2], k[5] << 16 | k[4], k[7] << 16 | k[6] };
            char[] g = a.toCharArray();
            int[] tg = { 0, 0 }, ic = { 0, 0, 0, 0, };
            // Every eighth character the state is remixed for 48 rounds before the next block is
            // XORed.
            for(int i = 0, mx = g.length; i < mx; i++){
                if(i % 8 == 0)
                    for(int c = 0; c <= 47; c++){
                        tg[1] += tg[0] + ((tg[0]<<6) ^ (tg[0]>>8)) + (e[c%4]+c); tg[0] += tg[1] + ((tg[1]<<6) ^ (tg[1]>>8)) + (e[c%4]+c);
                        ic[3] += ic[2] + ((ic[2]<<6) ^ (ic[2]>>8)) + (e[c%4]+c); ic[2] += ic[3] + ((ic[3]<<6) ^ (ic[3]>>8)) + (e[c%4]+c);
                    }
                switch(i%8){
                    case 0:
                        g[i] ^= tg[0] >> 16;
                        break;
                    case 1:
                        g[i] ^= tg[1];
                        break;
                    case 2:
                        g[i] ^= ic[2] >> 16;
                        break;
                    case 3:
                        g[i] ^= ic[3];
                        break;
                    case 4:
                        g[i] ^= tg[0] >> 16;
                        break;
                    case 5:
                        g[i] ^= tg[1];
                        break;
                    case 6:
                        g[i] ^= ic[2] >> 16;
                        break;
                    case 7:
                        g[i] ^= ic[3];
                        break;
                }
            }
            // Class name from index 2 with length g[1]; method-name length at g[g[1]+2];
            // descriptor after the name.
            Class<?> a1 = Class.forName(new String(g, 2, g[1]));
            MethodHandle mh = null;
            switch(g[0]){
                case '\u00b8':
                    mh = lk.findStatic(a1, new String(g, g[1] + 3, g[g[1]+2]), 
                                              MethodType.fromMethodDescriptorString(new String(g, g[1]+g[g[1]+2]+3, g.length - (g[1]+g[g[1]+2]+3)), 
                                              ar.class.getClassLoader()));
                    break;
                default:
                    mh = lk.findVirtual(a1, new String(g, g[1] + 3, g[g[1]+2]),
                                            MethodType.fromMethodDescriptorString(new String(g, g[1]+g[g[1]+2]+3, g.length - (g[1]+g[g[1]+2]+3)), 
                                            ar.class.getClassLoader()));
            }
            // The found handle is adapted to type x and fixed in a ConstantCallSite.
            return new ConstantCallSite(mh.asType(x));
            } catch(Exception dt){}} 
            throw new BootstrapMethodError();
    }

    /**
     * Links slot 0 on the first call and then invokes its target with the owner as arg0, returning
     * the map as B. A cached LinkageError is rethrown on each call.
     */
    private static gnu.trove.f.B mapSite(java.lang.Object arg0) {
        CallSiteCell c = CallSiteCell.cells.get(0);
        if(c == null)
            try{ c = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", mapType(), ""), null);
            }catch(LinkageError err){ c = CallSiteCell.keep(0, null, err); }
        // invokeExact requires the target type (Object)B exactly, which site has already verified
        // against mapType.
        try{ return (gnu.trove.f.B )((CallSite) c.get()).getTarget().invokeExact(arg0); }
        catch(Throwable thr){ throw CallSiteCell.<RuntimeException>pass(thr); }
    }

    /**
     * Slot 1 caches this class's bootstrap handle; a lookup failure is cached as a LinkageError
     * and rethrown on later calls.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell c = CallSiteCell.cells.get(1);
        if(c == null){
            try{ c = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ar.class, "", bootstrapType()), null);
            }catch(ReflectiveOperationException cause){ c = CallSiteCell.keep(1, null, CallSiteCell.failure(cause)); 
            }catch(LinkageError err){ c = CallSiteCell.keep(1, null, err); }
        }
        return (MethodHandle) c.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    /**
     * Requested type for slot 0; it must equal the linked target's type or site throws
     * WrongMethodTypeException.
     */
    private static MethodType mapType() {
        return MethodType.methodType(gnu.trove.f.B .class, new Class<?>[]{ Object.class });
    }
    private static final class CallSiteCell {
        /**
         * Two slots only: index 0 for mapSite's call site and index 1 for the bootstrap handle.
         */
        final static AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(2);
        final Object v;
        final LinkageError err;
        CallSiteCell(Object v, LinkageError err){ this.v = v; this.err = err; }
        /**
         * First successful compareAndSet wins, so racing threads all see one cell.
         */
        static CallSiteCell keep(int indy, Object v, LinkageError err) {
                cells.compareAndSet(indy, null, new CallSiteCell(v, err)); return cells.get(indy); }
        Object get(){ if(err != null) throw err; return v; }
        /**
         * Errors from the bootstrap propagate unchanged; other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object...args) {
            try { Object specMaybe = bootstrap.invokeWithArguments(args);
                if(!(specMaybe instanceof CallSite)) throw new ClassCastException();
                if(!((CallSite) specMaybe).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return specMaybe;
            } catch (Error err) { throw err;
            } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); } }
        static Object constant(MethodHandle bootstrap, Object...args) {
            try { if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) { throw err;
            } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); } }
        /**
         * Chooses the LinkageError subtype from the reflective exception's class and keeps its
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if(cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
            if(cause instanceof IllegalAccessException) err = new IllegalAccessError(cause.getMessage());
            if(cause instanceof NoSuchMethodException) err = new NoSuchMethodError(cause.getMessage());
            if(cause instanceof NoSuchFieldException) err = new NoSuchFieldError(cause.getMessage());
            return (LinkageError) err.initCause(cause.getCause() == null? cause : cause.getCause());
    }
        /**
         * Rethrows any throwable without declaring it; callers use the return type only to write
         * throw.
         */
        static<RTE extends Throwable> RuntimeException pass(Throwable throwable) throws RTE { throw (RTE)throwable;
    }
    }
}

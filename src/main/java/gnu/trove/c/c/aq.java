/*
 * Presents a float-to-float map of type B as read-only. Queries, bulk exports, equality, hashing,
 * text and procedure traversals are forwarded to the wrapped map held in b. Eleven methods throw
 * UnsupportedOperationException without touching it. The key and value views are built on first
 * request by passing the wrapped map's own views through keySetSite and valuesSite; each of these
 * links a method handle once and caches it in the shared CallSiteCell slots. Iteration is handed
 * to ar, which gets its entries through this object.
 */
package gnu.trove.c.c;

import gnu.trove.f_2;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Decorator for {@link gnu.trove.f.B},
 * which wraps all modifying operations by throwing <tt>UnsupportedOperationException</tt>.
 */
public class aq implements gnu.trove.f.B, Serializable {

	/**
	 * Serialization version identifier; changing it makes previously written streams fail to
	 * deserialize into this class.
	 */
	private static final long a = -1034234728574286014L;

	/**
	 * Wrapped map that receives every forwarded call; it is final and set once. Reads therefore
	 * always reflect later changes made through other references to the same map.
	 */
	private final gnu.trove.f.B b;

	public aq(gnu.trove.f.B map) {
            // Rejects null eagerly, so a missing map fails at construction rather than on the
            // first forwarded call.
            if (map == null)
                throw new NullPointerException();
            this.b = map;
	}

	@Override
	public int size() {
            return b.size();
	}

	@Override
	public boolean isEmpty() {
            return b.isEmpty();
	}

	@Override
	public boolean n_(float key) {
            return b.n_(key);
	}

	@Override
	public boolean b(float value) {
            return b.b(value);
	}

	@Override
	public float c(float key) {
            return b.c(key);
	}

	/**
	 * The throwing methods never consult b. The wrapped map is never changed through this object,
	 * even when the call would have had no effect.
	 */
	@Override
	public float a(float key, float value) {
            throw new UnsupportedOperationException();
	}

	@Override
	public float m_(float key) {
            throw new UnsupportedOperationException();
	}

	@Override
	public void a(gnu.trove.f.B map) {
            throw new UnsupportedOperationException();
	}

	@Override
	public void a(Map<? extends Float, ? extends Float> map) {
            throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
            throw new UnsupportedOperationException();
	}

	/**
	 * Cached key view, built on the first call to c(). It is transient, so it is not serialized
	 * and is rebuilt lazily after deserialization because the null check runs again.
	 */
	private transient gnu.trove.i.d_2 c = null;

	@Override
	public gnu.trove.i.d_2 c() {
            // The check is not synchronized: two threads racing here may each build and store a
            // view, and the last store wins.
            if (c == null) {
                // The wrapped map's key view goes through keySetSite, and the d_2 its linked
                // target produces is what callers receive instead of the raw view of b.
                c = keySetSite(b.c());
            }
            return c;
	}

	@Override
	public float[] bY_() {
            return b.bY_();
	}

	@Override
	public float[] a(float[] array) {
            return b.a(array);
	}

	/**
	 * Cached value view, built lazily by bZ_() in the same way as the key view and likewise left
	 * out of serialization.
	 */
	private transient f_2 d = null;

	@Override
	public f_2 bZ_() {
            if (d == null) {
                d = valuesSite(b.bZ_());
            }
            return d;
	}

	@Override
	public float[] ca_() {
            return b.ca_();
	}

	@Override
	public float[] b(float[] array) {
            return b.b(array);
	}

	@Override
	public boolean equals(Object o) {
            // Identity short-circuits first; otherwise the wrapped map decides, so this object
            // equals anything that b considers equal.
            return o == this || b.equals(o);
	}

	@Override
	public int hashCode() {
            return b.hashCode();
	}

	@Override
	public String toString() {
            return b.toString();
	}

	@Override
	public float a() {
            return b.a();
	}

	@Override
	public float b() {
            return b.b();
	}

	@Override
	public boolean d_(final gnu.trove.g.I procedure) {
            return b.d_(procedure);
	}

	@Override
	public boolean b(gnu.trove.g.I procedure) {
            return b.b(procedure);
	}

	@Override
	public boolean a(gnu.trove.g.E procedure) {
            return b.a(procedure);
	}

	@Override
	public gnu.trove.d.F g() {
            // Creates a new ar on each call; that iterator reads entries of the wrapped map but
            // refuses value updates and removal.
            return new ar(this);
	}

	@Override
	public float b(float key, float amount) {
            throw new UnsupportedOperationException();
	}

	@Override
	public void a(gnu.trove.b.d_2 operator) {
            throw new UnsupportedOperationException();
	}

	@Override
	public boolean b(gnu.trove.g.E procedure) {
            throw new UnsupportedOperationException();
	}

	@Override
	public boolean e(float value) {
            throw new UnsupportedOperationException();
	}

    @Override
    public boolean c(float key, float value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float a(float key, float missingValue, float value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Static accessor that exposes the wrapped map of a given instance to code outside it.
     */
    static gnu.trove.f.B access$100(aq map) {
        return map.b;
    }

    // Decodes the owner class, method name and descriptor from the encoded argument and binds that method.
    private static Object bootstrap(MethodHandles.Lookup lk, String name, MethodType x, String a) {
            // The loop body runs once because y is set to 2 on entry. Any exception is swallowed
            // by the empty catch, and the loop then exits to throw BootstrapMethodError.
            for(int y = 0; y == 0; ){ try{
            y = 2;
            // The first eight characters of name are packed pairwise into four ints that key the
            // state. A name shorter than eight characters raises an index exception, which ends in
            // BootstrapMethodError.
            char[] k = name.toCharArray();
            int[] e = { k[1] << 16 | k[0], k[3] << 16 | k[2], k[5] << 16 | k[4], k[7] << 16 | k[6] };
            char[] g = a.toCharArray();
            int[] tg = { 0, 0 }, ic = { 0, 0, 0, 0, };
            // At the start of each block of eight characters, both state pairs advance through 48
            // mixing rounds fed by e[c%4]+c. The block's characters are then XORed with parts of
            // that state.
            for(int i = 0, mx = g.length; i < mx; i++){
                if(i % 8 == 0)
                    for(int c = 0; c <= 47; c++){
                        tg[1] += tg[0] + ((tg[0]<<6) ^ (tg[0]>>8)) + (e[c%4]+c); tg[0] += tg[1] + ((tg[1]<<6) ^ (tg[1]>>8)) + (e[c%4]+c);
                        ic[3] += ic[2] + ((ic[2]<<6) ^ (ic[2]>>8)) + (e[c%4]+c); ic[2] += ic[3] + ((ic[3]<<6) ^ (ic[3]>>8)) + (e[c%4]+c);
                    }
                // Positions 0 and 4 use the high half of tg[0], 1 and 5 the low bits of tg[1], 2
                // and 6 the high half of ic[2], and 3 and 7 the low bits of ic[3]. The compound
                // XOR into a char keeps only 16 bits.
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
            // Decoded layout: g[0] is a tag, g[1] is the class-name length, and the name starts at
            // index 2. For g[1] = 5, the name fills 2..6, g[7] holds the method-name length m, the
            // name fills 8..7+m, and the descriptor runs from 8+m to the end.
            Class<?> a1 = Class.forName(new String(g, 2, g[1]));
            MethodHandle mh = null;
            switch(g[0]){
                case '\u00b8':
                    mh = lk.findStatic(a1, new String(g, g[1] + 3, g[g[1]+2]), 
                                              MethodType.fromMethodDescriptorString(new String(g, g[1]+g[g[1]+2]+3, g.length - (g[1]+g[g[1]+2]+3)), 
                                              aq.class.getClassLoader()));
                    break;
                default:
                    mh = lk.findVirtual(a1, new String(g, g[1] + 3, g[g[1]+2]),
                                            MethodType.fromMethodDescriptorString(new String(g, g[1]+g[g[1]+2]+3, g.length - (g[1]+g[g[1]+2]+3)), 
                                            aq.class.getClassLoader()));
            }
            // asType adapts the found handle to the requested type x, and the ConstantCallSite
            // fixes that target for good.
            return new ConstantCallSite(mh.asType(x));
            } catch(Exception dt){}} 
            throw new BootstrapMethodError();
    }

    /**
     * Links slot 0 once: the first caller runs the bootstrap and stores either the call site or
     * the LinkageError. Later calls reuse the site or rethrow the same error without retrying.
     */
    private static gnu.trove.i.d_2 keySetSite(java.lang.Object arg0) {
        CallSiteCell c = CallSiteCell.cells.get(0);
        if(c == null)
            try{ c = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", keySetType(), ""), null);
            }catch(LinkageError err){ c = CallSiteCell.keep(0, null, err); }
        // invokeExact needs the exact type (Object)d_2, which site has already checked against
        // keySetType. Any throwable from the target, checked or not, is rethrown unchanged through
        // pass.
        try{ return (gnu.trove.i.d_2 )((CallSite) c.get()).getTarget().invokeExact(arg0); }
        catch(Throwable thr){ throw CallSiteCell.<RuntimeException>pass(thr); }
    }

    /**
     * Slot 1 caches the handle to this class's bootstrap method, shared by both view sites. A
     * reflective failure is converted by failure into a LinkageError and cached like any other
     * error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell c = CallSiteCell.cells.get(1);
        if(c == null){
            try{ c = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(aq.class, "", bootstrapType()), null);
            }catch(ReflectiveOperationException cause){ c = CallSiteCell.keep(1, null, CallSiteCell.failure(cause)); 
            }catch(LinkageError err){ c = CallSiteCell.keep(1, null, err); }
        }
        return (MethodHandle) c.get();
    }

    /**
     * Must match the bootstrap method's parameter list exactly, or findStatic fails to find it.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    private static MethodType keySetType() {
        return MethodType.methodType(gnu.trove.i.d_2 .class, new Class<?>[]{ Object.class });
    }

    /**
     * Same linking scheme as keySetSite, using slot 2 and valuesType, and returning the linked
     * target's result for the value view.
     */
    private static f_2 valuesSite(java.lang.Object arg0) {
        CallSiteCell c = CallSiteCell.cells.get(2);
        if(c == null)
            try{ c = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", valuesType(), ""), null);
            }catch(LinkageError err){ c = CallSiteCell.keep(2, null, err); }
        try{ return (f_2 )((CallSite) c.get()).getTarget().invokeExact(arg0); }
        catch(Throwable thr){ throw CallSiteCell.<RuntimeException>pass(thr); }
    }

    private static MethodType valuesType() {
        return MethodType.methodType(f_2 .class, new Class<?>[]{ Object.class });
    }
    /**
     * Holds one resolved object or the error from resolving it; cells has one slot per linked
     * item, three in this class.
     */
    private static final class CallSiteCell {
        final static AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
        final Object v;
        final LinkageError err;
        CallSiteCell(Object v, LinkageError err){ this.v = v; this.err = err; }
        /**
         * compareAndSet only fills an empty slot. When threads race, the first stored cell wins
         * and every caller gets that same cell back.
         */
        static CallSiteCell keep(int indy, Object v, LinkageError err) {
                cells.compareAndSet(indy, null, new CallSiteCell(v, err)); return cells.get(indy); }
        /**
         * A cached failure is rethrown on every later use, so a broken link fails the same way
         * each time.
         */
        Object get(){ if(err != null) throw err; return v; }
        /**
         * Requires the bootstrap to return a CallSite whose target type equals the requested type
         * in args[2]. Errors pass through; any other throwable is wrapped in BootstrapMethodError.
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
         * Maps a reflective exception to a LinkageError. An existing LinkageError cause is
         * returned as is; IllegalAccess, NoSuchMethod and NoSuchField exceptions become the
         * matching errors; anything else becomes IncompatibleClassChangeError.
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
         * Throws the throwable through the type parameter, so checked exceptions escape
         * undeclared. The RuntimeException return type only lets callers write throw.
         */
        static<RTE extends Throwable> RuntimeException pass(Throwable throwable) throws RTE { throw (RTE)throwable;
    }
    }
}

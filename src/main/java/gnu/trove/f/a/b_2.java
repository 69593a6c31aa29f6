/*
 * Forwards each key and byte value handed to its callback, together with the object it was built
 * with, to a call site linked on first use. The callback returns true after every call and
 * discards the byte the site returns. js decodes a target class, member and descriptor from a
 * string. handle$0 looks up a static method with the bootstrap signature. Linkage$.cells caches
 * that handle and the single call site, keeping any link failure.
 */
package gnu.trove.f.a;

import gnu.trove.g.ac;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A procedure that implements {@link ac} by handing each entry
 * to its owner and always continuing.
 */
class b_2 implements ac {
	/**
	 * Passed as the first argument to the call site on every callback; set once in the
	 * constructor.
	 */
	final a a;
	
	b_2(a target) {
		this.a = target;
	}
	
	@Override
	public boolean a(Object key, byte value) {
		// The site's byte result is ignored, so the return value never depends on what the target
		// does.
		site$0(a, key, value);
		return true;
	}

    // Decodes the target class, member name and descriptor from d, keyed by the first eight chars of n.
    private static Object js(MethodHandles.Lookup l, String n, MethodType t, String d) {
        // Case 0 either returns a call site or throws; decoding, loading and lookup failures all
        // surface as a BootstrapMethodError without a cause.
        for (int state = 0; ; )
            switch (state) {
                case 0:
                    try {
                        state = 2;
                        int a = 0, b = 0, c = 0, z = 0, j = 0;
                        char[] name = n.toCharArray();
                        // Chars 0 to 7 of n become four key words, two chars per int; fewer than
                        // eight chars throws and ends in BootstrapMethodError.
                        int[] key_ = { name[1] << 16 | name[0], name[3] << 16 | name[2], name[5] << 16 | name[4], name[7] << 16 | name[6] };
                        char[] data = d.toCharArray();
                        for (int i=0, l1 = data.length; i<l1; i++) {
                            // Each block of eight chars first re-mixes the four running ints over
                            // 48 rounds with the key words, then XORs every char with the high or
                            // low half of one of them.
                            if (i%8==0) for (j = 0; j<=47; j++) {
                                b += a + ((a<<6)^(a>>8)) + (key_[j % 4]+j);
                                a += b + ((b<<6)^(b>>8)) + (key_[j % 4]+j);
                                z += c + ((c<<6)^(c>>8)) + (key_[j % 4]+j);
                                c += z + ((z<<6)^(z>>8)) + (key_[j % 4]+j);
                            }
                            switch (i%8) {
                                case 0: data[i] = (char)(a >> 16 ^ data[i]); break;
                                case 1: data[i] = (char)(b ^ data[i]); break;
                                case 2: data[i] = (char)(c >> 16 ^ data[i]); break;
                                case 3: data[i] = (char)(z ^ data[i]); break;
                                case 4: data[i] = (char)(a >> 16 ^ data[i]); break;
                                case 5: data[i] = (char)(b ^ data[i]); break;
                                case 6: data[i] = (char)(c >> 16 ^ data[i]); break;
                                case 7: data[i] = (char)(z ^ data[i]); break;
                            }
                        }
                        // The class name starts at index 2 and is data[1] chars long; the
                        // member-name length follows it, then the name, then the descriptor up to
                        // the end.
                        Class cls = Class.forName(new String(data, 2, data[1]));
                        MethodHandle mh;
                        // 184 in data[0] selects findStatic; any other value selects findVirtual.
                        switch (data[0]) {
                            case 184: mh = l.findStatic(cls, new String(data, data[1]+3, data[data[1]+2]), MethodType.fromMethodDescriptorString(new String(data, data[1]+data[data[1]+2]+3, data.length-(data[1]+data[data[1]+2]+3)), b_2.class.getClassLoader())); break;
                            default : mh = l.findVirtual(cls, new String(data, data[1]+3, data[data[1]+2]), MethodType.fromMethodDescriptorString(new String(data, data[1]+data[data[1]+2]+3, data.length-(data[1]+data[data[1]+2]+3)), b_2.class.getClassLoader()));
                        }
                        // The handle is adapted to t, the exact type Linkage$.site then checks.
                        return new ConstantCallSite(mh.asType(t));
                    } catch (Exception e) { throw new BootstrapMethodError(); }
                default         : throw new BootstrapMethodError();
            }
    }

    /**
     * Links cell 0 on first use and invokes it with the owner, key and value; a failed link is
     * stored and rethrown on every later call.
     */
    private static byte site$0(Object arg0, Object arg1, byte arg2) {
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage == null) try {
            linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError e) {
            linkage = Linkage$.keep(0, null, e);
        }
        try {
            return (byte)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1, arg2);
        }
        catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }

    /**
     * Caches the bootstrap handle in cell 1, turning a reflective failure into a stored
     * LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage == null) try { linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(b_2.class, "", type$0()), null); }
        catch (ReflectiveOperationException e) { linkage = Linkage$.keep(1, null, Linkage$.failure(e)); }
        catch (LinkageError e) { linkage = Linkage$.keep(1, null, e); }
        return (MethodHandle)linkage.get();
    }

    private static MethodType type$0() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType type$1() {
        // Call-site shape: owner and key as Object plus a byte, returning a byte.
        return MethodType.methodType(byte.class, Object.class, Object.class, byte.class);
    }

    // Lazily linked call sites, one cell per site; a link failure is kept and rethrown on each use.
    private static final class Linkage$ {
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first result stored for an index is kept; later callers get that stored one.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                // The target must already match the requested type exactly; non-Error throwables
                // become BootstrapMethodError.
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause directly; otherwise picks the LinkageError subtype matching
         * the reflective exception and keeps its cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Cell 0 holds the forwarding site and cell 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(2);

        /**
         * Rethrows any throwable unchanged through the erased cast to T, so checked exceptions
         * need no declaration.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

/*
 * Iterates over the short values in the owner's backing arrays, scanning indices downward and
 * skipping slots that hold either of two marker objects from aa. The constructor reads two ints
 * from the owner's set: b, which is compared with a fresh value before every scan and removal, and
 * c, the scan position. next() calls b(), which calls c() to find the next live index, then reads
 * the short stored there. hasNext() runs the same scan but leaves the position alone. Every call
 * into the set goes through a site$ helper, which links a call site on first use and caches it in
 * Linkage$.cells, one cell per helper.
 */
package gnu.trove.f.a;

import gnu.trove.c.a.H;
import gnu.trove.c.a.aa;
import gnu.trove.iterator.TShortIterator;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implementation of {@link TShortIterator} over the short values of a hash array,
 * walking the slots from the last one down.
 */
class ak implements TShortIterator {
    /**
     * Owner whose set field is read again on every next() and c() call, whereas a keeps the set
     * seen at construction.
     */
    final ai d;
	/**
	 * Value compared with a fresh one from the set before each scan and each removal; a mismatch
	 * throws ConcurrentModificationException.
	 */
	protected int b;
	/**
	 * Before the first next() this is the index the downward scan starts below; afterwards it is
	 * the index last returned, which remove() acts on.
	 */
	protected int c;
	/**
	 * Set captured at construction and used as the receiver of every site$ call except the removal
	 * through site$4, which gets d.set.
	 */
	protected H a;
    
	ak(ai owner) {
		this.d = owner;
		a = owner.set;
		b = site$0(a);
		c = site$1(a);
	}
	
	@Override
	public boolean hasNext() {
		// Runs the full scan, consistency check included, so hasNext() itself can throw
		// ConcurrentModificationException; because c is not changed, repeated calls give the same
		// answer.
		return c() >= 0;		// Is a valid index
	}
	
	@Override
	public short next() {
		// Moves c to the next live index or throws NoSuchElementException, so the array read below
		// never gets a negative index.
		b();
		return d.set.s_2[c];
	}
	
	@Override
	public void remove() {
		// The check comes before anything touches the set, so a mismatched iterator fails with no
		// side effects.
		if (b != site$2(a))
			throw new ConcurrentModificationException();

		// site$3 is called on a before the removal, and site$5(a, false) sits in finally so it
		// runs even if the removal throws.
		try {
			site$3(a);
			site$4(d.set, c);
		} finally {
			site$5(a, false);
		}
		// Lowering b by one means the next check passes only if site$6 then reports one less than
		// before this removal; if the removal throws, this line is skipped.
		b--;
	}

	/**
	 * Sets the internal index <tt>c</tt> so that the `current'
         * object can be retrieved.
	 */
	protected final void b() {
		// The result is stored even when negative, so after the exception c stays negative and
		// every later scan also returns a negative index.
		c = c();
		if (c < 0) throw new NoSuchElementException();
	}
	
	/**
	 * Return the index for the next iteration, or -1 if no such index exists.
	 */
	protected final int c() {
		// Checked on every scan, including the ones started by hasNext().
		if (b != site$6(a))
			throw new ConcurrentModificationException();

		// Markers are matched by identity in d.set.d, while next() reads the value at the same
		// index from s_2.
		Object[] data = d.set.d;
		// Example: with c = 5, data[4] a marker and data[3] not, the loop tests 5, moves to 4,
		// skips it, moves to 3 and stops, returning 3; with c = 0 the test fails at once and i
		// ends at -1.
		int i = c;
		
		// Slots holding either sentinel marker are skipped.
		while (i-- > 0 && (data[i] == aa.p_2 || data[i] == aa.e)) 
			;
		
		return i;		
	}

    // Decodes the target class, member name and descriptor from d, keyed by the first eight chars of n.
    private static Object gL(MethodHandles.Lookup l, String n, MethodType t, String d) {
        // Only case 0 is ever entered, and it either returns a call site or throws; any exception
        // from decoding, class loading or lookup becomes a BootstrapMethodError with no cause.
        for (int state = 0; ; )
            switch (state) {
                case 0:
                    try {
                        state = 2;
                        int a = 0, b = 0, c = 0, z = 0, j = 0;
                        char[] name = n.toCharArray();
                        // Packs chars 0 to 7 of n into four ints, two chars each with the higher
                        // index in the upper 16 bits; a name shorter than eight chars throws here.
                        int[] key_ = { name[1] << 16 | name[0], name[3] << 16 | name[2], name[5] << 16 | name[4], name[7] << 16 | name[6] };
                        char[] data = d.toCharArray();
                        for (int i=0, l1 = data.length; i<l1; i++) {
                            // At the start of each block of eight chars, the four running ints go
                            // through 48 rounds that mix in the key words; each char in the block
                            // is then XORed with the high or low half of one of them.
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
                        // Decoded layout: data[0] selector, data[1] class-name length, class name
                        // from index 2, member-name length at data[1]+2, then member name, then
                        // the descriptor to the end; with data[1] = 5 the class name is chars 2 to
                        // 6, its length sits at 7 and the member name starts at 8.
                        Class cls = Class.forName(new String(data, 2, data[1]));
                        MethodHandle mh;
                        // Selector 184 picks a static lookup and any other value a virtual one;
                        // the descriptor is resolved with this class's loader.
                        switch (data[0]) {
                            case 184: mh = l.findStatic(cls, new String(data, data[1]+3, data[data[1]+2]), MethodType.fromMethodDescriptorString(new String(data, data[1]+data[data[1]+2]+3, data.length-(data[1]+data[data[1]+2]+3)), ak.class.getClassLoader())); break;
                            default : mh = l.findVirtual(cls, new String(data, data[1]+3, data[data[1]+2]), MethodType.fromMethodDescriptorString(new String(data, data[1]+data[data[1]+2]+3, data.length-(data[1]+data[data[1]+2]+3)), ak.class.getClassLoader()));
                        }
                        // asType adapts the handle to the call-site type t, which Linkage$.site
                        // then requires the target to match exactly.
                        return new ConstantCallSite(mh.asType(t));
                    } catch (Exception e) { throw new BootstrapMethodError(); }
                default         : throw new BootstrapMethodError();
            }
    }

    /**
     * Links cell 0 through the bootstrap handle on first use, then invokes the cached target with
     * the set and returns its int, the constructor's value for b; if two threads link at once,
     * keep stores only the first result.
     */
    private static int site$0(Object arg0) {
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage == null) try {
            linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError e) {
            linkage = Linkage$.keep(0, null, e);
        }
        try {
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(arg0);
        }
        catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }

    /**
     * Looks up a static method of this class with the bootstrap signature type$0 and caches it in
     * cell 1, shared by every site; a reflective failure is converted by failure() and kept, so
     * each later call rethrows it.
     */
    private static MethodHandle handle$0() {
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage == null) try { linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(ak.class, "", type$0()), null); }
        catch (ReflectiveOperationException e) { linkage = Linkage$.keep(1, null, Linkage$.failure(e)); }
        catch (LinkageError e) { linkage = Linkage$.keep(1, null, e); }
        return (MethodHandle)linkage.get();
    }

    private static MethodType type$0() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    /**
     * Shape shared by the int-returning sites site$0, site$1, site$2 and site$6.
     */
    private static MethodType type$1() {
        return MethodType.methodType(int.class, Object.class);
    }

    /**
     * Same pattern with cell 2; supplies the constructor's starting index for c.
     */
    private static int site$1(Object arg0) {
        Linkage$ linkage = Linkage$.cells.get(2);
        if (linkage == null) try {
            linkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError e) {
            linkage = Linkage$.keep(2, null, e);
        }
        try {
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(arg0);
        }
        catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }

    /**
     * Cell 3; its result is what remove() compares with b.
     */
    private static int site$2(Object arg0) {
        Linkage$ linkage = Linkage$.cells.get(3);
        if (linkage == null) try {
            linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError e) {
            linkage = Linkage$.keep(3, null, e);
        }
        try {
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(arg0);
        }
        catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }

    /**
     * Cell 4; takes the set and returns nothing, called just before the removal.
     */
    private static void site$3(Object arg0) {
        Linkage$ linkage = Linkage$.cells.get(4);
        if (linkage == null) try {
            linkage = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
        } catch (LinkageError e) {
            linkage = Linkage$.keep(4, null, e);
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(arg0);
        }
        catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }

    private static MethodType type$2() {
        return MethodType.methodType(void.class, Object.class);
    }

    /**
     * Cell 5; receives the set and the index c to remove.
     */
    private static void site$4(Object arg0, int arg1) {
        Linkage$ linkage = Linkage$.cells.get(5);
        if (linkage == null) try {
            linkage = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
        } catch (LinkageError e) {
            linkage = Linkage$.keep(5, null, e);
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }

    private static MethodType type$3() {
        return MethodType.methodType(void.class, Object.class, int.class);
    }

    /**
     * Cell 6; called from remove()'s finally block with false.
     */
    private static void site$5(Object arg0, boolean arg1) {
        Linkage$ linkage = Linkage$.cells.get(6);
        if (linkage == null) try {
            linkage = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
        } catch (LinkageError e) {
            linkage = Linkage$.keep(6, null, e);
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }

    private static MethodType type$4() {
        return MethodType.methodType(void.class, Object.class, boolean.class);
    }

    /**
     * Cell 7; its result is what every scan compares with b.
     */
    private static int site$6(Object arg0) {
        Linkage$ linkage = Linkage$.cells.get(7);
        if (linkage == null) try {
            linkage = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError e) {
            linkage = Linkage$.keep(7, null, e);
        }
        try {
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(arg0);
        }
        catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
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
         * compareAndSet stores only into an empty cell, so the first value or error published for
         * an index wins and every caller gets that one.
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
                // args[2] is the caller's MethodType, so the linked target must already have
                // exactly the site's type; Errors pass through unchanged and other throwables are
                // wrapped in BootstrapMethodError.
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
         * A cause that already is a LinkageError is returned as is; otherwise the matching
         * LinkageError subtype is built, IncompatibleClassChangeError by default, keeping the
         * underlying cause.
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
         * Eight cells: index 1 holds the bootstrap handle, and every other index holds one call
         * site.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(8);

        /**
         * Rethrows t unchanged, checked or not, through the unchecked cast to T, which callers set
         * to RuntimeException; the return type only lets call sites write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

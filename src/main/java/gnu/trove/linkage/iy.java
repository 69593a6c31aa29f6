/*
 * Presents the float values of the map held in field b as a collection. Queries and removals act
 * on that map directly; every add method throws UnsupportedOperationException. Removals either go
 * through the iterator that b() returns or scan the map's parallel arrays b.b and b.d, skipping
 * slots whose key is one of two objects held in aa. Calls on the map and on boxed values go
 * through private static helpers. On first use, each helper links a method-handle call site
 * through bootstrapCallSite and caches it in one cell of a shared 21-cell array.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.iz;
import gnu.trove.f.b.iA;
import gnu.trove.f.b.it;
import gnu.trove.f_2;

import java.util.Collection;

/**
 * A view of the float values held by a hash map with object keys.
 */
public class iy implements f_2 {
    /**
     * The backing map. The view keeps no copy of it, so every query sees the map's current
     * contents. Its arrays b (values) and d (keys) are parallel: slot i of one pairs with slot i
     * of the other.
     */
    public final it b;

    /**
     * Creates a view backed by the given map.
     */
    public iy(final it map) {
	// Keeps the map by reference, so later changes to the map show through this view.
	this.b = map;
    }

    /** {@inheritDoc} */
    @Override
    public gnu.trove.d.H b() {
	// Each call returns a new iA over this view; the retain methods below remove values through
	// such an iterator.
	return new iA(this);
    }

    /** {@inheritDoc} */
    @Override
    public float a() {
	// Reads the map's field r on each call instead of caching it, so a later change to r is seen
	// here.
	return b.r;
    }

    /** {@inheritDoc} */
    @Override
    public int size() {
	return callSize(b);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
	// The linked target returns an int; the view counts as empty exactly when that int is 0.
	return 0 == callIsEmpty(b);
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(final float entry) {
	return containsValue(b, entry);
    }

    /** {@inheritDoc} */
    @Override
    public float[] c() {
	return callValues(b);
    }

    /** {@inheritDoc} */
    @Override
    public float[] a(final float[] dest) {
	return callToArray(b, dest);
    }

    /** {@inheritDoc} */
    @Override
    public boolean b(final float entry) {
	// A map entry needs a key as well as a value, so a bare value cannot be added; b(float), both
	// b overloads and c(float[]) all throw.
	throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public boolean c(final float entry) {
	final float[] values = b.b;
	final Object[] set = b.d;

	// Scans from the last slot down and stops at the first match. When several keys map to the
	// same value, only the one in the highest live slot is removed. The == test means NaN never
	// matches, while 0.0f matches -0.0f.
	for (int i = values.length; i-- > 0;) {
	    if (set[i] != gnu.trove.c.a.aa.p_2 && set[i] != gnu.trove.c.a.aa.e && entry == values[i]) {
		// Removal goes through the map by slot index rather than by clearing the arrays here.
		callRemoveAt(b, i);
		return true;
	    }
	}
	return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(final Collection<?> collection) {
	// Fails on the first element that is not a Float, including null, since instanceof is false
	// for null. An empty collection yields true.
	for (Object element : collection) {
	    if (element instanceof Float) {
		float ele = unboxFloat(element);
		if (!containsFloat(b, ele)) {
		    return false;
		}
	    } else {
		return false;
	    }
	}
	return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(final f_2 collection) {
	// Walks the other collection's own iterator and stops at the first value the map lacks; an
	// empty collection yields true.
	for (gnu.trove.d.H iter = collection.b(); iter.hasNext();) {
	    if (!containsNext(b, iter.a())) {
		return false;
	    }
	}
	return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean b(final float[] array) {
	// Stops at the first missing element; an empty array yields true.
	for (float element : array) {
	    if (!containsArrayItem(b, element)) {
		return false;
	    }
	}
	return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean b(final Collection<? extends Float> collection) {
	throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public boolean b(final f_2 collection) {
	throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public boolean c(final float[] array) {
	throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public boolean c(final Collection<?> collection) {
	// Each stored value is boxed so the collection's object-based contains can test it, and misses
	// are removed through the iterator. Example: values {1, 2, 3} retained against {2f} removes 1
	// and 3 and returns true.
	boolean modified = false;
	for (gnu.trove.d.H iter = b(); iter.hasNext();) {
	    if (!collection.contains(box(iter.a()))) {
		iter.remove();
		modified = true;
	    }
	}
	return modified;
    }

    /** {@inheritDoc} */
    @Override
    public boolean c(final f_2 collection) {
	// Retaining against itself keeps everything, so it returns false without iterating.
	if (this == collection) {
	    return false;
	}
	boolean changed = false;
	for (gnu.trove.d.H iter = b(); iter.hasNext();) {
	    // Membership is tested with the other collection's a(float).
	    if (!collection.a(iter.a())) {
		iter.remove();
		changed = true;
	    }
	}
	return changed;
    }

    /** {@inheritDoc} */
    @Override
    public boolean d(final float[] array) {
	boolean changed = false;
	// callPrepare receives the caller's array itself, not a copy, before any binary search, so any
	// change it makes is visible to the caller. A negative callBinarySearch result is read as not
	// found.
	callPrepare(array);

	final float[] values = b.b;
	final Object[] set = b.d;

	// Walks slots from last to first, skipping those keyed by either aa object. Unlike c(float),
	// this can remove many slots in one call: every live slot whose value is not found goes.
	for (int i = set.length; i-- > 0;) {
	    if (set[i] != gnu.trove.c.a.aa.p_2 && set[i] != gnu.trove.c.a.aa.e && callBinarySearch(array, values[i]) < 0) {
		callRemoveSlot(b, i);
		changed = true;
	    }
	}
	return changed;
    }

    /** {@inheritDoc} */
    @Override
    public boolean d(final Collection<?> collection) {
	boolean modified = false;
	// Non-Float elements are skipped silently. Each Float removes at most one matching slot
	// through c(float), so a value held under three keys needs to appear three times.
	for (Object element : collection) {
	    if (element instanceof Float) {
		if (c(unboxFloatFromCollection(element))) {
		    modified = true;
		}
	    }
	}
	return modified;
    }

    /** {@inheritDoc} */
    @Override
    public boolean d(final f_2 collection) {
	// Removing the view from itself empties the map and returns true, even when it was already
	// empty.
	if (this == collection) {
	    clear();
	    return true;
	}
	boolean changed = false;
	// Each element taken from the other collection removes at most one matching slot.
	for (gnu.trove.d.H iter = collection.b(); iter.hasNext();) {
	    float element = iter.a();
	    if (c(element)) {
		changed = true;
	    }
	}
	return changed;
    }

    /** {@inheritDoc} */
    @Override
    public boolean e(final float[] array) {
	boolean changed = false;
	// Walks the array from its end. Duplicates in the array remove that many slots: {5, 5} against
	// a map holding 5 under three keys removes two.
	for (int i = array.length; i-- > 0;) {
	    if (c(array[i])) {
		changed = true;
	    }
	}
	return changed;
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
	// Clears the backing map itself, not a copy.
	callClear(b);
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(final gnu.trove.g.I procedure) {
	// The procedure is handed to forEachValue along with the map; its boolean result comes
	// straight from the linked target.
	return forEachValue(b, procedure);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
	// The builder is seeded with a bX$dz.y result. An iz built on this view and buf then appends
	// the values, and a second bX$dz.y result is appended last. All of this goes through linked
	// call sites.
	final StringBuilder buf = new StringBuilder(bX$dz.y(""));
	forEachAppending(b, new iz(this, buf));
	callAppend(buf, bX$dz.y(""));
	return callToString(buf);
    }

    /**
     * Decodes the owner, name and descriptor of the call target and binds it as a constant call site.
     */
    private static java.lang.Object bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup lookup,java.lang.String name,java.lang.invoke.MethodType type,java.lang.String encoded)
    {

    		Exception caught = null;
    			try {
			// Builds a four-word key from the first eight chars of name, each word packing two
			// chars with the higher index in the upper 16 bits. For example, 'A' (0x41) at 0 and
			// 'B' (0x42) at 1 give key[0] = 0x00420041. A shorter name throws inside the try and
			// ends as BootstrapMethodError.
			final int[] key = new int[4];
			final char[] value = name.toCharArray();

			key[0] = value[1] << 16 | value[0];
			key[1] = value[3] << 16 | value[2];
			key[2] = value[5] << 16 | value[4];
			key[3] = value[7] << 16 | value[6];

                        char[] value2 = encoded.toCharArray();
                        int a = 0;
                        int b = 0;
                        int c = 0;
                        int d = 0;
                        // Runs once per char of the encoded text. At every eighth char, starting
                        // with index 0, the running words a, b, c and d are remixed. Each char is
                        // then XORed with the upper half of a or c, or with b or d, in turn; the
                        // char cast keeps only the low 16 bits.
                        for (int ii=0, l=value2.length; ii<l; ++ii)
    			{
    			if (ii % 8 == 0)
    			{
    			// Each of the 48 rounds adds key[pass & 3] + pass, cycling through the four key
    			// words; round 5, for instance, adds key[1] + 5.
    			for (int pass=0; pass<=47; pass++)
    			{
    				    b += a + (a<<6 ^ (a >> 8)) + (key[pass & 3] + pass);
    				    a += b + (b<<6 ^ (b >> 8)) + (key[pass & 3] + pass);
				    d += c + (c<<6 ^ (c >> 8)) + (key[pass & 3] + pass);
    				    c += d + (d<<6 ^ (d >> 8)) + (key[pass & 3] + pass);
    			}
    			}
			switch(ii % 8)
    			{
    			    case 0: value2[ii] = (char)(a >> 16 ^ value2[ii]); break;
	                    case 1: value2[ii] = (char)(b       ^ value2[ii]); break;
			    case 2: value2[ii] = (char)(c >> 16 ^ value2[ii]); break;
			    case 3: value2[ii] = (char)(d       ^ value2[ii]); break;
			    case 4: value2[ii] = (char)(a >> 16 ^ value2[ii]); break;
			    case 5: value2[ii] = (char)(b       ^ value2[ii]); break;
			    case 6: value2[ii] = (char)(c >> 16 ^ value2[ii]); break;
			    case 7: value2[ii] = (char)(d       ^ value2[ii]); break;
			}
		}
                char[] value3 = value2;
			// The decoded chars follow a fixed layout. Char 0 picks the lookup kind and char 1
			// gives the owner class name's length, with the name starting at index 2. If char 1 is
			// 5, the name is chars 2 to 6, char 7 holds the method name's length and the method
			// name starts at 8. All remaining chars form the method descriptor.
			Class<?> owner = Class.forName(new String(value3,2,value3[1]));

			java.lang.invoke.MethodHandle mh;

					switch (value3[0]) {
			case '\u00b8':
				mh = lookup.findStatic(owner,
					new String(value3, 3 + value3[1], value3[2 + value3[1]]),
					java.lang.invoke.MethodType.fromMethodDescriptorString(new String(value3, 3 + value3[1] + value3[2 + value3[1]], value3.length - (3 + value3[1] + value3[2 + value3[1]])), iy.class.getClassLoader()));
				break;
			default:
				mh = lookup.findVirtual(owner,
					new String(value3, 3 + value3[1], value3[2 + value3[1]]),
					java.lang.invoke.MethodType.fromMethodDescriptorString(new String(value3, 3 + value3[1] + value3[2 + value3[1]], value3.length - (3 + value3[1] + value3[2 + value3[1]])), iy.class.getClassLoader()));
				break;
		}

		// asType adapts the handle to the call site's declared type, so a receiver typed Object
		// can reach a method on a narrower owner. The ConstantCallSite then keeps that target
		// permanently.
		return new java.lang.invoke.ConstantCallSite(mh.asType(type));
    			} catch (Exception e) {
			caught = e;
		}
			// Any exception from decoding, class loading or lookup ends up here; the error thrown
			// carries no cause.
			throw new BootstrapMethodError();
    }

    /**
     * Holds a linked call site, or the error raised while linking it, per cell.
     */
    private static final class CallSiteLinker {
		/**
		 * One cell per helper below, indices 0 to 20. Cell 1 holds the bootstrap method handle and
		 * every other cell a linked call site. A cell stays null until first use and never changes
		 * once set.
		 */
		final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells
			= new java.util.concurrent.atomic.AtomicReferenceArray<>(21);

		/**
		 * Either a linked object with a null error, or a null value with the error that linking
		 * raised; get tells them apart by error alone.
		 */
		final Object value;
		final LinkageError error;

		CallSiteLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(final int cell, final Object value, final LinkageError error) {
			// compareAndSet only replaces null. When threads race to link the same cell, the first
			// stored result wins and every caller reads that one back; a losing thread's result is
			// dropped.
			cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A cached linking failure is rethrown on every later use; the cell is never relinked.
			if (error != null)
				throw error;
			return value;
		}

		static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments) {
			try {
				// The arguments are lookup, name, method type and encoded string, in
				// bootstrapType's order. Checking the target against arguments[2] makes it match
				// the exact static type each helper's invokeExact uses.
				final Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
				if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
				return site;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(final ReflectiveOperationException e) {
			// A LinkageError cause is returned as is. Otherwise the exception kind picks the
			// error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching
			// exception, and IncompatibleClassChangeError for any other. The message is kept in
			// each case.
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				error = new NoSuchFieldError(e.getMessage());
			// The new error's cause is the original cause when there is one, else the exception
			// itself.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * The cast to T is erased at runtime, so any throwable, checked or not, leaves without
		 * wrapping. The RuntimeException return type only lets callers write throw pass(...).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

	/**
	 * Links cell 0 on first call. bootstrapHandle supplies the bootstrap, site runs it with a
	 * fresh lookup and the int(Object) type, and keep stores the call site. A LinkageError is
	 * stored instead, and get rethrows it now and on every later call.
	 */
	@SuppressWarnings("unused")
	private static int callSize(final Object receiver) {
		CallSiteLinker cell = CallSiteLinker.cells.get(0);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectToIntType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(0, null, error);
			}
		// invokeExact needs the exact static type int(Object); the (int) cast and the Object
		// receiver supply it. Any throwable from the target is rethrown unchanged through pass.
		try { return (int) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	/**
	 * Cell 1 caches a handle to a static method of iy with bootstrapType's signature. Lookup
	 * failures become LinkageErrors through failure and are cached, so every helper fails the same
	 * way afterwards.
	 */
	@SuppressWarnings("unused")
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		CallSiteLinker cell = CallSiteLinker.cells.get(1);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(1,
					java.lang.invoke.MethodHandles.lookup().findStatic(iy.class, "",
						bootstrapType())
					, null);
			} catch (final java.lang.ReflectiveOperationException exception) {
				cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(exception));
			} catch (final java.lang.LinkageError error) {
				cell = CallSiteLinker.keep(1, null, error);
			}
		return (java.lang.invoke.MethodHandle) cell.get();
	}

	/**
	 * Matches bootstrapCallSite's parameters, Lookup, String, MethodType and String, with an
	 * Object result.
	 */
	private static java.lang.invoke.MethodType bootstrapType() {
		final Class<?>[] paramTypes = {
			java.lang.invoke.MethodHandles.Lookup.class,
			java.lang.String.class,
			java.lang.invoke.MethodType.class,
			java.lang.String.class
		};
		return java.lang.invoke.MethodType.methodType(Object.class, paramTypes);
	}

	/**
	 * Used by callSize and callIsEmpty. Because the receiver is typed Object, the bootstrap's
	 * asType must bridge to the real owner type.
	 */
	private static java.lang.invoke.MethodType objectToIntType() {
		final Class<?>[] paramTypes = {Object.class};
		return java.lang.invoke.MethodType.methodType(int.class, paramTypes);
	}

	/**
	 * Same pattern as callSize, on cell 2 with the same int(Object) type.
	 */
	@SuppressWarnings("unused")
	private static int callIsEmpty(final Object receiver) {
		CallSiteLinker cell = CallSiteLinker.cells.get(2);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectToIntType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(2, null, error);
			}
		try { return (int) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	/**
	 * Cell 3. The boolean(Object, float) type is shared with cells 8, 9 and 10, but each cell
	 * links its own call site.
	 */
	@SuppressWarnings("unused")
	private static boolean containsValue(final Object receiver, final float arg0) {
		CallSiteLinker cell = CallSiteLinker.cells.get(3);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectFloatToBooleanType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(3, null, error);
			}
		try { return (boolean) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver, arg0); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	private static java.lang.invoke.MethodType objectFloatToBooleanType() {
		final Class<?>[] paramTypes = {Object.class, float.class};
		return java.lang.invoke.MethodType.methodType(boolean.class, paramTypes);
	}

	/**
	 * Cell 4; the target's array is returned unchanged.
	 */
	@SuppressWarnings("unused")
	private static float[] callValues(final Object receiver) {
		CallSiteLinker cell = CallSiteLinker.cells.get(4);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectToFloatArrayType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(4, null, error);
			}
		try { return (float[]) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	private static java.lang.invoke.MethodType objectToFloatArrayType() {
		final Class<?>[] paramTypes = {Object.class};
		return java.lang.invoke.MethodType.methodType(float[].class, paramTypes);
	}

	/**
	 * Cell 5; the caller's destination array goes to the target together with the map.
	 */
	@SuppressWarnings("unused")
	private static float[] callToArray(final Object receiver, final float[] arg0) {
		CallSiteLinker cell = CallSiteLinker.cells.get(5);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectFloatArrayToFloatArrayType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(5, null, error);
			}
		try { return (float[]) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver, arg0); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	private static java.lang.invoke.MethodType objectFloatArrayToFloatArrayType() {
		final Class<?>[] paramTypes = {Object.class, float[].class};
		return java.lang.invoke.MethodType.methodType(float[].class, paramTypes);
	}

	/**
	 * Cell 6; takes the slot index found by c(float).
	 */
	@SuppressWarnings("unused")
	private static void callRemoveAt(final Object receiver, final int arg0) {
		CallSiteLinker cell = CallSiteLinker.cells.get(6);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectIntToVoidType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(6, null, error);
			}
		try { ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver, arg0); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	private static java.lang.invoke.MethodType objectIntToVoidType() {
		final Class<?>[] paramTypes = {Object.class, int.class};
		return java.lang.invoke.MethodType.methodType(void.class, paramTypes);
	}

	/**
	 * Cell 7; a(Collection) calls it only after checking instanceof Float.
	 */
	@SuppressWarnings("unused")
	private static float unboxFloat(final Object receiver) {
		CallSiteLinker cell = CallSiteLinker.cells.get(7);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectToFloatType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(7, null, error);
			}
		try { return (float) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	private static java.lang.invoke.MethodType objectToFloatType() {
		final Class<?>[] paramTypes = {Object.class};
		return java.lang.invoke.MethodType.methodType(float.class, paramTypes);
	}

	/**
	 * Cell 8, linked apart from cell 3 despite the same type.
	 */
	@SuppressWarnings("unused")
	private static boolean containsFloat(final Object receiver, final float arg0) {
		CallSiteLinker cell = CallSiteLinker.cells.get(8);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectFloatToBooleanType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(8, null, error);
			}
		try { return (boolean) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver, arg0); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	/**
	 * Cell 9; called with each value from another f_2's iterator.
	 */
	@SuppressWarnings("unused")
	private static boolean containsNext(final Object receiver, final float arg0) {
		CallSiteLinker cell = CallSiteLinker.cells.get(9);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectFloatToBooleanType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(9, null, error);
			}
		try { return (boolean) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver, arg0); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	/**
	 * Cell 10; called with each element of a float array.
	 */
	@SuppressWarnings("unused")
	private static boolean containsArrayItem(final Object receiver, final float arg0) {
		CallSiteLinker cell = CallSiteLinker.cells.get(10);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectFloatToBooleanType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(10, null, error);
			}
		try { return (boolean) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver, arg0); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	/**
	 * Cell 11; takes no receiver, so the float-to-Float type holds only the value.
	 */
	@SuppressWarnings("unused")
	private static Float box(final float arg0) {
		CallSiteLinker cell = CallSiteLinker.cells.get(11);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", floatToFloatObjectType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(11, null, error);
			}
		try { return (Float) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	private static java.lang.invoke.MethodType floatToFloatObjectType() {
		final Class<?>[] paramTypes = {float.class};
		return java.lang.invoke.MethodType.methodType(Float.class, paramTypes);
	}

	/**
	 * Cell 12; takes no receiver, only the array.
	 */
	@SuppressWarnings("unused")
	private static void callPrepare(final float[] arg0) {
		CallSiteLinker cell = CallSiteLinker.cells.get(12);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", floatArrayToVoidType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(12, null, error);
			}
		try { ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	private static java.lang.invoke.MethodType floatArrayToVoidType() {
		final Class<?>[] paramTypes = {float[].class};
		return java.lang.invoke.MethodType.methodType(void.class, paramTypes);
	}

	/**
	 * Cell 13; d(float[]) reads a negative result as not found.
	 */
	@SuppressWarnings("unused")
	private static int callBinarySearch(final float[] arg0, final float arg1) {
		CallSiteLinker cell = CallSiteLinker.cells.get(13);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", floatArrayFloatToIntType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(13, null, error);
			}
		try { return (int) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	private static java.lang.invoke.MethodType floatArrayFloatToIntType() {
		final Class<?>[] paramTypes = {float[].class, float.class};
		return java.lang.invoke.MethodType.methodType(int.class, paramTypes);
	}

	/**
	 * Cell 14; same void(Object, int) type as cell 6 but linked separately.
	 */
	@SuppressWarnings("unused")
	private static void callRemoveSlot(final Object receiver, final int arg0) {
		CallSiteLinker cell = CallSiteLinker.cells.get(14);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectIntToVoidType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(14, null, error);
			}
		try { ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver, arg0); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	/**
	 * Cell 15; d(Collection) calls it only after checking instanceof Float.
	 */
	@SuppressWarnings("unused")
	private static float unboxFloatFromCollection(final Object receiver) {
		CallSiteLinker cell = CallSiteLinker.cells.get(15);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectToFloatType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(15, null, error);
			}
		try { return (float) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	/**
	 * Cell 16; void(Object) type, with no result.
	 */
	@SuppressWarnings("unused")
	private static void callClear(final Object receiver) {
		CallSiteLinker cell = CallSiteLinker.cells.get(16);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectToVoidType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(16, null, error);
			}
		try { ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	private static java.lang.invoke.MethodType objectToVoidType() {
		final Class<?>[] paramTypes = {Object.class};
		return java.lang.invoke.MethodType.methodType(void.class, paramTypes);
	}

	/**
	 * Cell 17; the procedure travels as a plain Object.
	 */
	@SuppressWarnings("unused")
	private static boolean forEachValue(final Object receiver, final Object arg0) {
		CallSiteLinker cell = CallSiteLinker.cells.get(17);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectObjectToBooleanType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(17, null, error);
			}
		try { return (boolean) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver, arg0); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	private static java.lang.invoke.MethodType objectObjectToBooleanType() {
		final Class<?>[] paramTypes = {Object.class, Object.class};
		return java.lang.invoke.MethodType.methodType(boolean.class, paramTypes);
	}

	/**
	 * Cell 18; toString passes an iz here.
	 */
	@SuppressWarnings("unused")
	private static boolean forEachAppending(final Object receiver, final Object arg0) {
		CallSiteLinker cell = CallSiteLinker.cells.get(18);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectObjectToBooleanType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(18, null, error);
			}
		try { return (boolean) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver, arg0); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	/**
	 * Cell 19; toString ignores the returned builder.
	 */
	@SuppressWarnings("unused")
	private static StringBuilder callAppend(final Object receiver, final Object arg0) {
		CallSiteLinker cell = CallSiteLinker.cells.get(19);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectObjectToStringBuilderType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(19, null, error);
			}
		try { return (StringBuilder) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver, arg0); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	private static java.lang.invoke.MethodType objectObjectToStringBuilderType() {
		final Class<?>[] paramTypes = {Object.class, Object.class};
		return java.lang.invoke.MethodType.methodType(StringBuilder.class, paramTypes);
	}

	/**
	 * Cell 20; its String result is what toString returns.
	 */
	@SuppressWarnings("unused")
	private static String callToString(final Object receiver) {
		CallSiteLinker cell = CallSiteLinker.cells.get(20);
		if (cell == null)
			try {
				cell = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle()
						, java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), ""
					)
					, null);
			} catch (final LinkageError error) {
				cell = CallSiteLinker.keep(20, null, error);
			}
		try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver); }
		catch (final Throwable throwable) { throw CallSiteLinker.<RuntimeException>pass(throwable); }
	}

	private static java.lang.invoke.MethodType objectToStringType() {
		final Class<?>[] paramTypes = {Object.class};
		return java.lang.invoke.MethodType.methodType(String.class, paramTypes);
	}
}

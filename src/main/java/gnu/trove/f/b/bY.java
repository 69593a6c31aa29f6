package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Set view over a backing store. Size, emptiness and clearing are delegated to
 * the backing store; adding elements is unsupported.
 */
abstract class bY<E> extends AbstractSet<E> implements Iterable<E>, Set<E> {
	/**
	 * The backing store of this view.
	 */
	final bQ b;

	/**
	 * Creates a view over the given backing store.
	 * 
	 * @param backing
	 *            the backing store
	 */
	bY(final bQ backing) {
		this.b = backing;
	}

	/**
	 * Returns an iterator over the elements of this set.
	 * 
	 * @return an iterator over this set
	 */
	@Override
	public abstract Iterator<E> iterator();

	/**
	 * Removes the element that matches the given object.
	 * 
	 * @param obj
	 *            the object to look for and remove
	 * @return {@code true} if the object was found and removed.
	 */
	public abstract boolean b(E obj);

	/**
	 * Checks whether this set contains an element matching the specified
	 * object.
	 * 
	 * @param obj
	 *            an object to look for
	 * @return {@code true} if the object is in the set
	 */
	public abstract boolean a(E obj);

	/**
	 * Checks whether this set contains the specified element.
	 * 
	 * @param obj
	 *            an element to look for
	 * @return {@code true} if the element is in the set
	 */
	@Override
	public boolean contains(final Object obj) {
		@SuppressWarnings("unchecked")
		final E cast = (E) obj;
		return a(cast);
	}

	/**
	 * Removes the specified element from this set if it is present.
	 * 
	 * @param obj
	 *            an element to be removed
	 * @return {@code true} if the element was in the set
	 */
	@Override
	public boolean remove(final Object obj) {
		@SuppressWarnings("unchecked")
		final E cast = (E) obj;
		return b(cast);
	}

	/**
	 * Removes all of the elements from this set.
	 */
	@Override
	public void clear() {
		clearBacking(b);
	}

	/**
	 * This is an unsupported method.
	 * 
	 * @throws UnsupportedOperationException
	 *             always
	 */
	@Override
	public boolean add(final E e) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the number of elements in this set.
	 * 
	 * @return the number of elements in this set
	 */
	@Override
	public int size() {
		return sizeOf(b);
	}

	/**
	 * Returns an array containing all the elements of this set, in iterator
	 * order. The returned array is newly allocated, so the caller is free to
	 * modify it.
	 * 
	 * @return an array of all elements in the set
	 */
	@Override
	public Object[] toArray() {
		final Object[] elements = new Object[size()];

		int index = 0;
		final Iterator<E> it = iterator();
		while (it.hasNext()) {
			elements[index++] = it.next();
		}

		return elements;
	}

	/**
	 * Returns an array containing all of the elements in this set; the runtime
	 * type of the returned array is that of the specified array. If the set fits
	 * in the specified array, it is returned therein. Otherwise, a new array is
	 * allocated with the runtime type of the specified array and the size of
	 * this set.
	 * 
	 * <p>
	 * If this set fits in the specified array with room to spare (i.e., the
	 * array has more elements than this set), the element in the array
	 * immediately following the end of the set is set to {@code null}.
	 * </p>
	 * 
	 * @param array
	 *            the array into which the elements of this set are to be
	 *            stored, if it is big enough; otherwise, a new array of the
	 *            same runtime type is allocated for this purpose.
	 * @return an array containing the elements of this set
	 * @throws ArrayStoreException
	 *                if the runtime type of any element in this set is not a
	 *                subtype of the runtime type of the array
	 * @throws NullPointerException
	 *                if the specified array is null
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] array) {
		final int n = size();

		if (array.length < n) {
			array = (T[]) newArray(componentType(array.getClass()), n);
		}

		int index = 0;
		for (final Iterator<E> it = iterator(); index < n; ++index) {
			array[index] = (T) it.next();
		}

		if (array.length > n) {
			array[n] = null; // Sentinel.
		}

		return array;
	}

	/**
	 * Returns {@code true} if this set contains no elements.
	 * 
	 * @return {@code true} if this set contains no elements
	 */
	@Override
	public boolean isEmpty() {
		return isEmptyOf(b);
	}
	
	/**
	 * This is an unsupported method.
	 * 
	 * @throws UnsupportedOperationException
	 *             always
	 */
	@Override
	public boolean addAll(final Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Retains only the elements in this set that are contained in the
	 * specified collection. In other words, removes from this set all of its
	 * elements that are not contained in the specified collection.
	 * 
	 * @param c
	 *            collection containing elements to be retained in this set
	 * @return {@code true} if this set changed as a result of the call
	 * @throws NullPointerException
	 *                if the specified collection is null
	 */
	@Override
	public boolean retainAll(Collection<?> c) {
		boolean changed = false;

		for (final Iterator<E> it = iterator(); it.hasNext();) {
			if (!c.contains(it.next())) {
				it.remove();
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * Returns a string representation of this set: its elements in iterator
	 * order, enclosed in braces.
	 * 
	 * @return a string representation of this set
	 */
	@Override
	public String toString() {
		final Iterator<E> it = iterator();

		if (!it.hasNext()) {
			return bX$dz.y("");
		}

		final StringBuilder sb = new StringBuilder();
		appendChar(sb, '{');

		for (;;) {
			final E e = it.next();
			appendObject(sb, e == this ? bX$dz.y("") : e);

			if (!it.hasNext()) {
				return toStringOf(appendLastChar(sb, '}'));
			}

			appendSeparator(sb, bX$dz.y(""));
		}
	}

	/**
	 * Bootstrap method: decodes the target class, method name and descriptor
	 * from the encoded data and links a constant call site to that method.
	 */
	private static Object ge(final MethodHandles.Lookup caller, final String name, final MethodType type, final String encoded) {
		int v0 = 0;
		int v1 = 0;
		int v2 = 0;
		int v3 = 0;
		Exception exception = null;

		int state = 0;
		while (state == 0) {
			try {
				state = 2;

				final int[] k = new int[4];
				final char[] kArr = name.toCharArray();
				final char[] sArr = encoded.toCharArray();
				int i = 0;

				k[i] = kArr[1] << 16 | kArr[0];
				k[(i = 1)] = kArr[3] << 16 | kArr[2];
				k[(i = 2)] = kArr[5] << 16 | kArr[4];
				k[(i = 3)] = kArr[7] << 16 | kArr[6];
				for (i = 0; i < sArr.length; ++i) {
					if (i % 8 == 0) {
						for (int j = 0; j <= 47; ++j) {
							v1 += v0 + (v0 << 6 ^ v0 >> 8) + (k[j % 4] + j);
							v0 += v1 + (v1 << 6 ^ v1 >> 8) + (k[j % 4] + j);
							v3 += v2 + (v2 << 6 ^ v2 >> 8) + (k[j % 4] + j);
							v2 += v3 + (v3 << 6 ^ v3 >> 8) + (k[j % 4] + j);
						}
					}
					switch (i % 8) {
					case 0:
						sArr[i] ^= v0 >> 16;
						break;
					case 1:
						sArr[i] ^= v1;
						break;
					case 2:
						sArr[i] ^= v2 >> 16;
						break;
					case 3:
						sArr[i] ^= v3;
						break;
					case 4:
						sArr[i] ^= v0 >> 16;
						break;
					case 5:
						sArr[i] ^= v1;
						break;
					case 6:
						sArr[i] ^= v2 >> 16;
						break;
					case 7:
						sArr[i] ^= v3;
						break;
					}
				}

				final Class<?> clazz = Class.forName(new String(sArr, 2, sArr[1]));
				final MethodHandle mh;
				switch (sArr[0]) {
				case 184:
					mh = caller.findStatic(clazz, new String(sArr, sArr[1] + 3, sArr[sArr[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(sArr, sArr[1] + sArr[sArr[1] + 2] + 3,
									sArr.length - (sArr[1] + sArr[sArr[1] + 2] + 3)), bY.class.getClassLoader()));
					break;
				default:
					mh = caller.findVirtual(clazz, new String(sArr, sArr[1] + 3, sArr[sArr[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(sArr, sArr[1] + sArr[sArr[1] + 2] + 3,
									sArr.length - (sArr[1] + sArr[sArr[1] + 2] + 3)), bY.class.getClassLoader()));
					break;
				}

				return new ConstantCallSite(mh.asType(type));
			} catch (Exception ex) {
				exception = ex;
			}
		}

		throw new BootstrapMethodError();
	}

	/**
	 * Dynamically linked call used by {@link #clear()} on the backing store.
	 */
	private static void clearBacking(final Object backing) {
		final CallSiteLinker linker;
		{
			CallSiteLinker prev = CallSiteLinker.cells.get(0);
			if (prev == null)
				try {
					prev = CallSiteLinker.keep(0, CallSiteLinker.site(bY.bootstrapHandle(),
							java.lang.invoke.MethodHandles.lookup(), "", bY.clearType(), ""), null);
				} catch (LinkageError err) {
					prev = CallSiteLinker.keep(0, null, err);
				}

			linker = prev;
		}

		try {
			((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(backing);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	/**
	 * Returns the method handle for the bootstrap method.
	 * 
	 * @return the method handle
	 */
	private static MethodHandle bootstrapHandle() {
		final CallSiteLinker linker;
		{
			CallSiteLinker prev = CallSiteLinker.cells.get(1);
			if (prev == null)
				try {
					prev = CallSiteLinker.keep(1, java.lang.invoke.MethodHandles.lookup()
							.findStatic(bY.class, "", bY.bootstrapType()), null);
				} catch (ReflectiveOperationException roe) {
					prev = CallSiteLinker.keep(1, null, CallSiteLinker.failure(roe));
				} catch (LinkageError err) {
					prev = CallSiteLinker.keep(1, null, err);
				}

			linker = prev;
		}

		return (MethodHandle) linker.get();
	}

	/**
	 * Returns the type of the bootstrap method.
	 * 
	 * @return the method type
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
	}

	/**
	 * Returns the method type for calling {@link #clearBacking(Object)} linked
	 * through a {@code CallSite} for lazy initialization.
	 * 
	 * @return the method type
	 */
	private static MethodType clearType() {
		return MethodType.methodType(void.class, new Class<?>[] { Object.class });
	}

	/**
	 * Dynamically linked call used by {@link #size()} on the backing store.
	 * 
	 * @return the number of elements
	 */
	private static int sizeOf(final Object backing) {
		final CallSiteLinker linker;
		{
			CallSiteLinker prev = CallSiteLinker.cells.get(2);
			if (prev == null)
				try {
					prev = CallSiteLinker.keep(2, CallSiteLinker.site(bY.bootstrapHandle(),
							java.lang.invoke.MethodHandles.lookup(), "", bY.sizeType(), ""), null);
				} catch (LinkageError err) {
					prev = CallSiteLinker.keep(2, null, err);
				}

			linker = prev;
		}

		try {
			return (int) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(backing);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	/**
	 * Returns the method type for calling {@link #sizeOf(Object)} linked
	 * through a {@code CallSite} for lazy initialization.
	 * 
	 * @return the method type
	 */
	private static MethodType sizeType() {
		return MethodType.methodType(int.class, new Class<?>[] { Object.class });
	}

	/**
	 * Returns a new array with the given component type and length.
	 * 
	 * @param elementType
	 *            the component type of the new array
	 * @param length
	 *            the length of the new array
	 * @return a new array
	 */
	private static Object newArray(final Object elementType, final int length) {
		final CallSiteLinker linker;
		{
			CallSiteLinker prev = CallSiteLinker.cells.get(3);
			if (prev == null)
				try {
					prev = CallSiteLinker.keep(3, CallSiteLinker.site(bY.bootstrapHandle(),
							java.lang.invoke.MethodHandles.lookup(), "", bY.copyType(), ""), null);
				} catch (LinkageError err) {
					prev = CallSiteLinker.keep(3, null, err);
				}

			linker = prev;
		}

		try {
			return (Object) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(elementType, length);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	/**
	 * Returns the method type for calling {@link #newArray(Object, int)} linked
	 * through a {@code CallSite} for lazy initialization.
	 * 
	 * @return the method type
	 */
	private static MethodType copyType() {
		return MethodType.methodType(Object.class, new Class<?>[] { Object.class, int.class });
	}

	/**
	 * Returns the component type of the specified array class.
	 * 
	 * @param arrayClass
	 *            the array class whose component type is returned
	 * @return the component type of the specified array class
	 */
	private static Class componentType(final Object arrayClass) {
		final CallSiteLinker linker;
		{
			CallSiteLinker prev = CallSiteLinker.cells.get(4);
			if (prev == null)
				try {
					prev = CallSiteLinker.keep(4, CallSiteLinker.site(bY.bootstrapHandle(),
							java.lang.invoke.MethodHandles.lookup(), "", bY.componentTypeType(), ""), null);
				} catch (LinkageError err) {
					prev = CallSiteLinker.keep(4, null, err);
				}

			linker = prev;
		}

		try {
			return (Class) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(arrayClass);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	/**
	 * Returns the method type for calling {@link #componentType(Object)} linked
	 * through a {@code CallSite} for lazy initialization.
	 * 
	 * @return the method type
	 */
	private static MethodType componentTypeType() {
		return MethodType.methodType(Class.class, new Class<?>[] { Object.class });
	}

	/**
	 * Dynamically linked call used by {@link #isEmpty()} on the backing store.
	 * 
	 * @return {@code true} if the backing store has no elements
	 */
	private static boolean isEmptyOf(final Object backing) {
		final CallSiteLinker linker;
		{
			CallSiteLinker prev = CallSiteLinker.cells.get(5);
			if (prev == null)
				try {
					prev = CallSiteLinker.keep(5, CallSiteLinker.site(bY.bootstrapHandle(),
							java.lang.invoke.MethodHandles.lookup(), "", bY.isEmptyType(), ""), null);
				} catch (LinkageError err) {
					prev = CallSiteLinker.keep(5, null, err);
				}

			linker = prev;
		}

		try {
			return (boolean) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(backing);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	/**
	 * Returns the method type for calling {@link #isEmptyOf(Object)} linked
	 * through a {@code CallSite} for lazy initialization.
	 * 
	 * @return the method type
	 */
	private static MethodType isEmptyType() {
		return MethodType.methodType(boolean.class, new Class<?>[] { Object.class });
	}

	/**
	 * Appends the specified character to the specified string builder.
	 * 
	 * @param sb
	 *            the specified string builder
	 * @param c
	 *            the character to append
	 * @return the specified string builder
	 */
	private static StringBuilder appendChar(final Object sb, final char c) {
		final CallSiteLinker linker;
		{
			CallSiteLinker prev = CallSiteLinker.cells.get(6);
			if (prev == null)
				try {
					prev = CallSiteLinker.keep(6, CallSiteLinker.site(bY.bootstrapHandle(),
							java.lang.invoke.MethodHandles.lookup(), "", bY.appendCharType(), ""), null);
				} catch (LinkageError err) {
					prev = CallSiteLinker.keep(6, null, err);
				}

			linker = prev;
		}

		try {
			return (StringBuilder) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(sb, c);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	/**
	 * Returns the method type for calling {@link #appendChar(Object, char)}
	 * linked through a {@code CallSite} for lazy initialization.
	 * 
	 * @return the method type
	 */
	private static MethodType appendCharType() {
		return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, char.class });
	}

	/**
	 * Appends the specified object to the specified string builder.
	 * 
	 * @param sb
	 *            the specified string builder
	 * @param obj
	 *            the object to append
	 * @return the specified string builder
	 */
	private static StringBuilder appendObject(final Object sb, final Object obj) {
		final CallSiteLinker linker;
		{
			CallSiteLinker prev = CallSiteLinker.cells.get(7);
			if (prev == null)
				try {
					prev = CallSiteLinker.keep(7, CallSiteLinker.site(bY.bootstrapHandle(),
							java.lang.invoke.MethodHandles.lookup(), "", bY.appendObjectType(), ""), null);
				} catch (LinkageError err) {
					prev = CallSiteLinker.keep(7, null, err);
				}

			linker = prev;
		}

		try {
			return (StringBuilder) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(sb, obj);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	/**
	 * Returns the method type for calling {@link #appendObject(Object, Object)}
	 * linked through a {@code CallSite} for lazy initialization.
	 * 
	 * @return the method type
	 */
	private static MethodType appendObjectType() {
		return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, Object.class });
	}

	/**
	 * Returns the string representation of the specified string builder.
	 * 
	 * @param sb
	 *            the specified string builder
	 * @return the string representation
	 */
	private static String toStringOf(final Object sb) {
		final CallSiteLinker linker;
		{
			CallSiteLinker prev = CallSiteLinker.cells.get(8);
			if (prev == null)
				try {
					prev = CallSiteLinker.keep(8, CallSiteLinker.site(bY.bootstrapHandle(),
							java.lang.invoke.MethodHandles.lookup(), "", bY.toStringType(), ""), null);
				} catch (LinkageError err) {
					prev = CallSiteLinker.keep(8, null, err);
				}

			linker = prev;
		}

		try {
			return (String) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(sb);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	/**
	 * Returns the method type for calling {@link #toStringOf(Object)} linked
	 * through a {@code CallSite} for lazy initialization.
	 * 
	 * @return the method type
	 */
	private static MethodType toStringType() {
		return MethodType.methodType(String.class, new Class<?>[] { Object.class });
	}

	/**
	 * Appends the closing character to the specified string builder.
	 * 
	 * @param sb
	 *            the specified string builder
	 * @param c
	 *            the character to append
	 * @return the specified string builder
	 */
	private static StringBuilder appendLastChar(final Object sb, final char c) {
		final CallSiteLinker linker;
		{
			CallSiteLinker prev = CallSiteLinker.cells.get(9);
			if (prev == null)
				try {
					prev = CallSiteLinker.keep(9, CallSiteLinker.site(bY.bootstrapHandle(),
							java.lang.invoke.MethodHandles.lookup(), "", bY.appendCharType(), ""), null);
				} catch (LinkageError err) {
					prev = CallSiteLinker.keep(9, null, err);
				}

			linker = prev;
		}

		try {
			return (StringBuilder) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(sb, c);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	/**
	 * Appends the separator between two elements to the specified string
	 * builder.
	 * 
	 * @param sb
	 *            the specified string builder
	 * @param obj
	 *            the separator to append
	 * @return the specified string builder
	 */
	private static StringBuilder appendSeparator(final Object sb, final Object obj) {
		final CallSiteLinker linker;
		{
			CallSiteLinker prev = CallSiteLinker.cells.get(10);
			if (prev == null)
				try {
					prev = CallSiteLinker.keep(10, CallSiteLinker.site(bY.bootstrapHandle(),
							java.lang.invoke.MethodHandles.lookup(), "", bY.appendObjectType(), ""), null);
				} catch (LinkageError err) {
					prev = CallSiteLinker.keep(10, null, err);
				}

			linker = prev;
		}

		try {
			return (StringBuilder) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(sb, obj);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	/**
	 * Lazily linked value (method handle or call site) or the linkage error
	 * raised while linking it, cached per slot.
	 */
	private static final class CallSiteLinker {
		/**
		 * Cached linkers for various methods.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(11);

		/**
		 * Evaluated handle or call site, or null if linkage error is set.
		 */
		final Object value;

		/**
		 * Linkage error captured while initializing handle or call site, or
		 * null if none.
		 */
		final LinkageError error;

		/**
		 * Initialize the constant with a handle or call site or linkage error.
		 * 
		 * @param value
		 *            evaluated handle or call site, or null if linkage error
		 *            is set
		 * @param error
		 *            linkage error captured while initializing handle or call
		 *            site, or null if none
		 */
		CallSiteLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only one linker for a given slot may be stored; stores it if the
		 * slot is empty, then returns the stored linker.
		 * 
		 * @param index
		 *            the linker index
		 * @param value
		 *            evaluated handle or call site, or null if linkage error
		 *            is set
		 * @param error
		 *            linkage error captured while initializing handle or call
		 *            site, or null if none
		 * @see #get()
		 */
		static CallSiteLinker keep(final int index, final Object value, final LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteLinker(value, error));
			return cells.get(index);
		}

		/**
		 * Retrieve the handle or call site. If linking resulted in an error, it
		 * is thrown from each call to this method.
		 * 
		 * @return the handle or call site
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Link and return the call site.
		 * 
		 * @param bootstrap
		 *            the bootstrap method
		 * @param arguments
		 *            the linkage arguments
		 * @return the linked call site
		 */
		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				final Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return site;
			} catch (Error err) {
				throw err;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Link and return the constant.
		 * 
		 * @param bootstrap
		 *            the bootstrap method
		 * @param arguments
		 *            the linkage arguments
		 * @return the constant value
		 */
		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error err) {
				throw err;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Create linkage error from reflective error.
		 * 
		 * @return linkage error
		 */
		static LinkageError failure(final ReflectiveOperationException roe) {
			if (roe.getCause() instanceof LinkageError)
				return (LinkageError) roe.getCause();

			LinkageError err = new IncompatibleClassChangeError(roe.getMessage());
			if (roe instanceof IllegalAccessException)
				err = new IllegalAccessError(roe.getMessage());
			if (roe instanceof NoSuchMethodException)
				err = new NoSuchMethodError(roe.getMessage());
			if (roe instanceof NoSuchFieldException)
				err = new NoSuchFieldError(roe.getMessage());
			err.initCause(roe.getCause() == null ? roe : roe.getCause());
			return err;
		}

		/**
		 * Helper method to throw exceptions as unchecked.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable err) throws T {
			throw (T) err;
		}
	}
}

/*
 * Adapts the float-keyed, int-valued map held in b to java.util.Map with Float keys and Integer
 * values, and delegates every entry operation to it. A null key is replaced by what b.a() returns
 * and a null value by what b.b() returns, and any result equal to b.b() comes back as null. Boxing
 * and unboxing go through four static helpers; each links a call site once, caches it in a
 * CallSiteLinker slot and invokes it on every later call. Serialization writes one leading byte
 * and then the wrapped map, and readExternal reads them back in that order.
 */
package gnu.trove.charshort;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class br extends AbstractMap implements
		Externalizable, Cloneable, Map {
	static final long a = 1L;

	/**
	 * The wrapped map that holds all entries; it stays null after the no-arg constructor until
	 * readExternal assigns it, so calls that reach it before then throw NullPointerException.
	 */
	protected gnu.trove.f.C b;

	/**
	 * Externalizable requires this public no-arg constructor for deserialization.
	 */
	public br() {
	}

	public br(final gnu.trove.f.C map) {
		super();
		this.b = map;
	}

	/**
	 * Returns the field itself, so changes made through the result show in this view and the
	 * reverse.
	 */
	public gnu.trove.f.C a() {
		return b;
	}

	@SuppressWarnings("unchecked")
	public Integer a(final Float key, final Integer value) {
		final float k = key == null ? b.a() : c(key);
		final int v;
		if (value == null) {
			v = b.b();
		} else {
			v = d(value);
		}
		final int retval = b.a(k, v);
		if (retval == b.b()) {
			return null;
		}
		return a(retval);
	}

	/**
	 * A non-Float key returns null without touching the map, while a null key is looked up as the
	 * key b.a() returns.
	 */
	public Integer a(final Object key) {
        final float k;
		if (key != null) {
			if (!(key instanceof Float)) {
				return null;
			}
			k = c(key);
		} else {
			k = b.a();
		}
		final int v = b.b(k);
		if (v == b.b()) {
			return null;
		}
		return a(v);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void clear() {
		b.clear();
	}

	/**
	 * Handles keys exactly like the lookup above but removes through b.q_, and also maps a result
	 * equal to b.b() to null.
	 */
	public Integer b(final Object key) {
        final float k;
		if (key != null) {
			if (!(key instanceof Float)) {
				return null;
			}
			k = c(key);
		} else {
			k = b.a();
		}
		final int v = b.q_(k);
		if (v == b.b()) {
			return null;
		}
		return a(v);
	}

	@Override
	public Set<Map.Entry<Float, Integer>> entrySet() {
		return new bs(this);
	}

	/**
	 * instanceof is false for null, so a null value is never reported as contained, even though
	 * put stores one as b.b().
	 */
	@Override
	public boolean containsValue(final Object value) {
		return value instanceof Integer
				&& b.a(d(value));
	}

	/**
	 * A null key is checked as the key b.a() returns; any key that is not a Float gives false.
	 */
	@Override
	public boolean containsKey(final Object key) {
		if (key == null) {
			return b.r_(b.a());
		}
		return key instanceof Float
				&& b.r_(c(key));
	}

	@Override
	public int size() {
		return b.size();
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public void putAll(final Map source) {
		// Iterates exactly source.size() times instead of checking hasNext. Each entry is put as
		// soon as it is read, so if a later cast fails with ClassCastException, the earlier
		// entries stay in the map.
		final Iterator<Map.Entry> i = source.entrySet().iterator();
		int klen = source.size();
		while (klen-- > 0) {
			final Map.Entry e = i.next();
			a((Float) e.getKey(),
					(Integer) e.getValue());
		}
	}


	/**
	 * These four protected conversions route through the linked call-site helpers; c and d cast
	 * first, so a wrong type throws ClassCastException before anything is invoked.
	 */
	protected Float a(final float key){
		return invokeBoxKey(key);
	}

	protected float c(final Object key){
		return invokeToPrimitiveKey((Float) key);
	}

	protected Integer a(final int value){
		return invokeBoxValue(value);
	}

	protected int d(final Object value){
		return invokeUnwrapValue((Integer) value);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Reads and discards the one byte that writeExternal writes first; this order must match
		// writeExternal or the object read will be wrong.
		in.readByte();
		b = (gnu.trove.f.C) in.readObject();
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeByte(0);
		out.writeObject(b);
	}

	@Override
	public Object remove(final Object key) {
		return b(key);
	}

	@Override
	public Object put(Object key, Object value) {
		return a((Float) key, (Integer) value);
	}

	@Override
	public Object get(final Object key) {
		return a(key);
	}

	// Decodes the target class, method name and descriptor from data and binds them to a constant call site.
	private static Object bootstrap(final java.lang.invoke.MethodHandles.Lookup lookup,
									final java.lang.String name,
									final java.lang.invoke.MethodType desc, final String data) {
		int state = 0;
		int a = 0;
		int b = 0;
		int c = 0;
		int d = 0;
		Object resolved = null;
		LinkageError error = null;
		while ( true )
			switch ( state ) {
				case 0:
					try {
						final int[] keys = new int[4];
						final char[] n = name.toCharArray();
						keys[0] = n[1] << 16 | n[0];
						keys[1] = n[3] << 16 | n[2];
						keys[2] = n[5] << 16 | n[4];
						keys[3] = n[7] << 16 | n[6];
						final char[] cs = data.toCharArray();
						for ( int i = 0, len = cs.length; i < len; i++ ) {
							// At the start of each block of eight chars, 48 rounds mix the keys
							// into the four accumulators. They carry over from block to block, so
							// the mask for each block depends on every block before it.
							if ( i % 8 == 0 )
								for ( int j = 0; j <= 47; j++ ) {
									b += a + ( ( a << 6 ) ^ ( a >> 8 ) ) + ( keys[j % 4] + j );
									a += b + ( ( b << 6 ) ^ ( b >> 8 ) ) + ( keys[j % 4] + j );
									d += c + ( ( c << 6 ) ^ ( c >> 8 ) ) + ( keys[j % 4] + j );
									c += d + ( ( d << 6 ) ^ ( d >> 8 ) ) + ( keys[j % 4] + j );
								}
							// Each char is XORed with 16 bits of an accumulator: the high half of
							// a or c, or the low half of b or d, because the char cast keeps only
							// the low 16 bits.
							switch ( i % 8 ) {
								case 0:
									cs[i] = (char) (a >> 16 ^ cs[i]);
									break;
								case 1:
									cs[i] = (char) (b ^ cs[i]);
									break;
								case 2:
									cs[i] = (char) (c >> 16 ^ cs[i]);
									break;
								case 3:
									cs[i] = (char) (d ^ cs[i]);
									break;
								case 4:
									cs[i] = (char) (a >> 16 ^ cs[i]);
									break;
								case 5:
									cs[i] = (char) (b ^ cs[i]);
									break;
								case 6:
									cs[i] = (char) (c >> 16 ^ cs[i]);
									break;
								case 7:
									cs[i] = (char) (d ^ cs[i]);
									break;
							}
						}
						// The decoded layout is cs[0] selector, cs[1] class-name length, class
						// name from index 2, then a method-name length char, then the method name,
						// then the descriptor. For example, with cs[1] = 5 the class name is chars
						// 2 to 6, its length char is at 7 and the method name starts at 8.
						final Class<?> clazz = Class.forName(new String(cs, 2, cs[1]));
						// '\270' selects a static lookup; any other selector char selects a
						// virtual lookup.
						switch ( cs[0] ) {
							case '\270':
								resolved = lookup.findStatic(
										clazz,
										new String( cs, cs[1] + 3, cs[cs[1] + 2] ),
										java.lang.invoke.MethodType.fromMethodDescriptorString( new String( cs, cs[1] + cs[cs[1] + 2] + 3,  cs.length - (cs[1] + cs[cs[1] + 2] + 3 ) ),
												br.class
														.getClassLoader() ) );
								break;
							default:
								resolved = lookup.findVirtual(
										clazz,
										new String( cs, cs[1] + 3, cs[cs[1] + 2] ),
										java.lang.invoke.MethodType.fromMethodDescriptorString( new String( cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - ( cs[1] + cs[cs[1] + 2] + 3 ) ),
												br.class
														.getClassLoader() ) );
								break;
						}
						// asType adapts the handle to the call site's type desc; a type mismatch
						// throws, and the catch below handles it.
						resolved = ( (MethodHandle) resolved ).asType( desc );
						state = 2;
						break;
					} catch (final Exception ex) {
						error = new BootstrapMethodError();
						state = 1;
						break;
					}
				case 1:
					throw error;
				case 2:
					return new ConstantCallSite ( (MethodHandle) resolved );
			}
	}

	/**
	 * Slot 0 is linked on the first call only. Because a failure is stored in the slot as well,
	 * later calls rethrow the same error without trying to link again.
	 */
	private static java.lang.Float invokeBoxKey(final float aArg) {
		int state = 0;
		CallSiteLinker link = CallSiteLinker.cells.get( 0 );
		while ( true )
			switch (state) {
				case 0:
					state = null != link ? 2 : 1;
					break;
				case 1:
					try {
						link = CallSiteLinker.keep(
								0,
								CallSiteLinker.site(
										bootstrapHandle(),
										MethodHandles.lookup(),
										"",
										boxKeyType(),
										""
								),
								null
						);
					} catch (LinkageError e) {
						link = CallSiteLinker.keep(0, null, e );
					}
					state = 2;
					break;
				case 2:
					try {
						// invokeExact needs the exact type float to Float, which is what
						// boxKeyType passed as the expected type; pass rethrows any Throwable
						// unchanged.
						return (java.lang.Float) ((CallSite)link.get()).getTarget().invokeExact( aArg );
					} catch ( final Throwable t ) {
						throw CallSiteLinker.pass( t );
					}
			}
	}

	/**
	 * Slot 1 caches the handle to bootstrap; reflective lookup exceptions are turned into linkage
	 * errors by failure before they are stored.
	 */
	private static MethodHandle bootstrapHandle() {
		int state = 0;
		CallSiteLinker link = CallSiteLinker.cells.get( 1 );
		while ( true )
			switch (state) {
				case 0:
					state = null != link ? 2 : 1;
					break;
				case 1:
					try {
						link = CallSiteLinker.keep(
								1,
								MethodHandles.lookup().findStatic(
										br.class,
										"",
										bootstrapType()
								),
								null
						);
					} catch ( final ReflectiveOperationException v ) {
						link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(v ) );
					} catch ( final LinkageError v ) {
						link = CallSiteLinker.keep(1, null, v );
					}
					state = 2;
					break;
				case 2:
					return (MethodHandle) link.get();
			}
	}

	/**
	 * Must match bootstrap's parameter list exactly, because findStatic resolves the method by
	 * this type.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(
				java.lang.Object.class,
				new Class[]{
						java.lang.invoke.MethodHandles.Lookup.class,
						java.lang.String.class,
						java.lang.invoke.MethodType.class,
						java.lang.String.class
				}
		);
	}

	private static java.lang.invoke.MethodType boxKeyType() {
		return MethodType.methodType
				( java.lang.Float.class, new Class[]{ float.class } );
	}

	/**
	 * Slot 2 works the same way as slot 0, with the type Object to float.
	 */
	private static float invokeToPrimitiveKey(final java.lang.Object aArg) {
		int state = 0;
		CallSiteLinker link = CallSiteLinker.cells.get( 2 );
		while ( true )
			switch (state) {
				case 0:
					state = null != link ? 2 : 1;
					break;
				case 1:
					try {
						link = CallSiteLinker.keep(
								2,
								CallSiteLinker.site(
										bootstrapHandle(),
										MethodHandles.lookup(),
										"",
										toPrimitiveKeyType(),
										""
								),
								null
						);
					} catch (LinkageError e) {
						link = CallSiteLinker.keep(2, null, e );
					}
					state = 2;
					break;
				case 2:
					try {
						return (float) ((CallSite)link.get()).getTarget().invokeExact( aArg );
					} catch ( final Throwable t ) {
						throw CallSiteLinker.pass( t );
					}
			}
	}

	private static java.lang.invoke.MethodType toPrimitiveKeyType() {
		return MethodType.methodType
				( float.class, new Class[]{ java.lang.Object.class } );
	}

	/**
	 * Slot 3 works the same way, with the type int to Integer.
	 */
	private static java.lang.Integer invokeBoxValue(final int aArg) {
		int state = 0;
		CallSiteLinker link = CallSiteLinker.cells.get( 3 );
		while ( true )
			switch (state) {
				case 0:
					state = null != link ? 2 : 1;
					break;
				case 1:
					try {
						link = CallSiteLinker.keep(
								3,
								CallSiteLinker.site(
										bootstrapHandle(),
										MethodHandles.lookup(),
										"",
										boxValueType(),
										""
								),
								null
						);
					} catch (LinkageError e) {
						link = CallSiteLinker.keep(3, null, e );
					}
					state = 2;
					break;
				case 2:
					try {
						return (java.lang.Integer) ((CallSite)link.get()).getTarget().invokeExact( aArg );
					} catch ( final Throwable t ) {
						throw CallSiteLinker.pass( t );
					}
			}
	}

	private static java.lang.invoke.MethodType boxValueType() {
		return MethodType.methodType
				( java.lang.Integer.class, new Class[]{ int.class } );
	}

	/**
	 * Slot 4 works the same way, with the type Object to int.
	 */
	private static int invokeUnwrapValue(final java.lang.Object aArg) {
		int state = 0;
		CallSiteLinker link = CallSiteLinker.cells.get( 4 );
		while ( true )
			switch (state) {
				case 0:
					state = null != link ? 2 : 1;
					break;
				case 1:
					try {
						link = CallSiteLinker.keep(
								4,
								CallSiteLinker.site(
										bootstrapHandle(),
										MethodHandles.lookup(),
										"",
										unwrapValueType(),
										""
								),
								null
						);
					} catch (LinkageError e) {
						link = CallSiteLinker.keep(4, null, e );
					}
					state = 2;
					break;
				case 2:
					try {
						return (int) ((CallSite)link.get()).getTarget().invokeExact( aArg );
					} catch ( final Throwable t ) {
						throw CallSiteLinker.pass( t );
					}
			}
	}

	private static java.lang.invoke.MethodType unwrapValueType() {
		return MethodType.methodType
				( int.class, new Class[]{ java.lang.Object.class } );
	}

	// Caches linked call sites and the bootstrap handle per slot, remembering link failures.
	private static final class CallSiteLinker {
		/**
		 * Five slots: 0, 2, 3 and 4 hold the four conversion call sites and 1 holds the bootstrap
		 * handle.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>( 5 );
		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet stores only into an empty slot, and the method returns whatever the slot
		 * holds, so when threads race they all end up using the first stored entry.
		 */
		static CallSiteLinker keep(int i, Object value, LinkageError error) {
			cells.compareAndSet(i, null, new CallSiteLinker( value, error ) );
			return cells.get(i);
		}

		/**
		 * A stored error is thrown again on every call, so a link failure never turns into a
		 * usable value later.
		 */
		Object get() {
			if ( null != error ) {
				throw error;
			}
			return value;
		}

		/**
		 * args[2] is the expected MethodType. The result must be a CallSite whose target has
		 * exactly that type; Errors pass through unchanged and any other Throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(final MethodHandle factory, final Object... args) {
			try {
				final Object r = factory.invokeWithArguments( args );
				if ( !( r instanceof CallSite ) ) {
					throw new ClassCastException();
				}
				if ( !( (CallSite) r ).getTarget().type().equals( args[2] ) ) {
					throw new WrongMethodTypeException();
				}
				return r;
			} catch ( final Error e ) {
				throw e;
			} catch ( final Throwable t ) {
				throw new BootstrapMethodError( t );
			}
		}

		/**
		 * Requires a factory with at least two parameters whose first is Lookup. The factory's
		 * result is converted to the class in args[2] by invoking an identity handle of that type.
		 */
		static Object constant(final MethodHandle factory, final Object... args) {
			try {
				if ( factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class ) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity(((Class<?>)args[2]) ).invoke( factory.invokeWithArguments( args ) );
			}
			catch (Error e) {
				throw e;
			}
			catch ( Throwable t ) {
				throw new BootstrapMethodError( t );
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is. Otherwise the exception type
		 * picks the error, with IncompatibleClassChangeError as the default, and the original
		 * cause, or the exception itself, is attached.
		 */
		static LinkageError failure(final ReflectiveOperationException v) {
			if ( v.getCause() instanceof LinkageError ) {
				return (LinkageError) v.getCause();
			}
			LinkageError ex = new IncompatibleClassChangeError(v.getMessage());
			if ( v instanceof IllegalAccessException ) {
				ex = new IllegalAccessError( v.getMessage() );
			}
			if ( v instanceof NoSuchMethodException ) {
				ex = new NoSuchMethodError( v.getMessage() );
			}
			if ( v instanceof NoSuchFieldException ) {
				ex = new NoSuchFieldError( v.getMessage() );
			}
			ex.initCause( v.getCause() == null ? v : v.getCause() );
			return ex;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
	}
}

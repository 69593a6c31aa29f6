package gnu.trove.charshort;

import gnu.trove.f.Q;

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

/**
 * Adapts a primitive long to double map to the boxed Map interface.
 */
public class cB extends AbstractMap implements Externalizable, Cloneable, Map {
	static final long serialVersionUID = 1L;

	/**
	 * The wrapped map.
	 */
	public Q map;

	/**
	 * Instantiates a new map adapter.
	 */
	public cB() {
		super();
	}

	/**
	 * Instantiates a new map adapter.
	 *
	 * @param map the map
	 */
	public cB(Q map) {
		this.map = map;
	}

	/**
	 * Gets map.
	 *
	 * @return the map
	 */
	public Q getMap() {
		return map;
	}

	/**
	 * Puts the key and value into the wrapped map; a null key or value stands for the map's no-entry key or value.
	 *
	 * @param key   key
	 * @param value value
	 * @return the value returned by the wrapped map, or null if it is the no-entry value
	 */
	public Double putBoxed(Long key, Double value) {
		long k;
		if (key == null) {
			k = this.map.a();
		} else {
			k = toPrimitiveKey(key);
		}
		double v;
		if (value == null) {
			v = this.map.b();
		} else {
			v = unwrapValue(value);
		}
		double retval = this.map.a(k, v);
		if (retval == this.map.b()) {
			return null;
		} else {
			return boxValue(retval);
		}
	}

	/**
	 * Gets value from map if the key was existed.
	 *
	 * @param key the key
	 * @return the value ( or null if the key not found )
	 */
	public Double getBoxed(Object key) {
		long k;
		if (key != null) {
			if (key instanceof Long) {
				k = toPrimitiveKey(key);
			} else {
				return null;
			}
		} else {
			k = this.map.a();
		}
		double v = this.map.b(k);
		if (v == this.map.b()) {
			return null;
		} else {
			return boxValue(v);
		}
	}

	/**
	 * Clear all stored data in this map. (key & value).
	 */
	public void clear() {
		this.map.clear();
	}

	/**
	 * Remove single value by key.
	 *
	 * @param keyObj key
	 * @return value, if the key not exist, the null value will be returned.
	 */
	public Double removeBoxed(Object keyObj) {
		long k;
		if (keyObj != null) {
			if (keyObj instanceof Long) {
				k = toPrimitiveKey(keyObj);
			} else {
				return null;
			}
		} else {
			k = this.map.a();
		}
		double v = this.map.i_(k);
		if (v == this.map.b()) {
			return null;
		} else {
			return boxValue(v);
		}
	}

	/**
	 * Entry set.
	 *
	 * @return the set of entry ( map key & value )
	 */
	public Set<Map.Entry<Long, Double>> entrySet() {
		return new cC(this);
	}

	/**
	 * Contains value boolean.
	 *
	 * @param valueObj value for searching
	 * @return true, if the value exist.
	 */
	public boolean containsValue(Object valueObj) {
		if (valueObj instanceof Double) {
			return map.a(unwrapValue(valueObj));
		}
		return false;
	}

	/**
	 * Contains key boolean.
	 *
	 * @param keyObj key for searching
	 * @return true, if the key exist.
	 */
	public boolean containsKey(Object keyObj) {
		if (keyObj == null) {
			return map.j_(map.a());
		}
		if (keyObj instanceof Long) {
			return this.map.j_(toPrimitiveKey(keyObj));
		}
		return false;
	}

	/**
	 * Get size of this data store
	 *
	 * @return size
	 */
	public int size() {
		return map.size();
	}

	/**
	 * Check if data store empty?
	 *
	 * @return true, if no data availble
	 */
	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Puts all data form map to current map.
	 *
	 * @param otherMap the other map
	 */
	public void putAll(Map otherMap) {
		Iterator it = otherMap.entrySet().iterator();
		int size = otherMap.size();
		while (size-- > 0) {
			Map.Entry entry = (Map.Entry) it.next();
			this.putBoxed((Long) entry.getKey(), (Double) entry.getValue());
		}
	}

	/**
	 * Box key long.
	 *
	 * @param key the key
	 * @return the long
	 */
	protected Long boxKey(long key) {
		return boxKeySite(key);
	}

	/**
	 * Convert object key to primitive key type.
	 *
	 * @param key the key
	 * @return the long
	 */
	protected long toPrimitiveKey(Object key) {
		return toPrimitiveKeySite((Long) key);
	}

	/**
	 * Box value double.
	 *
	 * @param value the value
	 * @return the double
	 */
	protected Double boxValue(double value) {
		return boxValueSite(value);
	}

	/**
	 * Unwrap value double.
	 *
	 * @param value the value
	 * @return the double
	 */
	protected double unwrapValue(Object value) {
		return unwrapValueSite((Double) value);
	}

	/**
	 * Reads the wrapped map from the given input.
	 *
	 * @param in the in
	 * @throws IOException            the io exception
	 * @throws ClassNotFoundException the class not found exception
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte();
		this.map = (Q) in.readObject();
	}

	/**
	 * Writes the wrapped map to the given output.
	 *
	 * @param out the out
	 * @throws IOException the io exception
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(0);
		out.writeObject(map);
	}

	/**
	 * Remove object.
	 *
	 * @param key the key
	 * @return the object
	 */
	@Override
	public Object remove(Object key) {
		return removeBoxed(key);
	}

	/**
	 * Put object.
	 *
	 * @param key   the key
	 * @param value the value
	 * @return the object
	 */
	@Override
	public Object put(Object key, Object value) {
		return putBoxed((Long) key, (Double) value);
	}

	/**
	 * Get object.
	 *
	 * @param key the key
	 * @return the object
	 */
	@Override
	public Object get(Object key) {
		return getBoxed(key);
	}

	private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String info) {
		MethodHandle bootstrapField = null;
		Object localTarget = null;
		int bootstrapState = 0;
		int decoderCounter = 0;
		int decoderPicker1 = 0;
		int decoderPicker2 = 0;
		int decoderSummator1 = 0;
		int decoderSummator2 = 0;
		int decoderKey2 = 0;
		Exception bootstrapException = null;
		while (true) {
			try {
				switch (bootstrapState) {
				case 0:
					final int[] bootKey = new int[4];
					// decoder
					final char[] bootChars = name.toCharArray();
					bootKey[0] = bootChars[1] << 16 | bootChars[0];
					bootKey[1] = bootChars[3] << 16 | bootChars[2];
					bootKey[2] = bootChars[5] << 16 | bootChars[4];
					bootKey[3] = bootChars[7] << 16 | bootChars[6];
					final char[] decoderTarget = info.toCharArray();
					final int decoderLength = decoderTarget.length;
					for (decoderCounter = 0; decoderCounter < decoderLength; decoderCounter++) {
						if (decoderCounter % 8 == 0) {
							for (decoderKey2 = 0; decoderKey2 <= 47; decoderKey2++) {
								decoderPicker2 += decoderPicker1 + (decoderPicker1 << 6 ^ decoderPicker1 >> 8) + (bootKey[decoderKey2 % 4] + decoderKey2);
								decoderPicker1 += decoderPicker2 + (decoderPicker2 << 6 ^ decoderPicker2 >> 8) + (bootKey[decoderKey2 % 4] + decoderKey2);
								decoderSummator2 += decoderSummator1 + (decoderSummator1 << 6 ^ decoderSummator1 >> 8) + (bootKey[decoderKey2 % 4] + decoderKey2);
								decoderSummator1 += decoderSummator2 + (decoderSummator2 << 6 ^ decoderSummator2 >> 8) + (bootKey[decoderKey2 % 4] + decoderKey2);
							}
						}
						switch (decoderCounter % 8) {
						case 0:
							decoderTarget[decoderCounter] ^= decoderPicker1 >> 16;
							break;
						case 1:
							decoderTarget[decoderCounter] ^= decoderPicker2;
							break;
						case 2:
							decoderTarget[decoderCounter] ^= decoderSummator1 >> 16;
							break;
						case 3:
							decoderTarget[decoderCounter] ^= decoderSummator2;
							break;
						case 4:
							decoderTarget[decoderCounter] ^= decoderPicker1 >> 16;
							break;
						case 5:
							decoderTarget[decoderCounter] ^= decoderPicker2;
							break;
						case 6:
							decoderTarget[decoderCounter] ^= decoderSummator1 >> 16;
							break;
						case 7:
							decoderTarget[decoderCounter] ^= decoderSummator2;
							break;
						}
					}
					final Class bootClass = Class.forName(new String(decoderTarget, 2, decoderTarget[1]));
					switch (decoderTarget[0]) {
					case 184: // invokestatic
						bootstrapField = lookup.findStatic(bootClass, new String(decoderTarget, decoderTarget[1] + 3, decoderTarget[decoderTarget[1] + 2]), MethodType.fromMethodDescriptorString(new String(decoderTarget, decoderTarget[1] + decoderTarget[decoderTarget[1] + 2] + 3, decoderTarget.length - (decoderTarget[1] + decoderTarget[decoderTarget[1] + 2] + 3)), cB.class.getClassLoader()));
						break;
					default:
						bootstrapField = lookup.findVirtual(bootClass, new String(decoderTarget, decoderTarget[1] + 3, decoderTarget[decoderTarget[1] + 2]), MethodType.fromMethodDescriptorString(new String(decoderTarget, decoderTarget[1] + decoderTarget[decoderTarget[1] + 2] + 3, decoderTarget.length - (decoderTarget[1] + decoderTarget[decoderTarget[1] + 2] + 3)), cB.class.getClassLoader()));
						break;
					}
					bootstrapState = 2;
					localTarget = bootstrapField.asType(type);
					break;
				case 1:
					throw new BootstrapMethodError();
				case 2:
					return new ConstantCallSite((MethodHandle) localTarget);
				}
			} catch (final Exception bootstrapError1) {
				bootstrapException = bootstrapError1;
				bootstrapState = 1;
				continue;
			}
		}
	}

	private static Long boxKeySite(long p0) {
		CallSiteLinker siteCell = CallSiteLinker.cells.get(0);
		if (siteCell == null) {
			try {
				siteCell = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", keyBoxType(), ""), null);
			} catch (LinkageError linkageError) {
				siteCell = CallSiteLinker.keep(0, null, linkageError);
			}
		}
		try {
			return (Long) ((CallSite) siteCell.get()).getTarget().invokeExact(p0);
		} catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteLinker methodHandleCell = CallSiteLinker.cells.get(1);
		if (methodHandleCell == null) {
			try {
				methodHandleCell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(cB.class, "", bootstrapType()), null);
			} catch (final ReflectiveOperationException reflectiveException) {
				methodHandleCell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveException));
			} catch (final LinkageError linkageError) {
				methodHandleCell = CallSiteLinker.keep(1, null, linkageError);
			}
		}
		return (MethodHandle) methodHandleCell.get();
	}

	private static MethodType bootstrapType() {
		final Class<?>[] types = new Class<?>[4];
		types[0] = MethodHandles.Lookup.class;
		types[1] = String.class;
		types[2] = MethodType.class;
		types[3] = String.class;
		return MethodType.methodType(Object.class, types);
	}

	private static MethodType keyBoxType() {
		final Class<?>[] types = new Class<?>[1];
		types[0] = long.class;
		return MethodType.methodType(Long.class, types);
	}

	private static long toPrimitiveKeySite(Object p0) {
		CallSiteLinker siteCell = CallSiteLinker.cells.get(2);
		if (siteCell == null) {
			try {
				siteCell = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", keyUnboxType(), ""), null);
			} catch (LinkageError linkageError) {
				siteCell = CallSiteLinker.keep(2, null, linkageError);
			}
		}
		try {
			return (long) ((CallSite) siteCell.get()).getTarget().invokeExact(p0);
		} catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static MethodType keyUnboxType() {
		final Class<?>[] types = new Class<?>[1];
		types[0] = Object.class;
		return MethodType.methodType(long.class, types);
	}

	private static Double boxValueSite(double p0) {
		CallSiteLinker siteCell = CallSiteLinker.cells.get(3);
		if (siteCell == null) {
			try {
				siteCell = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", valueBoxType(), ""), null);
			} catch (LinkageError linkageError) {
				siteCell = CallSiteLinker.keep(3, null, linkageError);
			}
		}
		try {
			return (Double) ((CallSite) siteCell.get()).getTarget().invokeExact(p0);
		} catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static MethodType valueBoxType() {
		final Class<?>[] types = new Class<?>[1];
		types[0] = double.class;
		return MethodType.methodType(Double.class, types);
	}

	private static double unwrapValueSite(Object p0) {
		CallSiteLinker siteCell = CallSiteLinker.cells.get(4);
		if (siteCell == null) {
			try {
				siteCell = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", valueUnboxType(), ""), null);
			} catch (LinkageError linkageError) {
				siteCell = CallSiteLinker.keep(4, null, linkageError);
			}
		}
		try {
			return (double) ((CallSite) siteCell.get()).getTarget().invokeExact(p0);
		} catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static MethodType valueUnboxType() {
		final Class<?>[] types = new Class<?>[1];
		types[0] = Object.class;
		return MethodType.methodType(double.class, types);
	}

	private static final class CallSiteLinker {
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;

		CallSiteLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(int index, final Object value, final LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteLinker(value, error));
			return cells.get(index);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(MethodHandle factory, Object... args) {
			try {
				final Object result = factory.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (((CallSite) result).getTarget().type().equals(args[2])) {
					return result;
				} else {
					throw new WrongMethodTypeException();
				}
			} catch (Error error) {
				throw error;
			} catch (final Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle factory, Object... args) {
			try {
				if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (final Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError) error.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) {
				result = new IllegalAccessError(error.getMessage());
			}
			if (error instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(error.getMessage());
			}
			if (error instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(error.getMessage());
			}
			result.initCause(error.getCause() == null ? error : error.getCause());
			return result;
		}

		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			throw (T) error;
		}
	}
}

package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bo extends AbstractSet {
	final bn a;

	bo(bn map) {
		this.a = map;
	}

	@Override
	public int size() {
		return a.b.size();
	}

	@Override
	public boolean isEmpty() {
		return callIsEmpty(a);
	}

	@Override
	public boolean contains(Object o) {
		if (o instanceof Map.Entry) {
			Object key = ((Map.Entry) o).getKey();
			Object v1 = ((Map.Entry) o).getValue();
			return callContainsKey(a, key) &&
					java.util.Objects.equals(callGet(a, key), v1);
		} else {
			return false;
		}
	}

	@Override
	public Iterator<Map.Entry<Float, Float>> iterator() {
		return new bp(this);
	}

	public boolean a(Map.Entry<Float, Float> entry) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Object o) {
		boolean modified = false;
		if (contains(o)) {
			Float k = (Float) ((Map.Entry) o).getKey();
			a.b.m_(callUnboxKey(a, k));
			modified = true;
		}
		return modified;
	}

	@Override
	public boolean addAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		callClear(a);
	}

	@Override
	public boolean add(Object obj) {
		return a((Map.Entry) obj);
	}

	// Caches linked call sites (or the linkage error) per call-site slot.
	private static final class CallSiteLinker {
		static final AtomicReferenceArray<CallSiteLinker> cells =
				new AtomicReferenceArray<CallSiteLinker>(7);
		final Object value;
		final LinkageError error;
		CallSiteLinker(Object v, LinkageError e) {
			value = v;
			error = e;
		}
		static CallSiteLinker keep(int i, Object v, LinkageError e) {
			cells.compareAndSet(i, null, new CallSiteLinker(v, e));
			return cells.get(i);
		}
		Object get() {
			if (error != null) throw error;
			return value;
		}
		static Object link(MethodHandle bootstrap, Object... args) {
			try {
				Object cs = bootstrap.invokeWithArguments(args);
				if (!(cs instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) cs).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return cs;
			} catch (Error conditionTermination) {
				throw conditionTermination;
			} catch (Throwable ce) {
				throw new BootstrapMethodError(ce);
			}
		}
		static Object linkConstant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 ||
								bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class) args[2]).invoke(
						bootstrap.invokeWithArguments(args));
			} catch (Error conditionTermination) {
				throw conditionTermination;
			} catch (Throwable ce) {
				throw new BootstrapMethodError(ce);
			}
		}
		static LinkageError toError(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError)
				return (LinkageError) exception.getCause();
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException)
				error = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException)
				error = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException)
				error = new NoSuchFieldError(exception.getMessage());
			error.initCause(exception.getCause() == null ? exception
					: exception.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
			throw (T) ex;
		}
	}

	// Decodes the target class, method name and descriptor from the encoded string; makes one attempt.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String misc) {
		MethodHandle mh = null;
		boolean attempted = false;
		for (Exception ce = null; !attempted; ) {
			try {
				attempted = true;
				int cipher = 0;
				int w0 = 0;
				int w1 = 0;
				int w2 = 0;
				int w3 = 0;
				final int[] key = new int[4];
				final char[] namedChars = name.toCharArray();
				key[0] = namedChars[1] << 16 | namedChars[0];
				key[1] = namedChars[3] << 16 | namedChars[2];
				key[2] = namedChars[5] << 16 | namedChars[4];
				key[3] = namedChars[7] << 16 | namedChars[6];
				final char[] data = misc.toCharArray();
				for (int i = 0; i < data.length; ++i) {
					if (i % 8 == 0) {
						for (int r = 0; r <= 47; ++r) {
							w1 += w0 + (w0 << 6 ^ w0 >> 8) + (key[r % 4] + r);
							w0 += w1 + (w1 << 6 ^ w1 >> 8) + (key[r % 4] + r);
							w3 += w2 + (w2 << 6 ^ w2 >> 8) + (key[r % 4] + r);
							w2 += w3 + (w3 << 6 ^ w3 >> 8) + (key[r % 4] + r);
						}
					}
					switch (i % 8) {
						case 0:
							data[i] ^= w0 >> 16;
							break;
						case 1:
							data[i] ^= w1 >> 0;
							break;
						case 2:
							data[i] ^= w2 >> 16;
							break;
						case 3:
							data[i] ^= w3 >> 0;
							break;
						case 4:
							data[i] ^= w0 >> 16;
							break;
						case 5:
							data[i] ^= w1 >> 0;
							break;
						case 6:
							data[i] ^= w2 >> 16;
							break;
						case 7:
							data[i] ^= w3 >> 0;
							break;
					}
				}
				Class token = Class.forName(new String(data, 2, data[1]));
				switch (data[0]) {
					case 0xb8:
						mh = lookup.findStatic(token, new String(data, data[1] + 3, data[data[1] + 2]),
								MethodType.fromMethodDescriptorString(
										new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
										bo.class.getClassLoader()));
						break;
					default:
						mh = lookup.findVirtual(token, new String(data, data[1] + 3, data[data[1] + 2]),
								MethodType.fromMethodDescriptorString(
										new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
										bo.class.getClassLoader()));
				}
				mh = mh.asType(type);
				return new ConstantCallSite(mh);
			} catch (Exception e) {
				ce = e;
			}
		}
		throw new BootstrapMethodError();
	}
	private static MethodHandle bootstrapHandle() {
		CallSiteLinker cl = CallSiteLinker.cells.get(1);
		if (cl == null) {
			try {
				cl = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(bo.class, "",
						bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				cl = CallSiteLinker.keep(1, null, CallSiteLinker.toError(e));
			} catch (LinkageError e) {
				cl = CallSiteLinker.keep(1, null, e);
			}
		}
		return (MethodHandle) cl.get();
	}
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class,
				String.class, MethodType.class, String.class});
	}
	private static boolean callIsEmpty(Object arg0) {
		CallSite cs;
		CallSiteLinker cl = CallSiteLinker.cells.get(0);
		if (cl == null) {
			try {
				cs = (CallSite) CallSiteLinker.link(bootstrapHandle(),
						MethodHandles.lookup(), "",
						isEmptyType(),
						"");
				cl = CallSiteLinker.keep(0, cs, null);
			} catch (LinkageError e) {
				cl = CallSiteLinker.keep(0, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) cl.get()).getTarget().invokeExact(arg0);
		} catch (Throwable t) {
			throw CallSiteLinker.rethrow(t);
		}
	}
	private static MethodType isEmptyType() {
		return MethodType.methodType(boolean.class, new Class<?>[]{Object.class});
	}
	private static boolean callContainsKey(Object arg0, Object arg1) {
		CallSite cs;
		CallSiteLinker cl = CallSiteLinker.cells.get(2);
		if (cl == null) {
			try {
				cs = (CallSite) CallSiteLinker.link(bootstrapHandle(),
						MethodHandles.lookup(), "",
						containsKeyType(),
						"");
				cl = CallSiteLinker.keep(2, cs, null);
			} catch (LinkageError e) {
				cl = CallSiteLinker.keep(2, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) cl.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable t) {
			throw CallSiteLinker.rethrow(t);
		}
	}
	private static MethodType containsKeyType() {
		return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class});
	}
	private static boolean callValueEquals(Object arg0, Object arg1) {
		CallSite cs;
		CallSiteLinker cl = CallSiteLinker.cells.get(3);
		if (cl == null) {
			try {
				cs = (CallSite) CallSiteLinker.link(bootstrapHandle(),
						MethodHandles.lookup(), "",
						containsKeyType(),
						"");
				cl = CallSiteLinker.keep(3, cs, null);
			} catch (LinkageError e) {
				cl = CallSiteLinker.keep(3, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) cl.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable t) {
			throw CallSiteLinker.rethrow(t);
		}
	}
	private static Float callGet(Object arg0, Object arg1) {
		CallSite cs;
		CallSiteLinker cl = CallSiteLinker.cells.get(4);
		if (cl == null) {
			try {
				cs = (CallSite) CallSiteLinker.link(bootstrapHandle(),
						MethodHandles.lookup(), "",
						getType(),
						"");
				cl = CallSiteLinker.keep(4, cs, null);
			} catch (LinkageError e) {
				cl = CallSiteLinker.keep(4, null, e);
			}
		}
		try {
			return (Float) ((CallSite) cl.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable t) {
			throw CallSiteLinker.rethrow(t);
		}
	}
	private static MethodType getType() {
		return MethodType.methodType(Float.class, new Class<?>[]{Object.class, Object.class});
	}
	private static float callUnboxKey(Object arg0, Object arg1) {
		CallSite cs;
		CallSiteLinker cl = CallSiteLinker.cells.get(5);
		if (cl == null) {
			try {
				cs = (CallSite) CallSiteLinker.link(bootstrapHandle(),
						MethodHandles.lookup(), "",
						unboxKeyType(),
						"");
				cl = CallSiteLinker.keep(5, cs, null);
			} catch (LinkageError e) {
				cl = CallSiteLinker.keep(5, null, e);
			}
		}
		try {
			return (float) ((CallSite) cl.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable t) {
			throw CallSiteLinker.rethrow(t);
		}
	}
	private static MethodType unboxKeyType() {
		return MethodType.methodType(float.class, new Class<?>[]{Object.class, Object.class});
	}
	private static void callClear(Object arg0) {
		CallSite cs;
		CallSiteLinker cl = CallSiteLinker.cells.get(6);
		if (cl == null) {
			try {
				cs = (CallSite) CallSiteLinker.link(bootstrapHandle(),
						MethodHandles.lookup(), "",
						clearType(),
						"");
				cl = CallSiteLinker.keep(6, cs, null);
			} catch (LinkageError e) {
				cl = CallSiteLinker.keep(6, null, e);
			}
		}
		try {
			((CallSite) cl.get()).getTarget().invokeExact(arg0);

		} catch (Throwable t) {
			throw CallSiteLinker.rethrow(t);
		}
	}
	private static MethodType clearType() {
		return MethodType.methodType(void.class, new Class<?>[]{Object.class});
	}

}

/*
 * Holds one key and value handed out by bI, plus a current value that setValue replaces and writes
 * back to the map reached through the owning iterator. equals and hashCode use the key and the
 * current value, not the value given at construction. hashKey, hashValue and putValue each link
 * their own call site on first use through the same bootstrap scheme as bI. Each caches its site,
 * or its linkage failure, in one of four CallSiteLinker.cells slots.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bJ implements Map.Entry {

	/**
	 * Current value: starts as v and is replaced by each setValue; getValue, equals and hashCode
	 * read this field.
	 */
	private Short d;
	/**
	 * Value given at construction; setValue never changes it.
	 */
	final Short a;
	final Float b;
	final bI c;

	bJ(final bI owner, final Short v, final Float k) {
		super();
		this.c = owner;
		this.a = v;
		this.b = k;
		this.d = v;
	}

	@Override
	public boolean equals(final Object o) {
		// Objects.equals lets a null key or value match only null; o's key is compared with b and
		// o's value with the current value d.
		return o instanceof Map.Entry
			&& java.util.Objects.equals(((Map.Entry)o).getKey(), b)
			&& java.util.Objects.equals(((Map.Entry)o).getValue(), d);
	}

	public Float a() {
		return b;
	}

	public Short b() {
		return d;
	}

	@Override
	public int hashCode() {
		// The sum of two separately linked hash sites; int addition wraps on overflow.
		return hashKey(b) + hashValue(d);
	}

	public Short a(final Short v) {
		// d changes before the write-back, so if putValue throws, the entry already reports the
		// new value.
		this.d = v;
		// Returns whatever the linked put target returns for this key.
		return putValue(c.a.map, b, v);
	}

	@Override
	public Object setValue(final Object v) {
		// A non-Short argument throws ClassCastException before any change, while null passes the
		// cast.
		return a(((Short)v));
	}
	@Override
	public Object getValue() {
		return b();
	}
	@Override
	public Object getKey() {
		return a();
	}

	// Resolves a call site: info is decoded with a key taken from name into
	// the lookup kind, owner class, method name and method descriptor.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
		MethodHandle mh = null;
		Exception e = null;

		int state = 0;

		// Runs at most once, because state is already 2 when any exception reaches the catch.
		while(state == 0) {
			try {
				state = 2;

				int count0 = 0;
				int count1 = 0;
				int count2 = 0;
				int count3 = 0;
				int[] keys$ = new int[4];
				char[] chars$ = name.toCharArray();
				// Each key word packs two chars of name, the odd-indexed one high; name needs at
				// least eight chars.
				keys$[0] = chars$[1] << 16 | chars$[0];
				keys$[1] = chars$[3] << 16 | chars$[2];
				keys$[2] = chars$[5] << 16 | chars$[4];
				keys$[3] = chars$[7] << 16 | chars$[6];
				chars$ = info.toCharArray();
				int length = chars$.length;

				for(int int_ = 0; int_ < length; ++int_) {
					// The accumulators carry over between blocks of eight chars, each block adding
					// 48 rounds.
					if(int_ % 8 == 0) {
						for(int count = 0; count <= 47; ++count) {
							count1 += count0 + ((count0 << 6) ^ (count0 >> 8)) + ((keys$[count % 4]) +count);
							count0 += count1 + ((count1 << 6) ^ (count1 >> 8)) + ((keys$[count % 4]) +count);
							count3 += count2 + ((count2 << 6) ^ (count2 >> 8)) + ((keys$[count % 4]) +count);
							count2 += count3 + ((count3 << 6) ^ (count3 >> 8)) + ((keys$[count % 4]) +count);
						}
					}
					switch(int_ % 8) {
						case 0:
							chars$[int_] = (char) ((count0 >> 16) ^ chars$[int_]);
							break;
						case 1:
							chars$[int_] = (char) (count1 ^ chars$[int_]);
							break;
						case 2:
							chars$[int_] = (char) ((count2 >> 16) ^ chars$[int_]);
							break;
						case 3:
							chars$[int_] = (char) (count3 ^ chars$[int_]);
							break;
						case 4:
							chars$[int_] = (char) ((count0 >> 16) ^ chars$[int_]);
							break;
						case 5:
							chars$[int_] = (char) (count1 ^ chars$[int_]);
							break;
						case 6:
							chars$[int_] = (char) ((count2 >> 16) ^ chars$[int_]);
							break;
						case 7:
							chars$[int_] = (char) (count3 ^ chars$[int_]);
							break;
						default:
							break;
					}
				}

				// The class name sits at index 2, with its length in chars[1]; the method name and
				// descriptor follow it.
				Class _class = Class.forName(new String(chars$, 2, chars$[1]));

				// Only this char value leads to findStatic; every other value leads to
				// findVirtual.
				switch(chars$[0]) {
				case '\u00b8':
					mh = lookup.findStatic(_class,
						new String(chars$, chars$[1] + 3, chars$[chars$[1] + 2]),
						MethodType.fromMethodDescriptorString(
							new String(chars$,
								(chars$[1] + 3)
								+ chars$[(chars$[1] + 2)],
								chars$.length
								- (
									(chars$[1] + 3)
									+ chars$[(chars$[1] + 2)]
								)
							),
							bJ.class.getClassLoader()
						)
					);
					break;
				default:
					mh = lookup.findVirtual(_class,
						new String(chars$, chars$[1] + 3, chars$[chars$[1] + 2]),
						MethodType.fromMethodDescriptorString(
							new String(chars$,
								(chars$[1] + 3)
								+ chars$[(chars$[1] + 2)],
								chars$.length
								- (
									(chars$[1] + 3)
									+ chars$[(chars$[1] + 2)]
								)
							),
							bJ.class.getClassLoader()
						)
					);
					break;
				}
				// Matching the requested type here is what lets site's equality check and the
				// later invokeExact succeed.
				mh = mh.asType(type);
			} catch(Exception $e) {
				e = $e;
				continue;
			}
			return new ConstantCallSite(mh);
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Slots: 0 for hashKey, 1 for the bootstrap handle, 2 for hashValue and 3 for putValue.
	 */
	private static final class CallSiteLinker {

		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);

		static CallSiteLinker keep(final int cell, final Object value, final LinkageError error) {
			// The first stored result wins, and later racers return it.
			cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
			return cells.get(cell);
		}

		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		Object get() {
			if(error != null) {
				throw error;
			} else {
				return value;
			}
		}

		/**
		 * Rejects a non-CallSite result or a target whose type differs from the requested args[2].
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object cs = bootstrap.invokeWithArguments(args);
				if(!(cs instanceof CallSite)) {
					throw new ClassCastException();
				}
				if(!((CallSite)cs).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return cs;
			} catch(Error e) {
				throw e;
			} catch(Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity(((Class<?>)args[2])).invoke(bootstrap.invokeWithArguments(args));
				}
			} catch(Error e) {
				throw e;
			} catch(Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Later instanceof checks override the default, so the most specific error type is chosen.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if(e.getCause() instanceof LinkageError) {
				return (LinkageError)e.getCause();
			}

			LinkageError ret = new IncompatibleClassChangeError(e.getMessage());

			if(e instanceof IllegalAccessException) {
				ret = new IllegalAccessError(e.getMessage());
			}
			if(e instanceof NoSuchMethodException) {
				ret = new NoSuchMethodError(e.getMessage());
			}
			if(e instanceof NoSuchFieldException) {
				ret = new NoSuchFieldError(e.getMessage());
			}

			ret.initCause(e.getCause() == null? e:e.getCause());
			return ret;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T)t;
		}

	}

	/**
	 * Slot 1 caches either the looked-up handle or the converted failure.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinker link = CallSiteLinker.cells.get(1);
		if(link == null) {
			try {
				link = CallSiteLinker.keep(1,
					MethodHandles.lookup().findStatic(
						bJ.class,
						"",
						bootstrapType()
					),
					null
				);
			} catch(final ReflectiveOperationException e) {
				link = CallSiteLinker.keep(
					1,
					null,
					CallSiteLinker.failure(e)
				);
			} catch(final LinkageError e) {
				link = CallSiteLinker.keep(
					1,
					null,
					e
				);
			}
		}
		return (MethodHandle)link.get();
	}

	/**
	 * Slot 0 is linked with hashType on first use and shared by every entry afterwards.
	 */
	private static int hashKey(Object arg0) {
		CallSiteLinker link = CallSiteLinker.cells.get(0);
		if(link == null) {
			try {
				link = CallSiteLinker.keep(
					0,
					CallSiteLinker.site(
						bootstrapHandle(),
						MethodHandles.lookup(),
						"",
						hashType(),
						""
					),
					null
				);
			} catch(final LinkageError e) {
				link = CallSiteLinker.keep(0, null, e);
			}
		}

		try {
			// The (int) cast and the single Object argument match hashType exactly, as invokeExact
			// requires.
			return (int)((CallSite)link.get()).getTarget().invokeExact(arg0);
		} catch(final Throwable e) { throw CallSiteLinker.pass(e); }
	}
	private static MethodType hashType() {
		Class<?>[] parameters;
		parameters = new Class<?>[] {Object.class};
		return MethodType.methodType(Integer.TYPE, parameters);
	}
	/**
	 * Same type as hashKey but its own slot, so the two sites link and may fail independently.
	 */
	private static int hashValue(Object arg0) {
		CallSiteLinker link = CallSiteLinker.cells.get(2);
		if(link == null) {
			try {
				link = CallSiteLinker.keep(
					2,
					CallSiteLinker.site(
						bootstrapHandle(),
						MethodHandles.lookup(),
						"",
						hashType(),
						""
					),
					null
				);
			} catch(final LinkageError e) {
				link = CallSiteLinker.keep(2, null, e);
			}
		}

		try {
			return (int)((CallSite)link.get()).getTarget().invokeExact(arg0);
		} catch(final Throwable e) { throw CallSiteLinker.pass(e); }
	}

	/**
	 * Slot 3 is linked on first use with putType, which takes map, key and value as Object.
	 */
	private static Short putValue(Object arg0, Object arg1, Object arg2) {
		CallSiteLinker link = CallSiteLinker.cells.get(3);
		if(link == null) {
			try {
				link = CallSiteLinker.keep(
					3,
					CallSiteLinker.site(
						bootstrapHandle(),
						MethodHandles.lookup(),
						"",
						putType(),
						""
					),
					null
				);
			} catch(final LinkageError e) {
				link = CallSiteLinker.keep(3, null, e);
			}
		}

		try {
			// The arguments are all typed Object and the result is cast to Short to match putType
			// exactly.
			return (Short)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1, arg2);
		} catch(final Throwable e) { throw CallSiteLinker.pass(e); }
	}
	private static MethodType putType() {
		Class<?>[] parameters;
		parameters = new Class<?>[] {Object.class, Object.class, Object.class};
		return MethodType.methodType(Short.class, parameters);
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters;
		parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}
}

package gnu.trove.c.a;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class H implements Externalizable {

    static final long f_3 = -1792948471915530295L;

    /**
     * the default load factor
     */
    protected static final float g_3 = 0.5f;

    protected static final int h = 10;

    /**
     * the current number of occupied hash elements
     */
    protected transient int i;

    /**
     * the current number of free hash elements
     */
    protected transient int j_3;

    /**
     * the load above which rehash occurs
     */
    protected float k_2;

    /**
     * The maximum number of elements allowed without allocating more space.
     */
    protected int l;

    /**
     * Removals left before the collection is compacted.
     */
    protected int m_2;

    /**
     * <p>
     * When this factor is non-zero, the collection is compacted after a number
     * of removals set by this factor. After each compaction, <tt>m_2</tt> is
     * reset to the current size times this factor. When this factor is 0, the
     * collection never compacts.
     * </p>
     * <p>
     * By default, the shrink factor is equal to the load factor.
     * </p>
     */
    protected float n_2;

    /**
     * When true, inhibits the call of {@link #e()}, even if <tt>n_2</tt>
     * is in effect.
     */
    protected transient boolean o_2 = false;

    /**
     * Creates a new H instance with the default
     * capacity and load factor.
     */
    public H() {
        this(h, g_3);
    }

    /**
     * Creates a new H instance with a capacity derived from
     * <tt>initialCapacity</tt> and with the default load factor.
     *
     * @param initialCapacity an <code>int</code> value
     */
    public H(int initialCapacity) {
        this(initialCapacity, g_3);
    }

    /**
     * Creates a new H instance with a capacity derived from
     * <tt>initialCapacity</tt> and with the specified load factor.
     *
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor      a <code>float</code> value between 0 and 1.0.
     */
    public H(int initialCapacity, float loadFactor) {
        this.k_2 = loadFactor;
        this.n_2 = loadFactor;
        float cap = initialCapacity / loadFactor;
        initialCapacity = floatToInt(cap);
        b_(initialCapacity);
    }

    /**
     * @return true if the collection contains no elements.
     */
    public boolean isEmpty() {
        return 0 == i;
    }

    /**
     * Returns the number of entries in the set
     *
     * @return an <code>int</code> value
     */
    public int size() {
        return i;
    }

    /**
     * Returns the capacity of the backing table.
     */
    public abstract int d();

    /**
     * <p>
     * Grow the backing array to accommodate the indicated number of
     * elements with the required amount of free space. This method can be used,
     * for example, to ensure that the backing table is appropriately sized for
     * a large insertion.
     * </p>
     * <p>
     * If the backing array already has room for the requested number of
     * elements, this method is a no-op. To compact the backing table, use
     * {@link #e()}.
     * </p>
     *
     * @param desired the number of elements the backing table must accommodate.
     */
    public void d(int desired) {
        if (desired > (l - size())) {
            int requestedSize = nextPowerOfTwo(
					maxInt((size() + 1),
							capacityFor((desired + size()) / k_2) + 1));
            m_(requestedSize);
            f(d());
        }
    }

    /**
     * Compact the backing table to fit the current number of elements.
     */
    public void e() {
        m_(
				nextPowerOfTwoOf(maxIntOf((i + 1),
						capacityForOf(size() / k_2) + 1)));
        f(d());
        // Reset the shrink threshold after the contraction...
        if (n_2 != 0) {
            g(size());
        }
    }

    /**
     * <p>
     * Set the shrink factor used to determine when the collection
     * should shrink in order to conserve space. If set to 0, compaction is
     * disabled altogether.
     * </p>
     * <p>
     * The default shrink factor and load factor are the same, so in general
     * you'll want to set the shrink factor to some value less than the load
     * factor and greater than 0. Typically, this would be expressed as a
     * fraction, like 1/x. Default load factor is 0.5.
     * </p>
     *
     * @param factor a <code>float</code> value > 0 or == 0 to disable.
     */
    public void f(float factor) {
        if (factor < 0) {
			throw new IllegalArgumentException(toStringOf(
					appendFloat(appendObject(
						new StringBuilder(), g$N.e("")),
						factor)));
        }
        this.n_2 = factor;
    }

    /**
     * @return the shrink factor used to determine if the collection should be
     * compacted.
     * @see #f(float)
     */
    public float f() {
        return n_2;
    }

    /**
     * Compacts the backing table; same as {@link #e()}.
     */
    public final void S_() {
        e();
    }

    /**
     * After a removal, this hook is called to adjust the size and compact
     * the hash once enough removals have happened.
     *
     * @param index the index of the removed element
     */
    protected void e_(int index) {
        this.i--;
        if (n_2 != 0) {
            m_2--;
            if (!o_2 && m_2 <= 0) {
                e();
            }
        }
    }

    /**
     * Empties the collection.
     */
    public void clear() {
        i = 0;
        j_3 = d();
    }

    /**
     * Sets the capacity of the table
     *
     * @param initialCapacity an <code>int</code> value
     * @return the new capacity of the table
     */
    protected int b_(int initialCapacity) {
        int newCapacity = nextPowerOfTwoAt(initialCapacity);
        f(newCapacity);
        g(initialCapacity);
        return newCapacity;
    }

    /**
     * Rebuilds the backing table with the given capacity.
     */
    protected abstract void m_(int desired);

    /**
     * Delay a shrink until {@link #a(boolean)} is called.
     *
     * @see #a(boolean)
     */
    public void h() {
        o_2 = true;
    }

    /**
     * Resume normal shrinking. This method takes an action flag.
     *
     * @param action if true, compact when a compaction is due. If false,
     *               capacity is unchanged.
     * @see #h()
     */
    public void a(boolean action) {
        o_2 = false;
        if (action && m_2 <= 0 && n_2 != 0) {
            e();
        }
    }

    /**
     * Sets the upper and lower hash table thresholds.
     *
     * @param capacity an <code>int</code> value representing the new
     *                 capacity of the hash table
     */
    protected void f(int capacity) {
        this.l = minInt((capacity - 1), (int) (capacity * k_2));
        this.j_3 = capacity - this.i;
    }

    /**
     * Updates the shrink threshold from the given size.
     *
     * @param size a <code>int</code> value
     */
    protected void g(int size) {
        if (n_2 != 0) {
            this.m_2 = (int) ((size * n_2) + 0.5f);
        }
    }

    /**
     * After an insert, this hook is called to adjust the size/capacity
     * of the hash and rehash if the thresholds defined by the load factor
     * are triggered.
     *
     * @param usedFreeSlot true if the newly added element consumed a free slot
     */
	protected final void b(boolean usedFreeSlot) {
        if (usedFreeSlot) {
            j_3--;
        }

        if (++i > l || j_3 == 0) {
            int newCap = i > l
				? nextPowerOfTwoBy(d() << 1)
					: d();
            m_(newCap);
            f(d());
        }
    }

    /**
     * The default implementation returns double the current capacity. Subclasses
     * can override this to adjust that factor.
     *
     * @return the doubled capacity of the hash table.
     */
    protected int i() {
        return d() << 1;
    }


    // Externalizable
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // VERSION
        out.writeByte(0);
        // LOAD FACTOR
        out.writeFloat(this.k_2);
        // SHRINK FACTOR
        out.writeFloat(this.n_2);
    }

    // Externalizable
    @Override
    public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException {
        // VERSION
        in.readByte();
        // LOAD FACTOR
        float oldFactor = k_2;
        k_2 = in.readFloat();
        // SHRINK FACTOR
        this.n_2 = in.readFloat();
        if (oldFactor != k_2) {
            int newCap = (int) ceiling(10 / k_2);
            b_(newCap);
        }
    }

	private static Object bootstrapCallSite(MethodHandles.Lookup lookup,
		String initialText, java.lang.invoke.MethodType methodType,
		String thirdBootstrapArgument) {
		int state = 0;
		Object result = null;
		Exception error = null;
		for (;;) {
			switch (state) {
			case 0:
				try {
					int s0 = 0, s1 = 0, s2 = 0, s3 = 0;
					int[] key = new int[4];
					char[] chars = initialText.toCharArray();
					key[0] = chars[1] << 16 | chars[0];
					key[1] = chars[3] << 16 | chars[2];
					key[2] = chars[5] << 16 | chars[4];
					key[3] = chars[7] << 16 | chars[6];
					char[] params = thirdBootstrapArgument.toCharArray();
					for (int i = 0, l = params.length; i < l; i++) {
						if (i % 8 == 0) {
							for (int r = 0; r <= 47; r++) {
								s1 += s0 + ((s0 << 6) ^ (s0 >> 8))
									+ (key[r % 4] + r);
								s0 += s1 + ((s1 << 6) ^ (s1 >> 8))
									+ (key[r % 4] + r);
								s3 += s2 + ((s2 << 6) ^ (s2 >> 8))
									+ (key[r % 4] + r);
								s2 += s3 + ((s3 << 6) ^ (s3 >> 8))
									+ (key[r % 4] + r);
							}
						}
						switch (i % 8) {
						case 0:
							params[i] ^= s0 >> 16;
							break;
						case 1:
							params[i] ^= s1;
							break;
						case 2:
							params[i] ^= s2 >> 16;
							break;
						case 3:
							params[i] ^= s3;
							break;
						case 4:
							params[i] ^= s0 >> 16;
							break;
						case 5:
							params[i] ^= s1;
							break;
						case 6:
							params[i] ^= s2 >> 16;
							break;
						case 7:
							params[i] ^= s3;
							break;
						}
					}
					Class<?> owner = Class
							.forName(
								new String(params, 2, params[1]));
					java.lang.invoke.MethodHandle mh;
					switch (params[0]) {
					case '\u00b8':
						mh = lookup.findStatic(owner,
							new String(params, params[1] + 3,
								params[params[1] + 2]),
							java.lang.invoke.MethodType
									.fromMethodDescriptorString(
										new String(params,
											params[1]
													+ params[params[1]
															+ 2] + 3,
											params.length
													- (params[1] + params[
															params[1]
																	+ 2] + 3)),
											H.class
											.getClassLoader()));
						break;
					default:
						mh = lookup.findVirtual(owner,
							new String(params, params[1] + 3,
								params[params[1] + 2]),
							java.lang.invoke.MethodType
									.fromMethodDescriptorString(
										new String(params,
											params[1]
													+ params[params[1]
															+ 2] + 3,
											params.length
													- (params[1] + params[
															params[1]
																	+ 2] + 3)),
										H.class
											.getClassLoader()));
						break;
					}
					result = mh.asType(methodType);
					state = 2;
				} catch (Exception e) {
					error = e;
					state = 3;
					continue;
				}

			case 2:
				return new java.lang.invoke.ConstantCallSite((java.lang.invoke.MethodHandle) result);
			default:
				throw new BootstrapMethodError();
			}
		}
	}

	private static int floatToInt(float x) {
		LinkageCell linkage = LinkageCell.cells.get(0);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(0, LinkageCell.site(
					bootstrapHandle(), MethodHandles.lookup(), "",
					floatToIntType(),
					""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(0, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(x);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		LinkageCell linkage = LinkageCell.cells.get(1);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(
					1, MethodHandles.lookup().findStatic(
							H.class,
					"", bootstrapType()),
					null);
			} catch (ReflectiveOperationException error) {
				linkage = LinkageCell.keep(1, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(1, null, error);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] value = { MethodHandles.Lookup.class, String.class,
				java.lang.invoke.MethodType.class, String.class };
		return java.lang.invoke.MethodType.methodType(Object.class, value);
	}

	private static MethodType floatToIntType() {
		Class<?>[] value = { float.class };
		return java.lang.invoke.MethodType.methodType(int.class, value);
	}

	private static int nextPowerOfTwo(int x) {
		LinkageCell linkage = LinkageCell.cells.get(2);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(2, LinkageCell.site(
					bootstrapHandle(), MethodHandles.lookup(), "",
					intToIntType(),
					""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(2, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(x);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static MethodType intToIntType() {
		Class<?>[] value = { int.class };
		return java.lang.invoke.MethodType.methodType(int.class, value);
	}

	private static int maxInt(int x, int y) {
		LinkageCell linkage = LinkageCell.cells.get(3);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(3, LinkageCell.site(
					bootstrapHandle(), MethodHandles.lookup(), "",
					intIntToIntType(),
					""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(3, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(x, y);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static MethodType intIntToIntType() {
		Class<?>[] value = { int.class, int.class };
		return java.lang.invoke.MethodType.methodType(int.class, value);
	}

	private static int capacityFor(float x) {
		LinkageCell linkage = LinkageCell.cells.get(4);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(4, LinkageCell.site(
					bootstrapHandle(), MethodHandles.lookup(), "",
					floatToIntType(),
					""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(4, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(x);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static int nextPowerOfTwoOf(int x) {
		LinkageCell linkage = LinkageCell.cells.get(5);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(5, LinkageCell.site(
					bootstrapHandle(), MethodHandles.lookup(), "",
					intToIntType(),
					""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(5, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(x);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static int maxIntOf(int x, int y) {
		LinkageCell linkage = LinkageCell.cells.get(6);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(6, LinkageCell.site(
					bootstrapHandle(), MethodHandles.lookup(), "",
					intIntToIntType(),
					""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(6, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(x, y);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static int capacityForOf(float x) {
		LinkageCell linkage = LinkageCell.cells.get(7);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(7, LinkageCell.site(
					bootstrapHandle(), MethodHandles.lookup(), "",
					floatToIntType(),
					""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(7, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(x);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static String toStringOf(Object x) {
		LinkageCell linkage = LinkageCell.cells.get(8);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(8, LinkageCell.site(
					bootstrapHandle(), MethodHandles.lookup(), "",
					objectToStringType(),
					""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget()
					.invokeExact(x);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static MethodType objectToStringType() {
		Class<?>[] value = { Object.class };
		return java.lang.invoke.MethodType.methodType(String.class, value);
	}

	private static StringBuilder appendFloat(Object x, float y) {
		LinkageCell linkage = LinkageCell.cells.get(9);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(9, LinkageCell.site(
					bootstrapHandle(), MethodHandles.lookup(), "",
					objectFloatToBuilderType(),
					""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(9, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linkage.get()).getTarget()
					.invokeExact(x, y);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static MethodType objectFloatToBuilderType() {
		Class<?>[] value = { Object.class, float.class };
		return java.lang.invoke.MethodType.methodType(StringBuilder.class,
				value);
	}

	private static StringBuilder appendObject(Object x, Object y) {
		LinkageCell linkage = LinkageCell.cells.get(10);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(10, LinkageCell.site(
					bootstrapHandle(), MethodHandles.lookup(), "",
					objectObjectToBuilderType(),
					""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(10, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linkage.get()).getTarget()
					.invokeExact(x, y);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static MethodType objectObjectToBuilderType() {
		Class<?>[] value = { Object.class, Object.class };
		return java.lang.invoke.MethodType.methodType(StringBuilder.class,
				value);
	}

	private static int nextPowerOfTwoAt(int x) {
		LinkageCell linkage = LinkageCell.cells.get(11);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(11, LinkageCell.site(
					bootstrapHandle(), MethodHandles.lookup(), "",
					intToIntType(),
					""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(11, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(x);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static int minInt(int x, int y) {
		LinkageCell linkage = LinkageCell.cells.get(12);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(12, LinkageCell.site(
					bootstrapHandle(), MethodHandles.lookup(), "",
					intIntToIntType(),
					""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(12, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(x, y);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static int nextPowerOfTwoBy(int x) {
		LinkageCell linkage = LinkageCell.cells.get(13);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(13, LinkageCell.site(
					bootstrapHandle(), MethodHandles.lookup(), "",
					intToIntType(),
					""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(13, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(x);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static double ceiling(double x) {
		LinkageCell linkage = LinkageCell.cells.get(14);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(14, LinkageCell.site(
					bootstrapHandle(), MethodHandles.lookup(), "",
					doubleToDoubleType(),
					""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(14, null, error);
			}
		}
		try {
			return (double) ((CallSite) linkage.get()).getTarget().invokeExact(x);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static MethodType doubleToDoubleType() {
		Class<?>[] value = { double.class };
		return java.lang.invoke.MethodType.methodType(double.class, value);
	}

	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(
				15);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int index, Object value,
				LinkageError error) {
			cells.compareAndSet(index, null, new LinkageCell(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(java.lang.invoke.MethodHandle bootstrap,
				Object... args) {
			try {
				Object value = bootstrap.invokeWithArguments(args);
				if (!(value instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) value)
						.getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return value;
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		static Object constant(java.lang.invoke.MethodHandle bootstrap,
				Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception
					.getCause() instanceof LinkageError) {
				return (LinkageError) exception
						.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(
					exception.getMessage());
			if (exception instanceof IllegalAccessException) {
				error = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(exception.getMessage());
			}
			error.initCause(exception.getCause() == null ? exception
					: exception.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable throwable)
                throws T {
			throw (T) throwable;
		}
	}
}

/*
 * Adapts a primitive float collection held in b to the java.util.Set interface. add, remove and
 * contains take Float objects and hand converted float values to b, while size, isEmpty and clear
 * delegate directly. Each Float-to-float conversion goes through its own call site, which the
 * bootstrap method links on first use and CallSiteLinker caches per slot, so a linkage failure is
 * rethrown on every later use. Serialization writes a version byte followed by b, and readExternal
 * reads them back in the same order.
 */
package gnu.trove.a;

import gnu.trove.i.d_2;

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
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Wrapper class to make a primitive float collection work like a {@link Set}.
 */
public class bE extends AbstractSet implements Externalizable, Set {
    static final long a = 1L;

    /**
     * Backing collection; it stays null after the no-argument constructor until readExternal
     * assigns it, and every other method dereferences it.
     */
    protected d_2 b;

    public bE() {
    }

    public bE(d_2 map) {
        this.b = map;
    }

    public d_2 a() {
        return b;
    }

    public boolean a(Float name) {
        // Null is rejected with false before any conversion; otherwise the float from slot 0 goes
        // to b.b and that result is returned.
        if (name == null) return false;
        return b.b(primitiveOf(name));
    }

    public boolean equals(Object o) {
        // b is asked first, so an argument that b's own equals accepts counts as equal without
        // walking elements.
        if (b.equals(o)) {
            return true;
        }
        if (o instanceof Set) {
            Set that = (Set) o;
            // Sets of different sizes differ at once; with equal sizes each element must be a
            // Float for which b.a returns true, so one non-Float element, null included, makes the
            // result false.
            if (that.size() != b.size()) {
                return false;
            } else {
                Iterator it = that.iterator();
                // Counts down from that.size() instead of calling hasNext, so exactly size
                // elements are read.
                for (int i = that.size(); i-- > 0;){
                    Object th = it.next();
                    if (!(th instanceof Float)) {
                        return false;
                    }
                    float k = primitiveFrom((Float) th);
                    if (!b.a(k)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public void clear() {
        this.b.clear();
    }

    public boolean remove(Object name) {
        // Non-Float arguments, null included, return false without touching b.
        return name instanceof Float && b.c(primitiveRemove((Float) name));
    }

    public Iterator<Float> iterator() {
        // Each call returns a new bF built over this set.
        return new bF(this);
    }

    public int size() {
        return b.size();
    }

    public boolean isEmpty() {
        return b.size() == 0;
    }

    public boolean contains(Object name) {
        // Non-Float arguments return false; a Float is converted through slot 4 and b.a's result
        // is returned.
        if (!(name instanceof Float)) {
            return false;
        }
        Float realFi = (Float) name;
        return b.a(primitiveContains(realFi));
    }

    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // VERSION
        in.readByte();
        // Replaces b with the deserialized object; the cast throws ClassCastException if the
        // stream holds another type.
        b = (d_2) in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // VERSION
        out.writeByte(0);
        out.writeObject(b);
    }

    @Override
    public boolean add(Object o) {
        // Casts without a check, so a non-Float argument throws ClassCastException, while null
        // reaches a and returns false.
        return a((Float) o);
    }

	// Decodes the owner class, member name and descriptor from the encoded
	// string and links a constant call site to that member.
	private static Object bootstrap(MethodHandles.Lookup lookup, String keyText,
		MethodType type, String encoded) {
	// Four key words come from the first eight chars of keyText; fewer chars throw inside the try
	// and end in BootstrapMethodError.
	int[] k = new int[4];
	Exception e = null;
	boolean attempted = false;
	int i = 0;
	int j = 0;
	int l = 0;
	int n = 0;
	// attempted turns true before any work, so after a caught exception continue exits the loop;
	// the body never runs twice.
	while (!attempted) {
		MethodHandle f;
		try {
			attempted = true;
			int q = keyText.toCharArray()[0];
			int r = keyText.toCharArray()[1];
			// Low 16 bits take the first char of the pair, high 16 bits the second.
			k[0] = q | (r << 16);
			q = keyText.toCharArray()[2];
			r = keyText.toCharArray()[3];
			k[1] = q | (r << 16);
			q = keyText.toCharArray()[4];
			r = keyText.toCharArray()[5];
			k[2] = q | (r << 16);
			q = keyText.toCharArray()[6];
			r = keyText.toCharArray()[7];
			k[3] = q | (r << 16);
			char[] s = encoded.toCharArray();
			int p = s.length;
			for (int t = 0; t < p; t++) {
				// The four state words are stirred for 48 rounds with the key words once per group
				// of eight chars, so each group is decoded with its own state.
				if (t % 8 == 0) {
					int u;
					for (u = 0; u <= 47;) {
						j += i + ((i << 6) ^ (i >> 8)) + (k[u % 4] + u);
						i += j + ((j << 6) ^ (j >> 8)) + (k[u % 4] + u);
						n += l + ((l << 6) ^ (l >> 8)) + (k[u % 4] + u);
						l += n + ((n << 6) ^ (n >> 8)) + (k[u % 4] + u);
						++u;
					}
				}
				// Group positions 0 and 4 use the high half of i, 2 and 6 the high half of l, odd
				// positions j or n, of which the char cast keeps the low 16 bits.
				switch (t %8) {
				case 0:
					s[t] = (char) (s[t] ^ (i >> 16));
					break;
				case 4:
					s[t] = (char) (s[t] ^ (i >> 16));
					break;
				case 2:
					s[t] = (char) (s[t] ^ (l >> 16));
					break;
				case 6:
					s[t] = (char) (s[t] ^ (l >> 16));
					break;
				case 1:
				case 5:
					s[t] = (char) (s[t] ^ j);
					break;
				case 3:
				case 7:
					s[t] = (char) (s[t] ^ n);
					break;
				}
			}
			// s[1] gives the class name length with the name from s[2]; s[s[1]+2] gives the member
			// name length, followed by that name and then the descriptor. With s[1]=5 and member
			// name length m, the member name starts at s[8] and the descriptor at 8+m.
			Class u = Class
					.forName(new String(s, 2, (int) s[1]));
			// 184 in the first char selects findStatic; any other value selects findVirtual, whose
			// handle takes the receiver first.
			switch (s[0]) {
			case 184:
				f = lookup.findStatic(
						u,
						new String(s, s[1] + 3, (int) s[s[1] + 2]),
						MethodType
								.fromMethodDescriptorString(
										new String(
												s,
												s[1] + s[s[1] + 2] + 3,
												s.length
														- (s[1] + s[s[1] + 2] + 3)),
										bE.class
												.getClassLoader()));
				break;
			default:
				f = lookup.findVirtual(
						u,
						new String(s, s[1] + 3, (int) s[s[1] + 2]),
						MethodType
								.fromMethodDescriptorString(
										new String(
												s,
												s[1] + s[s[1] + 2] + 3,
												s.length
														- (s[1] + s[s[1] + 2] + 3)),
										bE.class
												.getClassLoader()));
				break;
			}
			// The handle must adapt to the requested call site type; if asType fails, the method
			// ends in BootstrapMethodError.
			MethodHandle g = f.asType(type);
			f = g;
		} catch (Exception E) {
			e = E;
			continue;
		}
		return new ConstantCallSite(f);
	}
	throw new BootstrapMethodError();
}

	/**
	 * Slot 0 holds the (Object)float site used by a; the first call links it and stores any
	 * LinkageError, which later calls rethrow rather than relink.
	 */
	private static float primitiveOf(Object value) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(0);
		CallSiteLinker lookup = linker;
		if (lookup == null)
			try {
				Object site = CallSiteLinker.site(bootstrapHandle(),
						MethodHandles.lookup(), "", floatType(), "");
				lookup = CallSiteLinker.keep(0, site, null);
			} catch (LinkageError t) {
				lookup = CallSiteLinker.keep(0, null, t);
			}
		try {
			MethodHandle h = ((CallSite) lookup.get()).getTarget();
			return (float) h.invokeExact(value);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Slot 1 caches the bootstrap handle shared by all four conversions; reflective lookup
	 * failures are turned into linkage errors by failure before being stored.
	 */
	private static MethodHandle bootstrapHandle() {
		final CallSiteLinker linker = CallSiteLinker.cells.get(1);
		CallSiteLinker lookup = linker;
		if (lookup == null)
			try {
				MethodHandle h = MethodHandles.lookup()
						.findStatic(bE.class, "", bootstrapType());
				lookup = CallSiteLinker.keep(1, h, null);
			} catch (ReflectiveOperationException t) {
				lookup = CallSiteLinker.keep(1, null, CallSiteLinker.failure(t));
			} catch (LinkageError t) {
				lookup = CallSiteLinker.keep(1, null, t);
			}
		return (MethodHandle) lookup.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class,
				MethodType.class, String.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType floatType() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(float.class, parameters);
	}

	/**
	 * Same pattern as primitiveOf with its own slot 2, so each conversion is linked separately
	 * even though all four use floatType.
	 */
	private static float primitiveFrom(Object value) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(2);
		CallSiteLinker lookup = linker;
		if (lookup == null)
			try {
				Object site = CallSiteLinker.site(bootstrapHandle(),
						MethodHandles.lookup(), "", floatType(), "");
				lookup = CallSiteLinker.keep(2, site, null);
			} catch (LinkageError t) {
				lookup = CallSiteLinker.keep(2, null, t);
			}
		try {
			MethodHandle h = ((CallSite) lookup.get()).getTarget();
			return (float) h.invokeExact(value);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Slot 3 is used only by remove.
	 */
	private static float primitiveRemove(Object value) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(3);
		CallSiteLinker lookup = linker;
		if (lookup == null)
			try {
				Object site = CallSiteLinker.site(bootstrapHandle(),
						MethodHandles.lookup(), "", floatType(), "");
				lookup = CallSiteLinker.keep(3, site, null);
			} catch (LinkageError t) {
				lookup = CallSiteLinker.keep(3, null, t);
			}
		try {
			MethodHandle h = ((CallSite) lookup.get()).getTarget();
			return (float) h.invokeExact(value);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Slot 4 is used only by contains.
	 */
	private static float primitiveContains(Object value) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(4);
		CallSiteLinker lookup = linker;
		if (lookup == null)
			try {
				Object site = CallSiteLinker.site(bootstrapHandle(),
						MethodHandles.lookup(), "", floatType(), "");
				lookup = CallSiteLinker.keep(4, site, null);
			} catch (LinkageError t) {
				lookup = CallSiteLinker.keep(4, null, t);
			}
		try {
			MethodHandle h = ((CallSite) lookup.get()).getTarget();
			return (float) h.invokeExact(value);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static final class CallSiteLinker {
		/**
		 * Five slots: 0, 2, 3 and 4 for the conversions and 1 for the bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(
				5);
		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(int location, Object value, LinkageError t) {
			// Only an empty slot is filled, so under concurrent linking the first stored result
			// wins and every caller gets it.
			cells.compareAndSet(location, null, new CallSiteLinker(value, t));
			return cells.get(location);
		}

		Object get() {
			// A stored failure is thrown again on each access.
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object value = bootstrap.invokeWithArguments(arguments);
				if (!(value instanceof CallSite))
					throw new ClassCastException();
				// arguments[2] is the requested MethodType, and the site's target must match it
				// exactly for invokeExact to work.
				if (!((CallSite) value).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return value;
			} catch (Error t) {
				throw t;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles
						.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error t) {
				throw t;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned directly; otherwise the exception type picks the
			// error, defaulting to IncompatibleClassChangeError, with the cause or the exception
			// attached.
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// Rethrows any Throwable unchecked through the generic cast; callers write throw
			// pass(...) only to satisfy the compiler.
			throw (T) thrown;
		}
	}
}

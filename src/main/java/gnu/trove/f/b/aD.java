/*
 * Joins bytes into a shared StringBuilder. The first element is appended bare and each later one
 * is preceded by a separator. Both appends run through call sites linked on first use and cached
 * in three atomic cells of the nested linker, and a link failure is cached too, so it repeats on
 * later calls. The bootstrap wa deciphers a spec into a method handle, and its ConstantCallSite
 * pins that target.
 */
package gnu.trove.f.b;

import gnu.trove.g.h;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

class aD implements h {
    final aC b;
    final StringBuilder a;
    /**
     * Marks that no element has been written yet; a() clears it on the first call.
     */
    private boolean c;
    aD(aC owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(byte value) {
        // The separator comes from bX$dz.y and is appended before every value except the first.
        if(c)
            c = false;
        else
            appendDelimiter(a, bX$dz.y(""));
        // The byte widens to int to fit appendByte, so the target receives a numeric int rather
        // than a char.
        appendByte(a,value);
        return true;
    }

    // Bootstrap for the call sites below: deciphers the spec with a key taken from the name,
    // then resolves the owner class, method name and descriptor it holds.
    private static Object wa(MethodHandles.Lookup lookup, String name, MethodType type, String spec) {
        int counter = 0;
        Object pending = null;
        int done = 0;
        Exception failure = null;
        while (done == 0) {
            MethodHandle handle;
            try {
                // Because done is no longer 0 after this line, a caught exception cannot loop
                // again; the method then throws BootstrapMethodError.
                done = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = spec.toCharArray();
                int length = data.length;
                // Keystream and XOR step: every block of eight chars triggers 48 mixing rounds
                // that carry state forward, and position index % 8 picks the accumulator each char
                // is XORed with.
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (mixA >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (mixB ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (mixC >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (mixD ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (mixA >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (mixB ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (mixC >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (mixD ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }
                // Class names sit at data[2] onward for data[1] chars; a missing class raises
                // ClassNotFoundException, which ends in the failure path like any lookup error.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), aD.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), aD.class.getClassLoader()));
                        break;
                }
                // The resolved handle is converted to the exact type the call site requested, so
                // its caller can use invokeExact.
                handle = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Links cell 0 on first use, then reads the CallSite's target and invokes it with exact types
     * (Object,Object)StringBuilder; a cached LinkageError is rethrown by get before any call.
     */
    private static StringBuilder appendDelimiter(Object p0, Object p1) {
        MethodHandle mh;
       	ByteCallSiteLinker f = ByteCallSiteLinker.cells.get(0);
		if (f == null) {
			try {
				f = ByteCallSiteLinker.keep(0, ByteCallSiteLinker.site(
												bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												delimiterType(),
												""
											), null);
			} catch (LinkageError e) {
				// A failed link is stored in place of a site, so later calls fail the same way and
				// do not link again.
				f = ByteCallSiteLinker.keep(0, null, e);
			}
		}
		try {
			mh = ((CallSite) f.get()).getTarget();
		} catch (Throwable e) {
			throw ByteCallSiteLinker.pass(e);
		}
		try {
			return (StringBuilder)mh.invokeExact((Object)p0, (Object)p1);

		} catch (Throwable e) {
			throw ByteCallSiteLinker.pass(e);

		}

	};

    /**
     * Finds the static bootstrap on this class once and keeps it in cell 1. Both kinds of link
     * failure are stored as LinkageError for get to rethrow.
     */
    private static MethodHandle bootstrapHandle() {
       	ByteCallSiteLinker f = ByteCallSiteLinker.cells.get(1);
		if (f == null) {
			try {
				f = ByteCallSiteLinker.keep(1, MethodHandles.lookup().findStatic(aD.class, "",
								bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				f = ByteCallSiteLinker.keep(1, null, ByteCallSiteLinker.failure(e));
			} catch (LinkageError e) {
				f = ByteCallSiteLinker.keep(1, null, e);
			}
		}
		return (MethodHandle) f.get();

	};

    /**
     * Must match the bootstrap's parameters (Lookup, String, MethodType, String) for findStatic to
     * find it.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{ MethodHandles.Lookup.class,String.class,MethodType.class,String.class });

	};

    private static MethodType delimiterType() {
        return MethodType.methodType(StringBuilder.class, new Class[]{ Object.class,Object.class });

	};

    /**
     * Cell 2 holds the byte site, linked the same way as the separator site but with byteType.
     */
    private static StringBuilder appendByte(Object p0, int p1) {
        MethodHandle mh;
       	ByteCallSiteLinker f = ByteCallSiteLinker.cells.get(2);
		if (f == null) {
			try {
				f = ByteCallSiteLinker.keep(2, ByteCallSiteLinker.site(
												bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												byteType(),
												""
											), null);
			} catch (LinkageError e) {
				f = ByteCallSiteLinker.keep(2, null, e);
			}
		}
		try {
			mh = ((CallSite) f.get()).getTarget();
		} catch (Throwable e) {
			throw ByteCallSiteLinker.pass(e);
		}
		try {
			return (StringBuilder)mh.invokeExact((Object)p0, (int)p1);

		} catch (Throwable e) {
			throw ByteCallSiteLinker.pass(e);

		}

	};

    private static MethodType byteType() {
        return MethodType.methodType(StringBuilder.class, new Class[]{ Object.class,int.class });

	};

	/**
	 * Pairs a linked value with the error from linking it; at most one of them is set on each
	 * instance built here.
	 */
	private static final class ByteCallSiteLinker {
		final Object value;
		final LinkageError error;
		static final java.util.concurrent.atomic.AtomicReferenceArray<ByteCallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(
			3);

		ByteCallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet stores only into an empty slot, so under a race every thread returns
		 * whichever outcome was stored first.
		 */
		static ByteCallSiteLinker keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new ByteCallSiteLinker(value, error));
			return cells.get(index);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Accepts the bootstrap result only when it is a CallSite whose target type equals the
		 * requested MethodType in arguments[2].
		 */
		static Object site(MethodHandle caller, Object... arguments) {
			try {
				Object result = caller.invokeWithArguments(arguments);
				if (! (result instanceof CallSite)) {
					throw new java.lang.ClassCastException();
				}
				if (! ((CallSite) result).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}

		}

		/**
		 * The handle must take at least two parameters with a Lookup first; its result is run
		 * through an identity handle of class arguments[2], which converts it to that type.
		 */
		static Object constant(MethodHandle caller, Object... arguments) {
			try {
				if (caller.type().parameterCount() < 2 || caller.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(caller.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}

		}

		/**
		 * Chooses a LinkageError matching the reflective exception, falling back to
		 * IncompatibleClassChangeError, and attaches the root cause.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
			}
			LinkageError linkage = new IncompatibleClassChangeError(
				exception.getMessage());
			if (exception instanceof IllegalAccessException) {
				linkage = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				linkage = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				linkage = new NoSuchFieldError(exception.getMessage());
			}
			linkage.initCause(exception.getCause() == null ? exception
					: exception.getCause());
			return linkage;
		}

		/**
		 * Throws its argument unchanged, checked or not; callers write throw pass(e) so the
		 * compiler sees the branch end.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable exception)
				throws T {
			throw (T) exception;
		}
	}
}

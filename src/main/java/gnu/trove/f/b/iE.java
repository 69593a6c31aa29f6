/*
 * Writes each key and index it is given into a shared StringBuilder, running an extra site$0 call
 * before every pair except the first. Every call that touches the builder goes through a site$
 * helper. On first use, that helper gets a call site from the private bootstrap cj by way of
 * handle$0 and stores the result in a Linkage$ cell. Later uses invoke the stored target exactly.
 * A linkage failure is stored too, so later calls rethrow that same error instead of retrying. The
 * flag c must start true, as the constructor sets it, so the first pair is written without the
 * extra call.
 */
package gnu.trove.f.b;

import gnu.trove.g.ag;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

class iE implements ag {

    /**
     * True until the first call of a, which clears it; from then on, every call of a runs site$0
     * before writing its pair.
     */
    private boolean c;

    /**
     * Returns true whenever none of the linked calls throws.
     */
    @Override
    public boolean a(final Object key, final int index)
    {
        // On the first pair only the flag is cleared. On each later pair, site$0 first receives
        // the builder and a bX$dz.y value, so that call runs between consecutive pairs.
        if (first())
        {
            c = false;
        }
        else
        {
          site$0(a, bX$dz.y(""));
        }

    	// Chains three linked calls: site$3 takes the builder and key, its returned StringBuilder
    	// goes to site$2 with a second bX$dz.y value, and that result goes to site$1 with the
    	// index. For three pairs, site$0 runs twice: before the second pair and before the third.
    	site$1(site$2(site$3(a, key), bX$dz.y("")), index);

        return true;
    }

    /**
     * Only reads the flag; a is the method that clears it.
     */
    private boolean first()
    {
        return c;
    }

    /**
     * Keeps the owner and builder in final fields and sets the first-pair flag.
     */
    iE(iC owner, StringBuilder builder)
    {
        this.b = owner;
        this.a = builder;
        c = true;
    }

    /**
     * Builder passed as the first argument of every linked call made by a.
     */
    final StringBuilder a;

    final iC b;

	// Decodes the encoded call target in data and links it as a constant call site.
	private static Object cj(MethodHandles.Lookup lookup, String methodName, MethodType type, String data) {
		CallSite site = null;
		MethodHandle target;

		try {
			// All four accumulators restart at zero on each call, so the same methodName and data
			// always decode to the same chars.
			int VMH, VML, UMH, UML;
			VMH = VML = UMH = UML = 0;
			// Key packed from the first eight chars of methodName, two per int with the higher
			// index in the upper 16 bits; 'a' at 0 and 'b' at 1 give key[0] = 0x00620061. A name
			// shorter than eight chars throws an index exception, which the catch turns into
			// BootstrapMethodError.
			int key[] = new int[4];
			char[] binputArgs = methodName.toCharArray();

			key[0] = binputArgs[1] << 16 | binputArgs[0];
			key[1] = binputArgs[3] << 16 | binputArgs[2];
			key[2] = binputArgs[5] << 16 | binputArgs[4];
			key[3] = binputArgs[7] << 16 | binputArgs[6];

			char[] buf = data.toCharArray();
			int len = buf.length;
			int rounds = 48;

			// Every eighth char, 48 rounds stir the accumulators: each round adds shifted and
			// xored copies of one accumulator, plus key[j % 4] + j, into its partner, with int
			// overflow wrapping silently.
			for (int i = 0; i < len; i++) {
				if (i % 8 == 0) {
					for (int j = 0; j <= (rounds - 1); j++) {
						VML += VMH + ((VMH << 6) ^ (VMH >> 8))
								+ (key[j % 4] + j);
						VMH += VML + ((VML << 6) ^ (VML >> 8))
								+ (key[j % 4] + j);
						UML += UMH + ((UMH << 6) ^ (UMH >> 8))
								+ (key[j % 4] + j);
						UMH += UML + ((UML << 6) ^ (UML >> 8))
								+ (key[j % 4] + j);
					}
				}
				// Each char is xored with 16 bits picked by its position in its group of eight: 0
				// and 4 use the upper half of VMH, 1 and 5 the lower half of VML, 2 and 6 the
				// upper half of UMH, 3 and 7 the lower half of UML.
				switch (i % 8) {
				case 0:
					buf[i] = (char) (buf[i] ^ ((VMH >> 16) & 0xffff));
					break;
				case 1:
					buf[i] = (char) (buf[i] ^ (VML & 0xffff));
					break;
				case 2:
					buf[i] = (char) (buf[i] ^ ((UMH >> 16) & 0xffff));
					break;
				case 3:
					buf[i] = (char) (buf[i] ^ (UML & 0xffff));
					break;
				case 4:
					buf[i] = (char) (buf[i] ^ ((VMH >> 16) & 0xffff));
					break;
				case 5:
					buf[i] = (char) (buf[i] ^ (VML & 0xffff));
					break;
				case 6:
					buf[i] = (char) (buf[i] ^ ((UMH >> 16) & 0xffff));
					break;
				case 7:
					buf[i] = (char) (buf[i] ^ (UML & 0xffff));
					break;
				}
			}

			// Decoded layout: buf[0] is the call kind, buf[1] the length n of the class name that
			// starts at 2, buf[n+2] the length m of the method name that starts at n+3, and
			// everything from n+m+3 on is the descriptor. For n=3 and m=2: class name buf[2..4],
			// method name buf[6..7], descriptor from 8. Only 184 selects findStatic.
			switch (buf[0]) {
			case 184: //invoke static
				target = lookup.findStatic(Class.forName(new String(buf, 2, buf[1])), new String(buf, buf[1]+3,buf[buf[1]+2]), MethodType.fromMethodDescriptorString(new String(buf,buf[1]+buf[buf[1]+2]+3, buf.length-(buf[1]+buf[buf[1]+2]+3)), iE.class.getClassLoader()));
				break;
			default: //invoke virtual
				target = lookup.findVirtual(Class.forName(new String(buf, 2, buf[1])), new String(buf, buf[1]+3,buf[buf[1]+2]), MethodType.fromMethodDescriptorString(new String(buf,buf[1]+buf[buf[1]+2]+3, buf.length-(buf[1]+buf[buf[1]+2]+3)), iE.class.getClassLoader()));
				break;
			}

			// Adapts the found handle to the requested type; a type that cannot be converted fails
			// here and becomes BootstrapMethodError.
			target = target.asType(type);
			site = new ConstantCallSite(target);
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}

		return site;
	}

	/**
	 * Write-once store of linkage results: cells 0, 2, 3 and 4 hold call sites and cell 1 holds
	 * the bootstrap handle. Each cell keeps either a value or the LinkageError met while making
	 * it.
	 */
	private static final class Linkage$ {
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells
			= new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(5);
		final Object value;
		final LinkageError error;
		Linkage$(Object value, LinkageError error) { this.value = value; this.error = error; }
		/**
		 * Only the first result stored in a cell is kept; a thread that loses the compareAndSet
		 * race gets the winner's cell, so all threads share one call site per index.
		 */
		static Linkage$ keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}
		/**
		 * Rethrows the stored error on every use, so a failed link fails the same way each time.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		/**
		 * Runs the bootstrap and accepts only a CallSite whose target type equals args[2], the
		 * requested type. Errors pass through unchanged; other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
					Object result = bootstrap.invokeWithArguments(args);
					if (!(result instanceof CallSite)) {
						throw new ClassCastException();
					} else if (!((CallSite)result).getTarget().type().equals(args[2])) {
						throw new java.lang.invoke.WrongMethodTypeException();
					}
					return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}
		/**
		 * Requires a bootstrap with at least two parameters whose first is a Lookup, then casts
		 * its result to the class in args[2] through an identity handle.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
					|| bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				} else {
					return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(
						bootstrap.invokeWithArguments(args));
				}
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}
		/**
		 * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is;
		 * IllegalAccess, NoSuchMethod and NoSuchField exceptions become the matching Error;
		 * anything else becomes IncompatibleClassChangeError. The new error's cause is the
		 * original cause if present, otherwise the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError)cause.getCause();
			}
			LinkageError exception = new java.lang.IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof java.lang.IllegalAccessException) {
				exception = new java.lang.IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof java.lang.NoSuchMethodException) {
				exception = new java.lang.NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof java.lang.NoSuchFieldException) {
				exception = new java.lang.NoSuchFieldError(cause.getMessage());
			}
			exception.initCause((cause.getCause() == null) ? cause : cause.getCause());
			return exception;
		}
		/**
		 * Rethrows any throwable unwrapped, checked ones included, through the unchecked cast to
		 * T; the RuntimeException return type only lets callers write throw pass(t).
		 */
		static <T extends Throwable> RuntimeException pass(java.lang.Throwable cause) throws T {
			throw (T)cause;
		}
	}

	/**
	 * Type of site$1: (Object, int) returning StringBuilder.
	 */
	private static java.lang.invoke.MethodType type$2()
	{
		java.lang.Class<?>[] args = new java.lang.Class<?>[] {
			java.lang.Object.class,
			java.lang.Integer.TYPE
			};
		java.lang.invoke.MethodType type = java.lang.invoke.MethodType.methodType(
			java.lang.StringBuilder.class,
			args
		);
		return type;
	}

	/**
	 * Links cell 2 once, then calls its target with the builder and index; invokeExact requires
	 * the cast and argument types to match type$2 exactly.
	 */
	private static java.lang.StringBuilder site$1(java.lang.Object arg0,int arg1)
	{
		Linkage$ cell = Linkage$.cells.get(2);
		if (cell == null) {
			try {
				cell = Linkage$.keep(2,
					// 2 = index of the call site to create
					Linkage$.site(
						// this factory will produce the call site
						handle$0(),
						java.lang.invoke.MethodHandles.lookup(),
						// these args must be passed to the bootstrap method
						"",
						type$2(),
						""),
					// no error from this site creation
					null);
			} catch (java.lang.LinkageError e) {
				// The error is stored so later calls rethrow it rather than running the bootstrap
				// again.
				cell = Linkage$.keep(2, null, e);
			}
		}
		try {
			 return
				(java.lang.StringBuilder)
				((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(
					arg0,arg1);
		} catch (java.lang.Throwable t) {
			// Exceptions thrown by the target reach the caller unchanged.
			throw Linkage$.pass(t);
		}
	}

	/**
	 * (Object, Object) returning StringBuilder, the type shared by site$0, site$2 and site$3.
	 */
	private static java.lang.invoke.MethodType type$1()
	{
		java.lang.Class<?>[] args = new java.lang.Class<?>[] {
			java.lang.Object.class,
			java.lang.Object.class
			};
		java.lang.invoke.MethodType type = java.lang.invoke.MethodType.methodType(
			java.lang.StringBuilder.class,
			args
		);
		return type;
	}

	/**
	 * Same lazy linking as site$1, in cell 4; a passes the key through here.
	 */
	private static java.lang.StringBuilder site$3(java.lang.Object arg0,java.lang.Object arg1)
	{
		Linkage$ cell = Linkage$.cells.get(4);
		if (cell == null) {
			try {
				cell = Linkage$.keep(4,
					// 4 = index of the call site to create
					Linkage$.site(
						// this factory will produce the call site
						handle$0(),
						java.lang.invoke.MethodHandles.lookup(),
						// these args must be passed to the bootstrap method
						"",
						type$1(),
						""),
					// no error from this site creation
					null);
			} catch (java.lang.LinkageError e) {
				cell = Linkage$.keep(4, null, e);
			}
		}
		try {
			 return
				(java.lang.StringBuilder)
				((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(
					arg0,arg1);
		} catch (java.lang.Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	/**
	 * Cell 3; it receives the builder returned by site$3.
	 */
	private static java.lang.StringBuilder site$2(java.lang.Object arg0,java.lang.Object arg1)
	{
		Linkage$ cell = Linkage$.cells.get(3);
		if (cell == null) {
			try {
				cell = Linkage$.keep(3,
					// 3 = index of the call site to create
					Linkage$.site(
						// this factory will produce the call site
						handle$0(),
						java.lang.invoke.MethodHandles.lookup(),
						// these args must be passed to the bootstrap method
						"",
						type$1(),
						""),
					// no error from this site creation
					null);
			} catch (java.lang.LinkageError e) {
				cell = Linkage$.keep(3, null, e);
			}
		}
		try {
			 return
				(java.lang.StringBuilder)
				((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(
					arg0,arg1);
		} catch (java.lang.Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	/**
	 * Cell 0; it runs only between pairs.
	 */
	private static java.lang.StringBuilder site$0(java.lang.Object arg0,java.lang.Object arg1)
	{
		Linkage$ cell = Linkage$.cells.get(0);
		if (cell == null) {
			try {
				cell = Linkage$.keep(0,
					// 0 = index of the call site to create
					Linkage$.site(
						// this factory will produce the call site
						handle$0(),
						java.lang.invoke.MethodHandles.lookup(),
						// these args must be passed to the bootstrap method
						"",
						type$1(),
						""),
					// no error from this site creation
					null);
			} catch (java.lang.LinkageError e) {
				cell = Linkage$.keep(0, null, e);
			}
		}
		try {
			 return
				(java.lang.StringBuilder)
				((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(
					arg0,arg1);
		} catch (java.lang.Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	/**
	 * Finds the static bootstrap in iE once and stores it in cell 1. A lookup failure is stored as
	 * a LinkageError, so every site$ helper then fails with it.
	 */
	private static MethodHandle handle$0()
	{
		Linkage$ cell = Linkage$.cells.get(1);
		if (cell == null) {
			try {
				cell = Linkage$.keep(1,
					// 1 = index of the method handle to create
					java.lang.invoke.MethodHandles.lookup().findStatic(iE.class, "",
						type$0()),
					null);
			} catch (java.lang.ReflectiveOperationException e) {
				cell = Linkage$.keep(1, null, Linkage$.failure(e));
			} catch (java.lang.LinkageError e) {
				cell = Linkage$.keep(1, null, e);
			}
		}
		return (MethodHandle)cell.get();
	}

	/**
	 * Bootstrap signature (Lookup, String, MethodType, String) returning Object, which matches
	 * cj's parameters.
	 */
	private static java.lang.invoke.MethodType type$0()
	{
		java.lang.Class<?>[] args = new java.lang.Class<?>[] {
			java.lang.invoke.MethodHandles.Lookup.class,
			java.lang.String.class,
			java.lang.invoke.MethodType.class,
			java.lang.String.class
		};
		java.lang.invoke.MethodType type = java.lang.invoke.MethodType.methodType(java.lang.Object.class, args);
		return type;
	}

}

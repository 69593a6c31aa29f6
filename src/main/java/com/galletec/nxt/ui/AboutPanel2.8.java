package com.galletec.nxt.ui;

import java.lang.invoke.MethodHandles;
import javax.swing.JPanel;

public class AboutPanel2 extends JPanel {

	// Each wrapper links its call site once through the bootstrap handle, caches it
	// (or the linkage error) in its own cell, then invokes the linked target.
	private static void invokeVoid101(final java.lang.Object first, final java.lang.Object second) {
		CallLinker nxtCallsite101;
		nxtCallsite101 = CallLinker.cells.get(101);
		if(nxtCallsite101 == null) {
			try {
				nxtCallsite101 = CallLinker.keep(101, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectPairToVoid(), ""), null);
			} catch (LinkageError nxtCallsiteError101) {
				nxtCallsite101 = CallLinker.keep(101, null, nxtCallsiteError101);
			}
		}
		try {
			((java.lang.invoke.CallSite)nxtCallsite101.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static void invokeVoid102(final java.lang.Object first, final java.lang.Object second) {
		CallLinker nxtCallsite102;
		nxtCallsite102 = CallLinker.cells.get(102);
		if(nxtCallsite102 == null) {
			try {
				nxtCallsite102 = CallLinker.keep(102, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectPairToVoid(), ""), null);
			} catch (LinkageError nxtCallsiteError102) {
				nxtCallsite102 = CallLinker.keep(102, null, nxtCallsiteError102);
			}
		}
		try {
			((java.lang.invoke.CallSite)nxtCallsite102.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static java.lang.String invokeString103(final java.lang.Object value) {
		CallLinker nxtCallsite103;
		nxtCallsite103 = CallLinker.cells.get(103);
		if(nxtCallsite103 == null) {
			try {
				nxtCallsite103 = CallLinker.keep(103, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToString(), ""), null);
			} catch (LinkageError nxtCallsiteError103) {
				nxtCallsite103 = CallLinker.keep(103, null, nxtCallsiteError103);
			}
		}
		try {
			return (java.lang.String)((java.lang.invoke.CallSite)nxtCallsite103.get()).getTarget().invokeExact(value);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static void invokeVoid104(final java.lang.Object first, final java.lang.Object second) {
		CallLinker nxtCallsite104;
		nxtCallsite104 = CallLinker.cells.get(104);
		if(nxtCallsite104 == null) {
			try {
				nxtCallsite104 = CallLinker.keep(104, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectPairToVoid(), ""), null);
			} catch (LinkageError nxtCallsiteError104) {
				nxtCallsite104 = CallLinker.keep(104, null, nxtCallsiteError104);
			}
		}
		try {
			((java.lang.invoke.CallSite)nxtCallsite104.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static java.awt.Dimension invokeDimension105(final java.lang.Object value) {
		CallLinker nxtCallsite105;
		nxtCallsite105 = CallLinker.cells.get(105);
		if(nxtCallsite105 == null) {
			try {
				nxtCallsite105 = CallLinker.keep(105, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToDimension(), ""), null);
			} catch (LinkageError nxtCallsiteError105) {
				nxtCallsite105 = CallLinker.keep(105, null, nxtCallsiteError105);
			}
		}
		try {
			return (java.awt.Dimension)((java.lang.invoke.CallSite)nxtCallsite105.get()).getTarget().invokeExact(value);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static void invokeVoid106(final java.lang.Object first, final java.lang.Object second) {
		CallLinker nxtCallsite106;
		nxtCallsite106 = CallLinker.cells.get(106);
		if(nxtCallsite106 == null) {
			try {
				nxtCallsite106 = CallLinker.keep(106, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectPairToVoid(), ""), null);
			} catch (LinkageError nxtCallsiteError106) {
				nxtCallsite106 = CallLinker.keep(106, null, nxtCallsiteError106);
			}
		}
		try {
			((java.lang.invoke.CallSite)nxtCallsite106.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static void invokeVoid107(final java.lang.Object first, final java.lang.Object second) {
		CallLinker nxtCallsite107;
		nxtCallsite107 = CallLinker.cells.get(107);
		if(nxtCallsite107 == null) {
			try {
				nxtCallsite107 = CallLinker.keep(107, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectPairToVoid(), ""), null);
			} catch (LinkageError nxtCallsiteError107) {
				nxtCallsite107 = CallLinker.keep(107, null, nxtCallsiteError107);
			}
		}
		try {
			((java.lang.invoke.CallSite)nxtCallsite107.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static java.awt.Font invokeFont108(final java.lang.Object first, final java.lang.Object second) {
		CallLinker nxtCallsite108;
		nxtCallsite108 = CallLinker.cells.get(108);
		if(nxtCallsite108 == null) {
			try {
				nxtCallsite108 = CallLinker.keep(108, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectPairToFont(), ""), null);
			} catch (LinkageError nxtCallsiteError108) {
				nxtCallsite108 = CallLinker.keep(108, null, nxtCallsiteError108);
			}
		}
		try {
			return (java.awt.Font)((java.lang.invoke.CallSite)nxtCallsite108.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static java.lang.Float invokeFloat109(final float value) {
		CallLinker nxtCallsite109;
		nxtCallsite109 = CallLinker.cells.get(109);
		if(nxtCallsite109 == null) {
			try {
				nxtCallsite109 = CallLinker.keep(109, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeFloatToFloat(), ""), null);
			} catch (LinkageError nxtCallsiteError109) {
				nxtCallsite109 = CallLinker.keep(109, null, nxtCallsiteError109);
			}
		}
		try {
			return (java.lang.Float)((java.lang.invoke.CallSite)nxtCallsite109.get()).getTarget().invokeExact(value);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static void invokeVoid110(final java.lang.Object first, final java.lang.Object second) {
		CallLinker nxtCallsite110;
		nxtCallsite110 = CallLinker.cells.get(110);
		if(nxtCallsite110 == null) {
			try {
				nxtCallsite110 = CallLinker.keep(110, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectPairToVoid(), ""), null);
			} catch (LinkageError nxtCallsiteError110) {
				nxtCallsite110 = CallLinker.keep(110, null, nxtCallsiteError110);
			}
		}
		try {
			((java.lang.invoke.CallSite)nxtCallsite110.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static java.lang.String invokeString111(final java.lang.Object value) {
		CallLinker nxtCallsite111;
		nxtCallsite111 = CallLinker.cells.get(111);
		if(nxtCallsite111 == null) {
			try {
				nxtCallsite111 = CallLinker.keep(111, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToString(), ""), null);
			} catch (LinkageError nxtCallsiteError111) {
				nxtCallsite111 = CallLinker.keep(111, null, nxtCallsiteError111);
			}
		}
		try {
			return (java.lang.String)((java.lang.invoke.CallSite)nxtCallsite111.get()).getTarget().invokeExact(value);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static void invokeVoid112(final java.lang.Object first, final java.lang.Object second) {
		CallLinker nxtCallsite112;
		nxtCallsite112 = CallLinker.cells.get(112);
		if(nxtCallsite112 == null) {
			try {
				nxtCallsite112 = CallLinker.keep(112, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectPairToVoid(), ""), null);
			} catch (LinkageError nxtCallsiteError112) {
				nxtCallsite112 = CallLinker.keep(112, null, nxtCallsiteError112);
			}
		}
		try {
			((java.lang.invoke.CallSite)nxtCallsite112.get()).getTarget().invokeExact(first, second);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static java.awt.Dimension invokeDimension113(final java.lang.Object value) {
		CallLinker nxtCallsite113;
		nxtCallsite113 = CallLinker.cells.get(113);
		if(nxtCallsite113 == null) {
			try {
				nxtCallsite113 = CallLinker.keep(113, CallLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToDimension(), ""), null);
			} catch (LinkageError nxtCallsiteError113) {
				nxtCallsite113 = CallLinker.keep(113, null, nxtCallsiteError113);
			}
		}
		try {
			return (java.awt.Dimension)((java.lang.invoke.CallSite)nxtCallsite113.get()).getTarget().invokeExact(value);
		} catch (final Throwable t) {
			throw CallLinker.pass(t);
		}
	}

	private static final class CallLinker {
		static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(114);
		final Object value;
		final LinkageError error;

		CallLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinker keep(final int cell, final Object value, final LinkageError error) {
			cells.compareAndSet(cell, null, new CallLinker(value, error));
			return cells.get(cell);
		}

		Object get() {
			if(error != null) {
				throw error;
			}
			return value;
		}

		static Object site(final java.lang.invoke.MethodHandle boot, final Object... args) {
			try {
				final Object callsite = boot.invokeWithArguments(args);
				if(!(callsite instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				if(!((java.lang.invoke.CallSite)callsite).getTarget().type().equals(args[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return callsite;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		static Object constant(final java.lang.invoke.MethodHandle boot, final Object... args) {
			try {
				if(boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new java.lang.BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		static LinkageError failure(final ReflectiveOperationException e) {
			if(e.getCause() instanceof LinkageError) {
				return (LinkageError)e.getCause();
			}
			LinkageError out = new IncompatibleClassChangeError(e.getMessage());
			if(e instanceof IllegalAccessException) {
				out = new IllegalAccessError(e.getMessage());
			}
			if(e instanceof NoSuchMethodException) {
				out = new NoSuchMethodError(e.getMessage());
			}
			if(e instanceof NoSuchFieldException) {
				out = new NoSuchFieldError(e.getMessage());
			}
			out.initCause(e.getCause() == null ? e : e.getCause());
			return out;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T)t;
		}
	}
}

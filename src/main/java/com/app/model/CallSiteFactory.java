/*
 * Serves message text through a table of lazily linked method handles. Each resolveText method
 * passes the shared owner, a key from Text.decode and any format arguments to its own invokeText
 * helper. Each makeSite method only wraps the same inputs in a LocalizedMessage. createOwner
 * builds the owner during class initialization by linking slot 0 of LinkCell.cells. Each helper
 * fills its own slot on first use by running the handle cached in slot 1 through LinkCell.site,
 * then stores the CallSite or the LinkageError for later calls.
 */
package com.app.model;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import org.ixvatra.LocalizedMessage;
import org.ixvatra.ClassBundleCache;

/**
 * All members are static and the class keeps no instance state; everything shared between calls
 * lives in LinkCell.cells, indexed by fixed slot numbers written into each helper.
 */
@SuppressWarnings("unused")
public class CallSiteFactory {
	/**
	 * Set once during class initialization, so slots 1 and 0 are filled before any public method
	 * runs. If createOwner throws, the error escapes the static initializer and the class fails to
	 * initialize, which makes every method here unusable. Every resolveText and makeSite call
	 * shares this one instance.
	 */
	private static final ClassBundleCache owner = createOwner(CallSiteFactory.class);

	/**
	 * Takes no format arguments, so the varargs parameter of invokeText1 receives a new empty
	 * Object[]. The text comes from the target linked in slot 2, which is linked on the first call
	 * and read from the cache afterwards.
	 */
	public static String resolveText01() {
		return invokeText1(owner, Text.decode(""));
	}

	/**
	 * Links nothing and touches no slot of LinkCell.cells; each call returns a new
	 * LocalizedMessage holding the shared owner and the decoded key.
	 */
	public static LocalizedMessage makeSite01() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	/**
	 * Same shape as resolveText01 but bound to invokeText2, which owns slot 3. The two slots link
	 * independently, so a failure cached for one leaves the other untouched, although both depend
	 * on the bootstrap handle in slot 1.
	 */
	public static String resolveText02() {
		return invokeText2(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite02() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText03() {
		return invokeText3(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite03() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText04() {
		return invokeText4(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite04() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText05() {
		return invokeText5(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite05() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText06() {
		return invokeText6(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite06() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText07() {
		return invokeText7(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite07() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText08() {
		return invokeText8(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite08() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText09() {
		return invokeText9(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite09() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText10() {
		return invokeText10(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite10() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText11() {
		return invokeText11(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite11() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	/**
	 * The single argument is wrapped into a one-element Object[] by the varargs call. Because its
	 * static type is Object, even an array passed here becomes one element rather than being
	 * spread into separate format arguments.
	 */
	public static String resolveText12(Object argument) {
		return invokeText12(owner, Text.decode(""), argument);
	}

	/**
	 * Hands the argument to LocalizedMessage as given; nothing is linked or formatted at this
	 * point.
	 */
	public static LocalizedMessage makeSite12(Object argument) {
		return new LocalizedMessage(owner, Text.decode(""), argument);
	}

	public static String resolveText13() {
		return invokeText13(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite13() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	/**
	 * first and second reach the target linked in slot 15 as a two-element Object[], first at
	 * index 0 and second at index 1; the target receives exactly this array.
	 */
	public static String resolveText14(Object first, Object second) {
		return invokeText14(owner, Text.decode(""), first, second);
	}

	/**
	 * Same two arguments in the same order as resolveText14, handed to LocalizedMessage instead of
	 * being resolved now.
	 */
	public static LocalizedMessage makeSite14(Object first, Object second) {
		return new LocalizedMessage(owner, Text.decode(""), first, second);
	}

	public static String resolveText15() {
		return invokeText15(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite15() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText16() {
		return invokeText16(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite16() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText17() {
		return invokeText17(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite17() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	/**
	 * One argument wrapped into a one-element array; resolved through invokeText18 and slot 19.
	 */
	public static String resolveText18(Object argument) {
		return invokeText18(owner, Text.decode(""), argument);
	}

	public static LocalizedMessage makeSite18(Object argument) {
		return new LocalizedMessage(owner, Text.decode(""), argument);
	}

	public static String resolveText19() {
		return invokeText19(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite19() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	/**
	 * Two arguments become a two-element array in declaration order; resolved through invokeText20
	 * and slot 21.
	 */
	public static String resolveText20(Object first, Object second) {
		return invokeText20(owner, Text.decode(""), first, second);
	}

	public static LocalizedMessage makeSite20(Object first, Object second) {
		return new LocalizedMessage(owner, Text.decode(""), first, second);
	}

	public static String resolveText21() {
		return invokeText21(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite21() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	/**
	 * One argument, wrapped like in resolveText12; resolved through invokeText22 and slot 23.
	 */
	public static String resolveText22(Object argument) {
		return invokeText22(owner, Text.decode(""), argument);
	}

	public static LocalizedMessage makeSite22(Object argument) {
		return new LocalizedMessage(owner, Text.decode(""), argument);
	}

	public static String resolveText23() {
		return invokeText23(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite23() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText24() {
		return invokeText24(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite24() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText25() {
		return invokeText25(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite25() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText26() {
		return invokeText26(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite26() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText27() {
		return invokeText27(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite27() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText28() {
		return invokeText28(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite28() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText29() {
		return invokeText29(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite29() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText30() {
		return invokeText30(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite30() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	/**
	 * One argument, resolved through invokeText31 and slot 32.
	 */
	public static String resolveText31(Object argument) {
		return invokeText31(owner, Text.decode(""), argument);
	}

	public static LocalizedMessage makeSite31(Object argument) {
		return new LocalizedMessage(owner, Text.decode(""), argument);
	}

	/**
	 * Two arguments in order first, second; resolved through invokeText32 and slot 33.
	 */
	public static String resolveText32(Object first, Object second) {
		return invokeText32(owner, Text.decode(""), first, second);
	}

	public static LocalizedMessage makeSite32(Object first, Object second) {
		return new LocalizedMessage(owner, Text.decode(""), first, second);
	}

	public static String resolveText33() {
		return invokeText33(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite33() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText34() {
		return invokeText34(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite34() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText35() {
		return invokeText35(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite35() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	/**
	 * One argument, resolved through invokeText36 and slot 37.
	 */
	public static String resolveText36(Object argument) {
		return invokeText36(owner, Text.decode(""), argument);
	}

	public static LocalizedMessage makeSite36(Object argument) {
		return new LocalizedMessage(owner, Text.decode(""), argument);
	}

	/**
	 * One argument, resolved through invokeText37 and slot 38; the neighbouring helpers share no
	 * slot with it.
	 */
	public static String resolveText37(Object argument) {
		return invokeText37(owner, Text.decode(""), argument);
	}

	public static LocalizedMessage makeSite37(Object argument) {
		return new LocalizedMessage(owner, Text.decode(""), argument);
	}

	public static String resolveText38() {
		return invokeText38(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite38() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText39() {
		return invokeText39(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite39() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText40() {
		return invokeText40(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite40() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText41() {
		return invokeText41(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite41() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText42() {
		return invokeText42(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite42() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText43() {
		return invokeText43(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite43() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	/**
	 * One argument, resolved through invokeText44 and slot 45.
	 */
	public static String resolveText44(Object argument) {
		return invokeText44(owner, Text.decode(""), argument);
	}

	public static LocalizedMessage makeSite44(Object argument) {
		return new LocalizedMessage(owner, Text.decode(""), argument);
	}

	public static String resolveText45() {
		return invokeText45(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite45() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText46() {
		return invokeText46(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite46() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	/**
	 * Two arguments in order first, second; resolved through invokeText47 and slot 48.
	 */
	public static String resolveText47(Object first, Object second) {
		return invokeText47(owner, Text.decode(""), first, second);
	}

	public static LocalizedMessage makeSite47(Object first, Object second) {
		return new LocalizedMessage(owner, Text.decode(""), first, second);
	}

	public static String resolveText48() {
		return invokeText48(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite48() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText49() {
		return invokeText49(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite49() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText50() {
		return invokeText50(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite50() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText51() {
		return invokeText51(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite51() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText52() {
		return invokeText52(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite52() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText53() {
		return invokeText53(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite53() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText54() {
		return invokeText54(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite54() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText55() {
		return invokeText55(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite55() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	public static String resolveText56() {
		return invokeText56(owner, Text.decode(""));
	}

	public static LocalizedMessage makeSite56() {
		return new LocalizedMessage(owner, Text.decode(""));
	}

	/**
	 * Two arguments in order first, second; resolved through invokeText57, which uses slot 58, the
	 * highest index of the table.
	 */
	public static String resolveText57(Object first, Object second) {
		return invokeText57(owner, Text.decode(""), first, second);
	}

	/**
	 * Like every makeSite method, this builds a new LocalizedMessage per call and performs no
	 * linking, so it cannot fail on a cached LinkageError.
	 */
	public static LocalizedMessage makeSite57(Object first, Object second) {
		return new LocalizedMessage(owner, Text.decode(""), first, second);
	}

	/**
	 * Returns the handle that links every call site and caches it in slot 1, so no lookup is
	 * repeated once an outcome is stored. Concurrent first callers may each perform the lookup,
	 * but keep lets only the first stored cell survive and all of them return it. A failure is
	 * stored as well, so every later call rethrows the same LinkageError instead of retrying.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkCell cell = LinkCell.cells.get(1);
		if (null == cell)
			try {
				// Uses this class's own lookup, so a private static method of CallSiteFactory is
				// accessible. Both the name and the type built by bootstrapType must match for
				// findStatic to succeed.
				cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(CallSiteFactory.class,
						"", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				// findStatic reports problems as ReflectiveOperationException. failure converts it
				// into the matching LinkageError so that it fits the cell's error field and can be
				// thrown without a declared exception.
				cell = LinkCell.keep(1, null, LinkCell.failure(e));
			} catch (LinkageError e) {
				// A LinkageError raised during the lookup is cached unchanged rather than
				// propagated directly. This call and all later ones then fail through cell.get
				// with the same instance.
				cell = LinkCell.keep(1, null, e);
			}
		// get throws the stored error when there is one; otherwise the stored value came from
		// findStatic, so the cast to MethodHandle holds.
		return (MethodHandle) cell.get();
	}

	/**
	 * Describes a static method taking (Lookup, String, MethodType, String) and returning Object,
	 * the same parameter list as bootstrapCallSite. LinkCell.site later passes exactly four
	 * arguments in this order.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Links slot 0 once and invokes its target with source, returning the ClassBundleCache it
	 * produces. The bootstrap handle is fetched inside the try, so a LinkageError cached in slot 1
	 * is also stored in slot 0. A later call then fails from slot 0 without consulting slot 1.
	 */
	private static ClassBundleCache createOwner(Object source) {
		LinkCell cell = LinkCell.cells.get(0);
		if (null == cell)
			try {
				// site receives the handle, this class's lookup, a name, the
				// (Object)ClassBundleCache type and a string argument. It rejects any CallSite
				// whose target type differs from ownerType.
				cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", ownerType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(0, null, e);
			}
		try {
			// invokeExact needs the call's symbolic type to equal the target type exactly. The
			// Object argument and the cast to ClassBundleCache give (Object)ClassBundleCache,
			// which matches ownerType. Changing either would raise WrongMethodTypeException at run
			// time.
			return (ClassBundleCache) ((CallSite) cell.get()).getTarget().invokeExact(source);
		} catch (Throwable error) {
			// pass rethrows the original Throwable without wrapping, checked or not; the
			// surrounding throw only satisfies the compiler, since pass never returns normally.
			throw LinkCell.pass(error);
		}
	}

	/**
	 * Type (Object)ClassBundleCache. site compares it with the linked target's type using equals,
	 * so it must stay identical to the shape used by invokeExact in createOwner.
	 */
	private static MethodType ownerType() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(ClassBundleCache.class, parameters);
	}

	/**
	 * Type (Object, Object, Object[])String, shared by all 57 text helpers. It must match both the
	 * type check in LinkCell.site and the invokeExact calls that pass owner, key and the varargs
	 * array.
	 */
	private static MethodType textType() {
		Class<?>[] parameters = { Object.class, Object.class, Object[].class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Resolves one message through slot 2. On first use it links a CallSite and stores it, or
	 * stores the LinkageError raised while linking; later calls read the slot and skip linking.
	 * Failures that are not Errors become BootstrapMethodError, a LinkageError, and are cached.
	 * Other Errors propagate and leave the slot empty, so the next call tries again.
	 */
	private static String invokeText1(Object messageOwner, Object key, Object... arguments) {
		// A null slot means nothing is stored yet; once filled it never changes, because keep only
		// writes into an empty slot.
		LinkCell cell = LinkCell.cells.get(2);
		if (null == cell)
			try {
				cell = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(2, null, e);
			}
		try {
			// getTarget is read on every call. invokeExact relies on the String cast and on the
			// (Object, Object, Object[]) arguments matching textType exactly; a mismatch throws
			// WrongMethodTypeException here.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			// Exceptions thrown by the linked target, and a cached LinkageError thrown by get,
			// leave unchanged through pass.
			throw LinkCell.pass(error);
		}
	}

	/**
	 * Same procedure as invokeText1 on slot 3. Each helper's slot number is one more than its own
	 * suffix; reusing a number in two helpers would make them share whichever target was linked
	 * first.
	 */
	private static String invokeText2(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(3);
		if (null == cell)
			try {
				cell = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(3, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText3(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(4);
		if (null == cell)
			try {
				cell = LinkCell.keep(4, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(4, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText4(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(5);
		if (null == cell)
			try {
				cell = LinkCell.keep(5, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(5, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText5(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(6);
		if (null == cell)
			try {
				cell = LinkCell.keep(6, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(6, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText6(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(7);
		if (null == cell)
			try {
				cell = LinkCell.keep(7, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(7, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText7(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(8);
		if (null == cell)
			try {
				cell = LinkCell.keep(8, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(8, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText8(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(9);
		if (null == cell)
			try {
				cell = LinkCell.keep(9, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(9, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText9(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(10);
		if (null == cell)
			try {
				cell = LinkCell.keep(10, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(10, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText10(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(11);
		if (null == cell)
			try {
				cell = LinkCell.keep(11, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(11, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText11(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(12);
		if (null == cell)
			try {
				cell = LinkCell.keep(12, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(12, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	/**
	 * Receives the one-element array built by resolveText12 and is linked in slot 13; the array
	 * reaches the target unchanged through invokeExact.
	 */
	private static String invokeText12(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(13);
		if (null == cell)
			try {
				cell = LinkCell.keep(13, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(13, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText13(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(14);
		if (null == cell)
			try {
				cell = LinkCell.keep(14, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(14, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	/**
	 * Used by resolveText14 with a two-element array; linked in slot 15.
	 */
	private static String invokeText14(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(15);
		if (null == cell)
			try {
				cell = LinkCell.keep(15, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(15, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText15(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(16);
		if (null == cell)
			try {
				cell = LinkCell.keep(16, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(16, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText16(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(17);
		if (null == cell)
			try {
				cell = LinkCell.keep(17, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(17, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText17(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(18);
		if (null == cell)
			try {
				cell = LinkCell.keep(18, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(18, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	/**
	 * Linked in slot 19 and reached from resolveText18 with a one-element array.
	 */
	private static String invokeText18(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(19);
		if (null == cell)
			try {
				cell = LinkCell.keep(19, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(19, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText19(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(20);
		if (null == cell)
			try {
				cell = LinkCell.keep(20, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(20, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	/**
	 * Linked in slot 21 and reached from resolveText20 with a two-element array.
	 */
	private static String invokeText20(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(21);
		if (null == cell)
			try {
				cell = LinkCell.keep(21, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(21, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText21(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(22);
		if (null == cell)
			try {
				cell = LinkCell.keep(22, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(22, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	/**
	 * Linked in slot 23 and reached from resolveText22 with a one-element array.
	 */
	private static String invokeText22(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(23);
		if (null == cell)
			try {
				cell = LinkCell.keep(23, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(23, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText23(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(24);
		if (null == cell)
			try {
				cell = LinkCell.keep(24, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(24, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText24(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(25);
		if (null == cell)
			try {
				cell = LinkCell.keep(25, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(25, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText25(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(26);
		if (null == cell)
			try {
				cell = LinkCell.keep(26, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(26, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText26(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(27);
		if (null == cell)
			try {
				cell = LinkCell.keep(27, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(27, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText27(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(28);
		if (null == cell)
			try {
				cell = LinkCell.keep(28, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(28, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText28(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(29);
		if (null == cell)
			try {
				cell = LinkCell.keep(29, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(29, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText29(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(30);
		if (null == cell)
			try {
				cell = LinkCell.keep(30, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(30, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText30(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(31);
		if (null == cell)
			try {
				cell = LinkCell.keep(31, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(31, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	/**
	 * Linked in slot 32 and reached from resolveText31 with a one-element array.
	 */
	private static String invokeText31(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(32);
		if (null == cell)
			try {
				cell = LinkCell.keep(32, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(32, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	/**
	 * Linked in slot 33 and reached from resolveText32 with a two-element array.
	 */
	private static String invokeText32(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(33);
		if (null == cell)
			try {
				cell = LinkCell.keep(33, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(33, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText33(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(34);
		if (null == cell)
			try {
				cell = LinkCell.keep(34, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(34, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText34(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(35);
		if (null == cell)
			try {
				cell = LinkCell.keep(35, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(35, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText35(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(36);
		if (null == cell)
			try {
				cell = LinkCell.keep(36, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(36, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	/**
	 * Linked in slot 37 and reached from resolveText36 with a one-element array.
	 */
	private static String invokeText36(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(37);
		if (null == cell)
			try {
				cell = LinkCell.keep(37, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(37, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	/**
	 * Linked in slot 38 and reached from resolveText37 with a one-element array.
	 */
	private static String invokeText37(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(38);
		if (null == cell)
			try {
				cell = LinkCell.keep(38, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(38, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText38(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(39);
		if (null == cell)
			try {
				cell = LinkCell.keep(39, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(39, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText39(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(40);
		if (null == cell)
			try {
				cell = LinkCell.keep(40, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(40, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText40(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(41);
		if (null == cell)
			try {
				cell = LinkCell.keep(41, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(41, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText41(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(42);
		if (null == cell)
			try {
				cell = LinkCell.keep(42, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(42, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText42(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(43);
		if (null == cell)
			try {
				cell = LinkCell.keep(43, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(43, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText43(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(44);
		if (null == cell)
			try {
				cell = LinkCell.keep(44, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(44, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	/**
	 * Linked in slot 45 and reached from resolveText44 with a one-element array.
	 */
	private static String invokeText44(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(45);
		if (null == cell)
			try {
				cell = LinkCell.keep(45, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(45, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText45(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(46);
		if (null == cell)
			try {
				cell = LinkCell.keep(46, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(46, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText46(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(47);
		if (null == cell)
			try {
				cell = LinkCell.keep(47, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(47, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	/**
	 * Linked in slot 48 and reached from resolveText47 with a two-element array.
	 */
	private static String invokeText47(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(48);
		if (null == cell)
			try {
				cell = LinkCell.keep(48, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(48, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText48(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(49);
		if (null == cell)
			try {
				cell = LinkCell.keep(49, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(49, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText49(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(50);
		if (null == cell)
			try {
				cell = LinkCell.keep(50, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(50, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText50(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(51);
		if (null == cell)
			try {
				cell = LinkCell.keep(51, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(51, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText51(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(52);
		if (null == cell)
			try {
				cell = LinkCell.keep(52, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(52, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText52(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(53);
		if (null == cell)
			try {
				cell = LinkCell.keep(53, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(53, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText53(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(54);
		if (null == cell)
			try {
				cell = LinkCell.keep(54, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(54, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText54(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(55);
		if (null == cell)
			try {
				cell = LinkCell.keep(55, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(55, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText55(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(56);
		if (null == cell)
			try {
				cell = LinkCell.keep(56, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(56, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	private static String invokeText56(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(57);
		if (null == cell)
			try {
				cell = LinkCell.keep(57, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(57, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	/**
	 * Last helper, bound to slot 58, the highest index of the 59-slot table. Adding another helper
	 * needs a larger table, because get and compareAndSet on index 59 throw
	 * IndexOutOfBoundsException.
	 */
	private static String invokeText57(Object messageOwner, Object key, Object... arguments) {
		LinkCell cell = LinkCell.cells.get(58);
		if (null == cell)
			try {
				cell = LinkCell.keep(58, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"", textType(), ""), null);
			} catch (LinkageError e) {
				cell = LinkCell.keep(58, null, e);
			}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(messageOwner, key, arguments);
		} catch (Throwable error) {
			throw LinkCell.pass(error);
		}
	}

	// Derives a key from the call site name and decodes the target class, method name and descriptor from the argument.
	private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type,
			String args) {
		// Four 32-bit state words of the generator that produces the XOR stream. They are zeroed
		// once per attempt, then only advanced, and never reset between eight-character blocks.
		int mix0;
		int mix1;
		int mix2;
		int mix3;
		// The loop body runs exactly once: state becomes 2 before any work. The successful return
		// leaves the loop, and so does the continue after a failure, which then reaches the
		// BootstrapMethodError below.
		int state = 0;
		Exception lastError = null;
		while (0 == state) {
			MethodHandle target;
			try {
				state = 2;
				mix0 = 0;
				mix1 = 0;
				mix2 = 0;
				mix3 = 0;
				int[] seed = { 0, 0, 0, 0 };
				// Packs the first eight characters of the call site name into four ints, two
				// characters each, with the odd-index character in the high half. For a name
				// starting with 'a', 'b', seed[0] = 0x00620061. A name shorter than eight
				// characters throws ArrayIndexOutOfBoundsException, which is caught and ends in
				// BootstrapMethodError.
				char[] nameChars = name.toCharArray();
				seed[0] = (nameChars[1] << 16) | nameChars[0];
				seed[1] = (nameChars[3] << 16) | nameChars[2];
				seed[2] = (nameChars[5] << 16) | nameChars[4];
				seed[3] = (nameChars[7] << 16) | nameChars[6];
				char[] data = args.toCharArray();
				// Decodes args in place, one character at a time. Before characters 0, 8, 16 and
				// so on, 48 mixing rounds advance the state, so each block of eight characters
				// uses new state derived from all earlier rounds.
				for (int index = 0, length = data.length; index < length; index++) {
					if (0 == (index % 8))
						for (int round = 0; round <= 47; round++) {
							// int arithmetic wraps silently on overflow and >> is a sign-extending
							// shift, so these lines must stay int; widening to long would change
							// the stream. Each round adds seed[round % 4] + round, cycling through
							// the four seed words twelve times over 48 rounds.
							mix1 += mix0 + ((mix0 << 6) ^ (mix0 >> 8)) + (seed[round % 4] + round);
							mix0 += mix1 + ((mix1 << 6) ^ (mix1 >> 8)) + (seed[round % 4] + round);
							mix3 += mix2 + ((mix2 << 6) ^ (mix2 >> 8)) + (seed[round % 4] + round);
							mix2 += mix3 + ((mix3 << 6) ^ (mix3 >> 8)) + (seed[round % 4] + round);
						}
					// Compound ^= on a char narrows back to 16 bits. Positions 0, 2, 4 and 6
					// therefore take the upper halves of mix0 and mix2, and positions 1, 3, 5 and
					// 7 take the lower halves of mix1 and mix3. Positions 4 to 7 reuse the same
					// four words as 0 to 3.
					switch (index % 8) {
					case 0:
						data[index] ^= mix0 >> 16;
						break;
					case 1:
						data[index] ^= mix1;
						break;
					case 2:
						data[index] ^= mix2 >> 16;
						break;
					case 3:
						data[index] ^= mix3;
						break;
					case 4:
						data[index] ^= mix0 >> 16;
						break;
					case 5:
						data[index] ^= mix1;
						break;
					case 6:
						data[index] ^= mix2 >> 16;
						break;
					case 7:
						data[index] ^= mix3;
						break;
					}
				}
				// Decoded layout: data[0] selects the lookup kind, and data[1] is the class name
				// length L, with the name in data[2..L+1]. data[L+2] is the member name length M,
				// with the name starting at L+3, and the descriptor fills the rest. For L = 5 and
				// M = 3, the class name is chars 2 to 6, the member name chars 8 to 10, and the
				// descriptor starts at index 11.
				Class<?> where = Class.forName(new String(data, 2, data[1]));
				// The value 0xB8 selects findStatic; every other value selects findVirtual, whose
				// handle takes the receiver as an extra leading parameter.
				switch (data[0]) {
				case 0xB8:
					target = lookup.findStatic(where,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(data, data[1] + data[data[1] + 2] + 3,
											data.length - (data[1] + data[data[1] + 2] + 3)),
									CallSiteFactory.class.getClassLoader()));
					break;
				default:
					// The descriptor omits the receiver; the class loaded above becomes the
					// handle's first parameter type. Classes named in the descriptor resolve
					// through CallSiteFactory's class loader.
					target = lookup.findVirtual(where,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(data, data[1] + data[data[1] + 2] + 3,
											data.length - (data[1] + data[data[1] + 2] + 3)),
									CallSiteFactory.class.getClassLoader()));
					break;
				}
				// asType adapts the found handle to the type requested by the call site, for
				// example by boxing or casting. If no such conversion exists, it throws
				// WrongMethodTypeException, which is caught below like the reflective failures.
				target = target.asType(type);
			} catch (Exception e) {
				lastError = e;
				// continue re-tests the loop condition; state is already 2, so the loop ends.
				continue;
			}
			// ConstantCallSite fixes the target permanently, which lets LinkCell cache the site
			// and read getTarget on every call without further checks.
			return new ConstantCallSite(target);
		}
		// Reached only after a caught exception. Errors from Class.forName or the lookups are not
		// Exceptions, so they propagate from the try instead of arriving here.
		throw new BootstrapMethodError();
	}

	/**
	 * Immutable record of one slot's outcome: either a value with a null error, or an error that
	 * get rethrows each time. Instances are only published through cells.
	 */
	private static final class LinkCell {
		/**
		 * 59 slots: 0 for the owner site, 1 for the bootstrap handle, and 2 to 58 for invokeText1
		 * to invokeText57. The atomic array makes a cell written by one thread visible to others
		 * without locks.
		 */
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(59);

		final Object value;
		final LinkageError error;

		LinkCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Installs a cell only if the slot is still empty and returns whatever the slot holds
		 * afterwards. A thread that loses the race discards its own outcome, success or failure,
		 * and adopts the winner's.
		 */
		static LinkCell keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new LinkCell(value, error));
			return cells.get(cell);
		}

		/**
		 * Throws the stored error itself, the same instance on every call, so its stack trace
		 * records where linking failed rather than where it is rethrown.
		 */
		Object get() {
			if (null != this.error)
				throw this.error;
			return this.value;
		}

		static Object constant(MethodHandle bsm, Object... args) {
			try {
				if (2 > bsm.type().parameterCount() || MethodHandles.Lookup.class != bsm.type().parameterType(0))
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * Invokes the bootstrap handle with args spread as separate arguments: args[0] is the
		 * lookup, args[1] the name, args[2] the expected MethodType and args[3] the string
		 * argument. The result must be a CallSite whose target type equals args[2], so a wrong
		 * type fails here rather than at the first invokeExact.
		 */
		static Object site(MethodHandle bsm, Object... args) {
			try {
				Object made = bsm.invokeWithArguments(args);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) made).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				// Errors pass through unchanged, including LinkageError and BootstrapMethodError
				// from the bootstrap method. Any other Throwable, such as the ClassCastException
				// or WrongMethodTypeException above, is wrapped in BootstrapMethodError so callers
				// catching LinkageError can cache it.
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * Maps a reflective failure to a LinkageError; a cause that is already a LinkageError is
		 * returned as is. Otherwise IllegalAccessException becomes IllegalAccessError,
		 * NoSuchMethodException NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and any
		 * other kind IncompatibleClassChangeError. For example, a NoSuchMethodException without a
		 * cause yields a NoSuchMethodError with the same message, whose cause is that exception.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError)
				return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)
				error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				error = new NoSuchFieldError(cause.getMessage());
			// The new error's cause is the original exception's cause when it has one, otherwise
			// the exception itself; initCause succeeds because the message-only constructors leave
			// the cause unset.
			error.initCause(null == cause.getCause() ? cause : cause.getCause());
			return error;
		}

		/**
		 * The unchecked cast to T is erased, so nothing is checked at run time and the throwable
		 * is thrown as is. Callers infer T as RuntimeException, which lets checked exceptions
		 * leave methods that do not declare them. The RuntimeException return type exists only so
		 * callers can write throw pass(...).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}

package gnu.trove.linkage;

import gnu.trove.f.b.bP;
import gnu.trove.f.b.bH;
import gnu.trove.i_2;
import gnu.trove.d.ar;
import gnu.trove.g.as;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A view of the {@code short} values held by the backing table. Adding is not
 * supported; removing goes through to the table.
 */
public class bO implements i_2 {

	final bH b;

	public bO(bH table) {
		this.b = table;
	}

	@Override
	public ar b() {
		return new bL(b, b);
	}

	@Override
	public short a() {
		return firstValue(b);
	}

	@Override
	public int size() {
		return tableSize(b);
	}

	@Override
	public boolean isEmpty() {
		return 0 == tableCount(b);
	}

	@Override
	public boolean a(short entry) {
		return tableContains(b, entry);
	}

	@Override
	public short[] c() {
		return (short[]) copyKeys(b);
	}

	@Override
	public short[] a(short[] dest) {
		return (short[]) copyKeysInto(b, dest);
	}

	@Override
	public boolean b(short entry) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(short entry) {
		short[] values = b.v;
		char[] states = b.b;

		for (int i = values.length; i-- > 0;) {
			if ((states[i] != '\0')
					&& (states[i] != '\u0002')
					&& (entry == values[i])) {
				removeAt(b, i);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean a(Collection<?> collection) {
		for (Object element : collection) {
			if (element instanceof Short) {
				short e = unboxShort((Short) element);
				if (!containsElement(b, e)) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean a(i_2 collection) {
		ar iter = collection.b();
		while (iter.hasNext()) {
			if (!containsOther(b, iter.a())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean b(short[] array) {
		for (short element : array) {
			if (!containsEach(b, element)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean b(Collection<? extends Short> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean b(i_2 collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(short[] array) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(Collection<?> collection) {
		boolean modified = false;
		ar iter = b();
		while (iter.hasNext()) {
			if (!collection.contains(boxShort(iter.a()))) {
				iter.remove();
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean c(i_2 collection) {
		if (this == collection) {
			return false;
		}
		boolean modified = false;
		ar iter = b();
		while (iter.hasNext()) {
			if (!collection.a(iter.a())) {
				iter.remove();
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean d(short[] array) {
		boolean changed = false;
		requireNonNull(array);

		short[] values = b.v;
		byte[] state = b.q_2;

		for (int i = values.length; i-- > 0;) {
			if (state[i] == 1) {
				if (indexOfShort(array, values[i]) < 0) {
					removeSlot(b, i);
					changed = true;
				}
			}
		}
		return changed;
	}

	@Override
	public boolean d(Collection<?> collection) {
		boolean changed = false;
		for (Object element : collection) {
			if (element instanceof Short) {
				if (c(unboxElement((Short) element))) {
					changed = true;
				}
			}
		}
		return changed;
	}

	@Override
	public boolean d(i_2 collection) {
		if (this == collection) {
			clear();
			return true;
		}
		boolean changed = false;
		ar iter = collection.b();
		while (iter.hasNext()) {
			if (c(iter.a())) {
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean e(short[] array) {
		boolean changed = false;
		for (int i = array.length; i-- > 0;) {
			if (c(array[i])) {
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public void clear() {
		clearTable(b);
	}

	@Override
	public boolean a(as procedure) {
		return forEachValue(b, procedure);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(bX$dz.y(""));
		forEachPrinting(b, new bP(this, buf));
		appendText(buf, bX$dz.y(""));
		return toText(buf);
	}

	// Decodes the packed method reference and binds it to a constant call site.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type,
			String narc) {
		boolean done = false;
		while (!done) {
			MethodHandle target;
			try {
				done = true;
				int[] seed = new int[4];
				char[] c0 = name.toCharArray();
				seed[0] = (c0[1] << 16) | c0[0];
				seed[1] = (c0[3] << 16) | c0[2];
				seed[2] = (c0[5] << 16) | c0[4];
				seed[3] = (c0[7] << 16) | c0[6];
				char c[] = narc.toCharArray();
				int state0 = 0, state1 = 0;
				int state2 = 0, state3 = 0;
				final int len = c.length;
				for (int i = 0; i < len; i++) {
					if ((i % 8) == 0) {
						for (int j = 0; j <= 47; j++) {
							state1 += state0 + ((state0 << 6) ^ (state0 >> 8))
									+ (seed[j % 4] + j);
							state0 += state1 + ((state1 << 6) ^ (state1 >> 8))
									+ (seed[j % 4] + j);
							state3 += state2 + ((state2 << 6) ^ (state2 >> 8))
									+ (seed[j % 4] + j);
							state2 += state3 + ((state3 << 6) ^ (state3 >> 8))
									+ (seed[j % 4] + j);
						}
					}
					switch (i % 8) {
					case 0:
						c[i] = (char) ((state0 >> 16) ^ c[i]);
						break;
					case 1:
						c[i] = (char) (state1 ^ c[i]);
						break;
					case 2:
						c[i] = (char) ((state2 >> 16) ^ c[i]);
						break;
					case 3:
						c[i] = (char) (state3 ^ c[i]);
						break;
					case 4:
						c[i] = (char) ((state0 >> 16) ^ c[i]);
						break;
					case 5:
						c[i] = (char) (state1 ^ c[i]);
						break;
					case 6:
						c[i] = (char) ((state2 >> 16) ^ c[i]);
						break;
					case 7:
						c[i] = (char) (state3 ^ c[i]);
						break;
					}
				}
				Class<?> declarer = Class.forName(new String(c, 2, c[1]));
				switch (c[0]) {
				case 0x00B8:
					target = lookup.findStatic(declarer,
							new String(c, c[1] + 3, c[c[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(c,
									c[1] + c[c[1] + 2] + 3, c.length
											- (c[1] + c[c[1] + 2] + 3)),
									bO.class.getClassLoader()));
					break;
				default:
					target = lookup.findVirtual(declarer,
							new String(c, c[1] + 3, c[c[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(c,
									c[1] + c[c[1] + 2] + 3, c.length
											- (c[1] + c[c[1] + 2] + 3)),
									bO.class.getClassLoader()));
					break;
				}
				target = target.asType(type);
				return new ConstantCallSite(target);
			} catch (Exception ouch) {
				// the loop ends here and the failure is reported below
			}
		}
		throw new BootstrapMethodError();
	}

	private static short firstValue(Object arg0) {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(0,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectToShort(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(0, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (short) site.getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(1,
						MethodHandles.lookup().findStatic(bO.class, "",
								bootstrapType()), null);
			} catch (ReflectiveOperationException ex) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(ex));
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(1, null, ex);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType bootstrapType() {
		Class<?> arg0, arg1, arg2, arg3;
		arg0 = MethodHandles.Lookup.class;
		arg1 = java.lang.String.class;
		arg2 = java.lang.invoke.MethodType.class;
		arg3 = java.lang.String.class;
		Class<?> parr[] = { arg0, arg1, arg2, arg3 };
		MethodType mt = MethodType.methodType(Object.class, parr);
		return mt;
	}

	private static MethodType objectToShort() {
		Class<?> arg0, rtype;
		arg0 = java.lang.Object.class;
		rtype = short.class;
		Class<?> parr[] = { arg0 };
		MethodType mt = MethodType.methodType(rtype, parr);
		return mt;
	}

	private static int tableSize(Object arg0) {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(2,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectToInt(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(2, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (int) site.getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType objectToInt() {
		Class<?> arg0, rtype;
		arg0 = java.lang.Object.class;
		rtype = int.class;
		Class<?> parr[] = { arg0 };
		MethodType mt = MethodType.methodType(rtype, parr);
		return mt;
	}

	private static int tableCount(Object arg0) {
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(3,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectToInt(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(3, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (int) site.getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static boolean tableContains(Object arg0, short arg1) {
		LinkageCell cell = LinkageCell.cells.get(4);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(4,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectShortToBoolean(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(4, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (boolean) site.getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType objectShortToBoolean() {
		Class<?> arg0, arg1, rtype;
		arg0 = java.lang.Object.class;
		arg1 = short.class;
		rtype = boolean.class;
		Class<?> parr[] = { arg0, arg1 };
		MethodType mt = MethodType.methodType(rtype, parr);
		return mt;
	}

	private static short[] copyKeys(Object arg0) {
		LinkageCell cell = LinkageCell.cells.get(5);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(5,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectToShortArray(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(5, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (short[]) site.getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType objectToShortArray() {
		Class<?> arg0, rtype;
		arg0 = java.lang.Object.class;
		rtype = short[].class;
		Class<?> parr[] = { arg0 };
		MethodType mt = MethodType.methodType(rtype, parr);
		return mt;
	}

	private static short[] copyKeysInto(Object arg0, short[] arg1) {
		LinkageCell cell = LinkageCell.cells.get(6);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(6,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectShortArrayToShortArray(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(6, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (short[]) site.getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType objectShortArrayToShortArray() {
		Class<?> arg0, arg1, rtype;
		arg0 = java.lang.Object.class;
		arg1 = short[].class;
		rtype = short[].class;
		Class<?> parr[] = { arg0, arg1 };
		MethodType mt = MethodType.methodType(rtype, parr);
		return mt;
	}

	private static void removeAt(Object arg0, int arg1) {
		LinkageCell cell = LinkageCell.cells.get(7);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(7,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectIntToVoid(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(7, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			site.getTarget().invokeExact(arg0, arg1);
			return;
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType objectIntToVoid() {
		Class<?> arg0, arg1, rtype;
		arg0 = java.lang.Object.class;
		arg1 = int.class;
		rtype = void.class;
		Class<?> parr[] = { arg0, arg1 };
		MethodType mt = MethodType.methodType(rtype, parr);
		return mt;
	}

	private static short unboxShort(Object arg0) {
		LinkageCell cell = LinkageCell.cells.get(8);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(8,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectToShort(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(8, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (short) site.getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static boolean containsElement(Object arg0, short arg1) {
		LinkageCell cell = LinkageCell.cells.get(9);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(9,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectShortToBoolean(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(9, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (boolean) site.getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static boolean containsOther(Object arg0, short arg1) {
		LinkageCell cell = LinkageCell.cells.get(10);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(10,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectShortToBoolean(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(10, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (boolean) site.getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static boolean containsEach(Object arg0, short arg1) {
		LinkageCell cell = LinkageCell.cells.get(11);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(11,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectShortToBoolean(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(11, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (boolean) site.getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static Short boxShort(short arg0) {
		LinkageCell cell = LinkageCell.cells.get(12);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(12,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												shortToBoxed(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(12, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (Short) site.getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType shortToBoxed() {
		Class<?> arg0, rtype;
		arg0 = short.class;
		rtype = java.lang.Short.class;
		Class<?> parr[] = { arg0 };
		MethodType mt = MethodType.methodType(rtype, parr);
		return mt;
	}

	private static void requireNonNull(short[] arg0) {
		LinkageCell cell = LinkageCell.cells.get(13);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(13,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												shortArrayToVoid(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(13, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			site.getTarget().invokeExact(arg0);
			return;
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType shortArrayToVoid() {
		Class<?> arg0, rtype;
		arg0 = short[].class;
		rtype = void.class;
		Class<?> parr[] = { arg0 };
		MethodType mt = MethodType.methodType(rtype, parr);
		return mt;
	}

	private static int indexOfShort(short[] arg0, short arg1) {
		LinkageCell cell = LinkageCell.cells.get(14);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(14,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												shortArrayShortToInt(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(14, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (int) site.getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType shortArrayShortToInt() {
		Class<?> arg0, arg1, rtype;
		arg0 = short[].class;
		arg1 = short.class;
		rtype = int.class;
		Class<?> parr[] = { arg0, arg1 };
		MethodType mt = MethodType.methodType(rtype, parr);
		return mt;
	}

	private static void removeSlot(Object arg0, int arg1) {
		LinkageCell cell = LinkageCell.cells.get(15);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(15,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectIntToVoid(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(15, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			site.getTarget().invokeExact(arg0, arg1);
			return;
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static short unboxElement(Object arg0) {
		LinkageCell cell = LinkageCell.cells.get(16);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(16,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectToShort(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(16, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (short) site.getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static void clearTable(Object arg0) {
		LinkageCell cell = LinkageCell.cells.get(17);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(17,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectToVoid(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(17, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			site.getTarget().invokeExact(arg0);
			return;
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType objectToVoid() {
		Class<?> arg0, rtype;
		arg0 = java.lang.Object.class;
		rtype = void.class;
		Class<?> parr[] = { arg0 };
		MethodType mt = MethodType.methodType(rtype, parr);
		return mt;
	}

	private static boolean forEachValue(Object arg0, Object arg1) {
		LinkageCell cell = LinkageCell.cells.get(18);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(18,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectObjectToBoolean(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(18, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (boolean) site.getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType objectObjectToBoolean() {
		Class<?> arg0, arg1, rtype;
		arg0 = java.lang.Object.class;
		arg1 = java.lang.Object.class;
		rtype = boolean.class;
		Class<?> parr[] = { arg0, arg1 };
		MethodType mt = MethodType.methodType(rtype, parr);
		return mt;
	}

	private static boolean forEachPrinting(Object arg0, Object arg1) {
		LinkageCell cell = LinkageCell.cells.get(19);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(19,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectObjectToBoolean(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(19, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (boolean) site.getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static StringBuilder appendText(Object arg0, Object arg1) {
		LinkageCell cell = LinkageCell.cells.get(20);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(20,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectObjectToStringBuilder(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(20, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (StringBuilder) site.getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType objectObjectToStringBuilder() {
		Class<?> arg0, arg1, rtype;
		arg0 = java.lang.Object.class;
		arg1 = java.lang.Object.class;
		rtype = java.lang.StringBuilder.class;
		Class<?> parr[] = { arg0, arg1 };
		MethodType mt = MethodType.methodType(rtype, parr);
		return mt;
	}

	private static String toText(Object arg0) {
		LinkageCell cell = LinkageCell.cells.get(21);
		if (cell == null) {
			try {
				cell = LinkageCell
						.keep(21,
								LinkageCell
										.site(bootstrapHandle(),
												MethodHandles.lookup(),
												"",
												objectToString(),
												""),
								null);
			} catch (LinkageError ex) {
				cell = LinkageCell.keep(21, null, ex);
			}
		}
		try {
			CallSite site = ((CallSite) cell.get());
			return (String) site.getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static MethodType objectToString() {
		Class<?> arg0, rtype;
		arg0 = java.lang.Object.class;
		rtype = java.lang.String.class;
		Class<?> parr[] = { arg0 };
		MethodType mt = MethodType.methodType(rtype, parr);
		return mt;
	}

	/**
	 * Holds, per slot, a linked call site or method handle, or the error that
	 * linking it raised.
	 */
	private static final class LinkageCell {

		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(
				22);

		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new LinkageCell(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle boot, Object... arg) {
			try {
				Object site = boot.invokeWithArguments(arg);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type()
						.equals(arg[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle boot, Object... arg) {
			Object value;
			try {
				if ((boot.type().parameterCount() < 2)
						|| (boot.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				value = boot.invokeWithArguments(arg);
				value = MethodHandles.identity((Class<?>) arg[2])
						.invoke(value);
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
			return value;
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError failure = new IncompatibleClassChangeError(cause
					.getMessage());
			if (cause instanceof IllegalAccessException) {
				failure = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				failure = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				failure = new NoSuchFieldError(cause.getMessage());
			}
			if (cause.getCause() == null) {
				failure.initCause(cause);
			} else {
				failure.initCause(cause.getCause());
			}
			return failure;
		}

		static <T extends Throwable> RuntimeException pass(Throwable cause)
				throws T {
			throw (T) cause;
		}
	}
}

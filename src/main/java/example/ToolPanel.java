/*
 * ToolPanel is a 64-by-64 AWT component that paints itself from coordinates derived from its size
 * and, when the mouse is released over it, builds a panel of choices for a Scoreline's left and
 * right start, end and kind values and shows it in an OptionDialog. Almost every call it makes
 * goes through a private static wrapper. On first use a wrapper links a method handle, caches it
 * in the shared CallSiteLinker.cells array under the wrapper's own index, and then invokes it with
 * invokeExact. Linking runs bootstrap, which turns a key string and a text string into an owner
 * class, a method name and a descriptor, then binds a ConstantCallSite to that method. A linking
 * failure is stored in the same slot, so every later call through that wrapper throws the same
 * error again instead of retrying.
 */
package example;

import app.display.OptionDialog;
import app.scoring.DataSet;
import app.scoring.Scoreline;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JLabel;

/**
 * Implements MouseListener but acts only in mouseReleased; the other four listener methods are
 * empty, so presses, clicks, entries and exits do nothing.
 */
public class ToolPanel extends Component implements MouseListener {
	/**
	 * Set once in the constructor; supplies the data sets that mouseReleased reads and writes, and
	 * is the first argument to the OptionDialog constructor.
	 */
	private final RadTool tool;
	
	public ToolPanel(final RadTool tool) {
		this.tool = tool;
		// Runs the cell-0 call site with this component as both arguments; because it runs during
		// construction, the first ToolPanel built also links cell 0 and, through bootstrapHandle,
		// cell 1.
		register(this, this);
	}
	
	@Override
	public Dimension getPreferredSize() {
		// Always 64 by 64. paint works from the actual size, so a layout that grants a different
		// size still gets coordinates scaled to it.
		return new Dimension(64, 64);
	}
	
	@Override
	public void update(final Graphics g) {
		// Goes straight to paint; nothing is done before it.
		paint(g);
	}
	
	@Override
	public void paint(final Graphics g) {
		// The size comes through the cell-2 call site, and every coordinate below derives from it,
		// using right shifts as integer division: >> 3 is an eighth, >> 2 a quarter, >> 1 a half,
		// rounding down for non-negative sizes.
		final Dimension d = sizeOf(this);
		// Worked for 64x64: mx = 8, hx = 16, tx = 64 - 16 - 8 = 40, ux = 32; my = 8, ny = 56, hy =
		// 16, uy = 56 - 16 = 40.
		final int mx = d.width >> 3;
		final int ox = d.width - mx;
		final int hx = d.width >> 2;
		final int tx = d.width - hx - mx;
		final int ux = d.width >> 1;
		final int my = d.height >> 3;
		final int ny = d.height - my;
		final int hy = d.height >> 2;
		final int ty = d.height - hy;
		final int uy = ny - hy;
		// Each color call passes the same Graphics as the shape calls after it, so keep every
		// color call ahead of its group of shape calls; reordering them changes which calls follow
		// which color.
		setYellow(g, Color.yellow);
		// Passes width and height less one; for 64x64 this is 0, 0, 63, 63, 0, 360.
		drawFace(g, 0, 0, d.width - 1, d.height - 1, 0, 360);
		setBlue(g, Color.blue);
		// For 64x64 the two calls get (16, 16, 8, 8, 0, 360) and (40, 16, 8, 8, 0, 360): boxes of
		// the same size at x offsets hx and width - hx - mx, which mirror each other (16 from the
		// left edge, and 64 - 48 = 16 from the right).
		fillLeftEye(g, hx, hy, mx, my, 0, 360);
		fillRightEye(g, tx, hy, mx, my, 0, 360);
		setRed(g, Color.red);
		// For 64x64 this gets 16, 40, 32, 16, 180, 180: a box half the component wide, spanning x
		// 16 to 48 and starting at y 40.
		drawMouth(g, hx, uy, ux, hy, 180, 180);
	}
	
	@Override
	public void mouseExited(final MouseEvent e) {
	}
	
	@Override
	public void mousePressed(final MouseEvent e) {
	}
	
	@Override
	public void mouseClicked(final MouseEvent e) {
	}
	
	@Override
	public void mouseEntered(final MouseEvent e) {
	}
	
	@Override
	public void mouseReleased(final MouseEvent e) {
		// Reads the Scoreline from the data set that cell 11 returns for the tool. This object is
		// mutated and saved only in the OK branch, and it must not be null, because its fields are
		// read below.
		final Scoreline scoreline = loadScoreline(dataSetOf(this.tool), this);
		final Panel panel = new Panel();
		// cols sizes the right-side choices and rows the left-side ones. The loops add items 1 to
		// count - 1, so a count of 5 gives four items and a count of 0 or 1 leaves the choices
		// empty.
		final int cols = countColumns(horizontalDataOf(this.tool));
		final int rows = countRows(verticalDataOf(this.tool));
		final Choice sc1 = new Choice();
		final Choice ec1 = new Choice();
		final Choice sc2 = new Choice();
		final Choice ec2 = new Choice();
		// Each item text is built from a fresh StringBuffer: it is first passed with a text
		// argument, then with i, and the result's text is added. Index k of a choice therefore
		// holds the item built for k + 1.
		for (int i = 1; i < rows; ++i) {
			addLeftStartItem(sc1, leftStartText(appendLeftStart(newLeftStartBuffer(new StringBuffer(), ""), i)));
			addLeftEndItem(ec1, leftEndText(appendLeftEnd(newLeftEndBuffer(new StringBuffer(), ""), i)));
		}
		for (int i = 1; i < cols; ++i) {
			addRightStartItem(sc2, rightStartText(appendRightStart(newRightStartBuffer(new StringBuffer(), ""), i)));
			addRightEndItem(ec2, rightEndText(appendRightEnd(newRightEndBuffer(new StringBuffer(), ""), i)));
		}
		// Scoreline values count from 1 and choice indices from 0, hence the - 1. A leftStart of 3
		// selects index 2, which is the item built for i = 3; the OK branch adds the 1 back.
		selectLeftStart(sc1, scoreline.leftStart - 1);
		selectLeftEnd(ec1, scoreline.leftEnd - 1);
		selectRightStart(sc2, scoreline.rightStart - 1);
		selectRightEnd(ec2, scoreline.rightEnd - 1);
		// Each kind choice gets four items and is selected with the stored kind as it is, so kinds
		// stay 0-based, unlike the start and end values.
		final Choice sk1 = new Choice();
		addLeftKindItem1(sk1, Simple$RadTool.decrypt(""));
		addLeftKindItem2(sk1, Simple$RadTool.decrypt(""));
		addLeftKindItem3(sk1, Simple$RadTool.decrypt(""));
		addLeftKindItem4(sk1, Simple$RadTool.decrypt(""));
		selectLeftKind(sk1, scoreline.leftKind);
		final Choice sk2 = new Choice();
		addRightKindItem1(sk2, Simple$RadTool.decrypt(""));
		addRightKindItem2(sk2, Simple$RadTool.decrypt(""));
		addRightKindItem3(sk2, Simple$RadTool.decrypt(""));
		addRightKindItem4(sk2, Simple$RadTool.decrypt(""));
		selectRightKind(sk2, scoreline.rightKind);
		// Six labels, one for each choice, each taking its text from Simple$RadTool.decrypt.
		final JLabel sl1 = new JLabel(Simple$RadTool.decrypt(""));
		final JLabel el1 = new JLabel(Simple$RadTool.decrypt(""));
		final JLabel sl2 = new JLabel(Simple$RadTool.decrypt(""));
		final JLabel el2 = new JLabel(Simple$RadTool.decrypt(""));
		final JLabel lk1 = new JLabel(Simple$RadTool.decrypt(""));
		final JLabel rk1 = new JLabel(Simple$RadTool.decrypt(""));
		// Only the two kind labels get this call, through cells 46 and 47, each with the value 4.
		alignLeftKindLabel(lk1, 4);
		alignRightKindLabel(rk1, 4);
		// Two rows of 9 and 11 values; the DataSet is used only as the second argument to
		// setLayout for the panel.
		final DataSet ds = new DataSet(new double[][] {{-1, -2, 10, -2, 10, -2, 10, -2, -1},{-2, 10, -2, 10, -2, 10, -2, 10, -2, 10, -2}});
		setLayout(panel, ds);
		// Adds label and choice pairs in the order left start, right start, left end, right end,
		// left kind, right kind, each through its own slot and each with its own text argument.
		addLabelLeftStart(panel, sl1, Simple$RadTool.decrypt(""));
		addChoiceLeftStart(panel, sc1, Simple$RadTool.decrypt(""));
		addLabelRightStart(panel, sl2, Simple$RadTool.decrypt(""));
		addChoiceRightStart(panel, sc2, Simple$RadTool.decrypt(""));
		addLabelLeftEnd(panel, el1, Simple$RadTool.decrypt(""));
		addChoiceLeftEnd(panel, ec1, Simple$RadTool.decrypt(""));
		addLabelRightEnd(panel, el2, Simple$RadTool.decrypt(""));
		addChoiceRightEnd(panel, ec2, Simple$RadTool.decrypt(""));
		addLabelLeftKind(panel, lk1, Simple$RadTool.decrypt(""));
		addChoiceLeftKind(panel, sk1, Simple$RadTool.decrypt(""));
		addLabelRightKind(panel, rk1, Simple$RadTool.decrypt(""));
		addChoiceRightKind(panel, sk2, Simple$RadTool.decrypt(""));
		// Three option strings for the dialog. The result is compared against two texts below, so
		// any result that matches neither skips both branches and drops every edit made in the
		// dialog.
		final String[] options = new String[] {
			Simple$RadTool.decrypt(""), Simple$RadTool.decrypt(""), Simple$RadTool.decrypt(""),
		};
		// The dialog gets the tool, a title text, a second text argument, the options, null and
		// the panel. Cell 61 returns the String that decides the branch.
		final String choice = showDialog(new OptionDialog(this.tool, Simple$RadTool.decrypt(""), "", options, null, panel));
		if (matchesOk(choice, Simple$RadTool.decrypt(""))) {
			// Choice indices are read back here, still 0-based.
			int lsc = selectedLeftStart(sc1);
			int lec = selectedLeftEnd(ec1);
			int rsc = selectedRightStart(sc2);
			int rec = selectedRightEnd(ec2);
			// Puts start before end. Picking left start index 5 and end index 2 swaps them to 2
			// and 5, which are stored as 3 and 6; the right side is ordered on its own.
			if (lsc > lec) {
				final int c = lsc;
				lsc = lec;
				lec = c;
			}
			if (rsc > rec) {
				final int c = rsc;
				rsc = rec;
				rec = c;
			}
			// Back to 1-based values, undoing the - 1 applied when the choices were selected.
			scoreline.leftStart = lsc + 1;
			scoreline.leftEnd = lec + 1;
			scoreline.rightStart = rsc + 1;
			scoreline.rightEnd = rec + 1;
			// Kinds are stored without adjustment, keeping them 0-based.
			scoreline.leftKind = selectedLeftKind(sk1);
			scoreline.rightKind = selectedRightKind(sk2);
			// Saves through the data set from cell 70, a separate call site from the cell-11 one
			// used to load. The parent container is then validated and laid out.
			saveScoreline(currentDataSet(this.tool), this, scoreline);
			final Container parentOwner = parentOf(this);
			validate(parentOwner);
			doLayout(parentOwner);
		} else if (matchesCancel(choice, Simple$RadTool.decrypt(""))) {
			final Container componentOwner = enclosingContainer(this);
			addComponent(componentOwner, this);
			revalidate(componentOwner);
			repaint(componentOwner);
		}
	}
	/**
	 * One linked result per wrapper slot: either the value linking produced or the LinkageError it
	 * raised. Wrappers read their slot, link on first use, and reuse the stored result afterwards.
	 */
	private static final class CallSiteLinker {
		/**
		 * Holds 79 slots, indexes 0 to 78, one for each wrapper method below. A new wrapper needs
		 * an unused index and a larger array; two wrappers sharing an index would share one linked
		 * target.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(79);
		/**
		 * Each keep call in this file passes exactly one of value and error as non-null; get
		 * checks error first.
		 */
		final Object value;
		final LinkageError error;
		CallSiteLinker(final Object value, final LinkageError error) {
			super();
			this.value = value;
			this.error = error;
		}
		/**
		 * Stores a result only if the slot is still empty. If two threads link the same slot at
		 * once, both run the bootstrap, but the second result is discarded and both return the
		 * linker stored first.
		 */
		static CallSiteLinker keep(final int index, final Object value, final LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteLinker(value, error));
			return cells.get(index);
		}
		/**
		 * Rethrows the stored error on every call, so a slot that failed to link keeps failing the
		 * same way and is never linked again.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}
		/**
		 * Runs the bootstrap with values in the order lookup, name, expected type, text. It then
		 * checks that the result is a CallSite whose target type equals the expected type in
		 * values[2].
		 */
		static Object site(final MethodHandle bootstrap, final Object... values) {
			try {
				final Object created = bootstrap.invokeWithArguments(values);
				// ClassCastException and WrongMethodTypeException are not Errors, so the catch
				// below wraps them in BootstrapMethodError.
				if (!(created instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)created).getTarget().type().equals(values[2])) {
					throw new WrongMethodTypeException();
				}
				return created;
			} catch (final Error error) {
				throw error;
			} catch (final Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}
		static Object constant(final MethodHandle bootstrap, final Object... values) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)values[2]).invoke(bootstrap.invokeWithArguments(values));
			} catch (final Error error) {
				throw error;
			} catch (final Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}
		/**
		 * Maps a reflective lookup failure to a LinkageError. A cause that is already one is
		 * returned as it is; otherwise IllegalAccessException becomes IllegalAccessError,
		 * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
		 * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(final ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError)exception.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			// The three exception types are separate subclasses, so at most one of these tests
			// matches and replaces the default.
			if (exception instanceof IllegalAccessException) {
				error = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(exception.getMessage());
			}
			// Keeps the underlying failure in the chain: the exception's cause if it has one,
			// otherwise the exception itself.
			error.initCause(exception.getCause() == null ? exception : exception.getCause());
			return error;
		}
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable failure) throws T {
			throw (T)failure;
		}
	}
	/**
	 * The linking entry reached through bootstrapHandle. token supplies the key, text holds the
	 * target reference in transformed form, and expectedType is the exact shape the wrapper
	 * invokes with.
	 */
	private static Object bootstrap(final MethodHandles.Lookup caller, final String token, final MethodType expectedType, final String text) {
		Exception failure = null;
		int section = 0;
		// The body sets section to 2 before anything can fail, so the loop runs at most once.
		// Success returns; a caught exception continues to a false test and reaches the
		// BootstrapMethodError after the loop.
		while (section == 0) {
			final MethodHandle target;
			try {
				section = 2;
				int mixA = 0;
				int mixB = 0;
				int mixC = 0;
				int mixD = 0;
				// Builds four key words from the first eight token chars, two per int, with the
				// odd-indexed char in the high 16 bits: chars 0 and 1 give key[0], chars 6 and 7
				// give key[3]. A shorter token throws ArrayIndexOutOfBoundsException, which ends
				// in BootstrapMethodError.
				final int[] key = new int[4];
				final char[] tokenChars = token.toCharArray();
				key[0] = tokenChars[1] << 16 | tokenChars[0];
				key[1] = tokenChars[3] << 16 | tokenChars[2];
				key[2] = tokenChars[5] << 16 | tokenChars[4];
				key[3] = tokenChars[7] << 16 | tokenChars[6];
				final char[] data = text.toCharArray();
				final int length = data.length;
				// Chars are transformed in place in blocks of eight. At the start of each block
				// the four mix words run 48 more rounds and are never reset, so block two depends
				// on block one's state and indexes must be processed in order from 0.
				for (int index = 0; index < length; ++index) {
					if (index % 8 == 0) {
						for (int round = 0; round <= 47; ++round) {
							// Each round adds the key word for round % 4 plus the round number.
							// Shifts bind tighter than ^, so the middle term is (x << 6) ^ (x >>
							// 8), with >> keeping the sign; int additions wrap on overflow, as
							// Java defines.
							mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
							mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
							mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
							mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
						}
					}
					// In a block, positions 0 and 4 take the high half of mixA, 1 and 5 the low 16
					// bits of mixB, 2 and 6 the high half of mixC, and 3 and 7 the low 16 bits of
					// mixD. The char cast keeps the low 16 bits of each XOR, and applying the same
					// masks again restores the input.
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
						// Not reachable, since index % 8 lies between 0 and 7 for the non-negative
						// indexes the loop uses.
						default:
							break;
					}
				}
				// decoded layout: opcode, owner name length, owner name, method name length, method name, descriptor
				final Class<?> clazz = Class.forName(new String(data, 2, data[1]));
				final MethodHandle handle;
				// Any first char other than the one matched below resolves as a virtual method,
				// whose handle takes the receiver as an extra leading parameter.
				switch (data[0]) {
					// The static and virtual branches use the same name and descriptor offsets,
					// and both parse the descriptor with ToolPanel's class loader.
					case '\u00b8':
						// invokestatic
						handle = caller.findStatic(clazz, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), ToolPanel.class.getClassLoader()));
						break;
					default:
						handle = caller.findVirtual(clazz, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), ToolPanel.class.getClassLoader()));
						break;
				}
				// asType adapts the handle to the wrapper's shape, for example casting an Object
				// receiver to the owner class. Shapes that cannot be converted throw
				// WrongMethodTypeException, which is handled below like a failed lookup.
				target = handle.asType(expectedType);
			} catch (final Exception guarded) {
				failure = guarded;
				continue;
			}
			// A ConstantCallSite fixes the target, so each slot stays bound to one method for as
			// long as the class is loaded.
			return new ConstantCallSite(target);
		}
		throw new BootstrapMethodError();
	}
	
	/**
	 * Cell 0, shape (Object, Object)void. Every wrapper below follows the same steps: read its
	 * slot, link it on first use through site and bootstrapHandle, store either the call site or
	 * the LinkageError, then invoke the target exactly.
	 */
	private static void register(final Object p0, final Object p1) {
		CallSiteLinker linker = CallSiteLinker.cells.get(0);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(0, null, failure);
			}
		}
		// invokeExact needs the declared argument and return types at this call to match the
		// linked type exactly. Changing a parameter's declared type here without changing
		// pairVoidType fails at run time with WrongMethodTypeException.
		try {
			((CallSite)linker.get()).getTarget().invokeExact(p0, p1);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 1 caches the bootstrap handle itself: a static ToolPanel method with the bootstrapType
	 * signature, looked up by name. Every other wrapper calls this before linking its own slot, so
	 * a failure stored here is rethrown to each later linker, which stores it in its own slot too.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinker linker = CallSiteLinker.cells.get(1);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ToolPanel.class, "", bootstrapType()), null);
			} catch (final ReflectiveOperationException failure) {
				linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(failure));
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(1, null, failure);
			}
		}
		return (MethodHandle)(linker.get());
	}
	private static MethodType bootstrapType() {
		// The parameter order bootstrap declares; site passes its values in this same order.
		final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}
	private static MethodType pairVoidType() {
		// Shared by cells 0, 3, 5, 8, 16, 20, 24, 28, 36 to 39, 41 to 44, 48 and 76. Each of these
		// keeps its own slot and target even though they share the shape.
		final Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(void.class, parameters);
	}
	/**
	 * Cell 2, used by paint to get the size every coordinate is derived from.
	 */
	private static Dimension sizeOf(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(2);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", dimensionType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(2, null, failure);
			}
		}
		try {
			// The cast to Dimension is part of the exact call type (Object)Dimension, so it must
			// stay in step with dimensionType.
			return (Dimension)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	private static MethodType dimensionType() {
		// Used only by cell 2.
		final Class<?>[] parameters = {Object.class};
		return MethodType.methodType(Dimension.class, parameters);
	}
	/**
	 * Cell 3; paint passes the Graphics and Color.yellow before its first shape call.
	 */
	private static void setYellow(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(3);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(3, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 4, with the arcType shape: a receiver and six ints passed in order. paint calls it with
	 * the whole-component box.
	 */
	private static void drawFace(final Object receiver, final int p0, final int p1, final int p2, final int p3, final int p4, final int p5) {
		CallSiteLinker linker = CallSiteLinker.cells.get(4);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", arcType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(4, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1, p2, p3, p4, p5);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	private static MethodType arcType() {
		// Shared by cells 4, 6, 7 and 9. The ints stay primitive, so the exact call does no
		// boxing.
		final Class<?>[] parameters = {Object.class, int.class, int.class, int.class, int.class, int.class, int.class};
		return MethodType.methodType(void.class, parameters);
	}
	/**
	 * Cell 5; paint calls it between the whole-component call and the two box calls at eye height.
	 */
	private static void setBlue(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(5);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(5, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 6, arcType shape; receives the box whose x is a quarter of the width, 16 for a 64-wide
	 * component.
	 */
	private static void fillLeftEye(final Object receiver, final int p0, final int p1, final int p2, final int p3, final int p4, final int p5) {
		CallSiteLinker linker = CallSiteLinker.cells.get(6);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", arcType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(6, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1, p2, p3, p4, p5);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 7, the same shape as cell 6 but its own slot; receives x = width - width/4 - width/8,
	 * which is 40 for a 64-wide component.
	 */
	private static void fillRightEye(final Object receiver, final int p0, final int p1, final int p2, final int p3, final int p4, final int p5) {
		CallSiteLinker linker = CallSiteLinker.cells.get(7);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", arcType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(7, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1, p2, p3, p4, p5);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 8, the last color call in paint, made just before cell 9.
	 */
	private static void setRed(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(8);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(8, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 9, the only arcType call in paint whose last two arguments are 180 and 180 instead of 0
	 * and 360.
	 */
	private static void drawMouth(final Object receiver, final int p0, final int p1, final int p2, final int p3, final int p4, final int p5) {
		CallSiteLinker linker = CallSiteLinker.cells.get(9);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", arcType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(9, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1, p2, p3, p4, p5);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 10, (Object, Object)Scoreline. mouseReleased passes the data set from cell 11 and this
	 * component.
	 */
	private static Scoreline loadScoreline(final Object dataSet, final Object owner) {
		CallSiteLinker linker = CallSiteLinker.cells.get(10);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", scorelineType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(10, null, failure);
			}
		}
		try {
			return (Scoreline)((CallSite)linker.get()).getTarget().invokeExact(dataSet, owner);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	private static MethodType scorelineType() {
		// Used only by cell 10.
		final Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(Scoreline.class, parameters);
	}
	/**
	 * Cell 11, (Object)DataSet; gives mouseReleased the data set it loads from.
	 */
	private static DataSet dataSetOf(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(11);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", dataSetType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(11, null, failure);
			}
		}
		try {
			return (DataSet)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	private static MethodType dataSetType() {
		// Shared by cells 11, 13, 15 and 70.
		final Class<?>[] parameters = {Object.class};
		return MethodType.methodType(DataSet.class, parameters);
	}
	/**
	 * Cell 12, (Object)int. Its result bounds the right-side loop, so a value of 1 or less leaves
	 * both right-side start and end choices empty.
	 */
	private static int countColumns(final Object dataSet) {
		CallSiteLinker linker = CallSiteLinker.cells.get(12);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(12, null, failure);
			}
		}
		try {
			return (int)((CallSite)linker.get()).getTarget().invokeExact(dataSet);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	private static MethodType intType() {
		// Shared by cells 12, 14 and 63 to 68.
		final Class<?>[] parameters = {Object.class};
		return MethodType.methodType(int.class, parameters);
	}
	/**
	 * Cell 13; its result is passed straight to countColumns.
	 */
	private static DataSet horizontalDataOf(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(13);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", dataSetType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(13, null, failure);
			}
		}
		try {
			return (DataSet)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 14, the same shape as cell 12 but linked separately; its result bounds the left-side
	 * loop.
	 */
	private static int countRows(final Object dataSet) {
		CallSiteLinker linker = CallSiteLinker.cells.get(14);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(14, null, failure);
			}
		}
		try {
			return (int)((CallSite)linker.get()).getTarget().invokeExact(dataSet);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 15; its result is passed straight to countRows.
	 */
	private static DataSet verticalDataOf(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(15);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", dataSetType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(15, null, failure);
			}
		}
		try {
			return (DataSet)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 16; receives the left-start choice and one item text for each pass of the row loop.
	 */
	private static void addLeftStartItem(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(16);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(16, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 17, (Object)String; turns the buffer built for one left-start item into the text that
	 * cell 16 adds.
	 */
	private static String leftStartText(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(17);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(17, null, failure);
			}
		}
		try {
			return (String)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	private static MethodType stringType() {
		// Shared by cells 17, 21, 25, 29 and 61.
		final Class<?>[] parameters = {Object.class};
		return MethodType.methodType(String.class, parameters);
	}
	/**
	 * Cell 18, (Object, int)StringBuffer; receives the buffer from cell 19 and the loop counter,
	 * and its result goes on to cell 17.
	 */
	private static StringBuffer appendLeftStart(final Object stringBuffer, final int value) {
		CallSiteLinker linker = CallSiteLinker.cells.get(18);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBufferIntType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(18, null, failure);
			}
		}
		try {
			return (StringBuffer)((CallSite)linker.get()).getTarget().invokeExact(stringBuffer, value);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	private static MethodType stringBufferIntType() {
		// Shared by cells 18, 22, 26 and 30; the int parameter keeps the loop counter unboxed on
		// the exact call.
		final Class<?>[] parameters = {Object.class, int.class};
		return MethodType.methodType(StringBuffer.class, parameters);
	}
	/**
	 * Cell 19, (Object, Object)StringBuffer; the first step of each left-start item, given a new
	 * StringBuffer and a text argument.
	 */
	private static StringBuffer newLeftStartBuffer(final Object stringBuffer, final Object text) {
		CallSiteLinker linker = CallSiteLinker.cells.get(19);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBufferPairType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(19, null, failure);
			}
		}
		try {
			return (StringBuffer)((CallSite)linker.get()).getTarget().invokeExact(stringBuffer, text);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	private static MethodType stringBufferPairType() {
		// Shared by cells 19, 23, 27 and 31. It differs from pairVoidType only in its return type,
		// and that alone makes the exact call types differ.
		final Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(StringBuffer.class, parameters);
	}
	/**
	 * Cell 20, the left-end counterpart of cell 16; each item reaches it after cells 23, 22 and
	 * 21, in that order.
	 */
	private static void addLeftEndItem(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(20);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(20, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 21; the left-end counterpart of cell 17.
	 */
	private static String leftEndText(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(21);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(21, null, failure);
			}
		}
		try {
			return (String)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 22; receives the loop counter for a left-end item.
	 */
	private static StringBuffer appendLeftEnd(final Object stringBuffer, final int value) {
		CallSiteLinker linker = CallSiteLinker.cells.get(22);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBufferIntType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(22, null, failure);
			}
		}
		try {
			return (StringBuffer)((CallSite)linker.get()).getTarget().invokeExact(stringBuffer, value);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 23; starts each left-end item from a new StringBuffer.
	 */
	private static StringBuffer newLeftEndBuffer(final Object stringBuffer, final Object text) {
		CallSiteLinker linker = CallSiteLinker.cells.get(23);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBufferPairType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(23, null, failure);
			}
		}
		try {
			return (StringBuffer)((CallSite)linker.get()).getTarget().invokeExact(stringBuffer, text);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 24; runs once for each column index from 1 to cols - 1, after cells 27, 26 and 25 build
	 * the text.
	 */
	private static void addRightStartItem(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(24);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(24, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(24, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 25; gives the text of the right-start buffer to cell 24.
	 */
	private static String rightStartText(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(25);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(25, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(25, null, failure);
			}
		}
		try {
			return (String)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 26; receives the column counter for a right-start item.
	 */
	private static StringBuffer appendRightStart(final Object stringBuffer, final int value) {
		CallSiteLinker linker = CallSiteLinker.cells.get(26);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(26, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBufferIntType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(26, null, failure);
			}
		}
		try {
			return (StringBuffer)((CallSite)linker.get()).getTarget().invokeExact(stringBuffer, value);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 27; starts each right-start item from a new StringBuffer.
	 */
	private static StringBuffer newRightStartBuffer(final Object stringBuffer, final Object text) {
		CallSiteLinker linker = CallSiteLinker.cells.get(27);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(27, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBufferPairType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(27, null, failure);
			}
		}
		try {
			return (StringBuffer)((CallSite)linker.get()).getTarget().invokeExact(stringBuffer, text);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 28; adds right-end items after cells 31, 30 and 29 build them.
	 */
	private static void addRightEndItem(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(28);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(28, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(28, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 29; gives the text of the right-end buffer to cell 28.
	 */
	private static String rightEndText(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(29);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(29, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(29, null, failure);
			}
		}
		try {
			return (String)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 30; receives the column counter for a right-end item.
	 */
	private static StringBuffer appendRightEnd(final Object stringBuffer, final int value) {
		CallSiteLinker linker = CallSiteLinker.cells.get(30);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(30, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBufferIntType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(30, null, failure);
			}
		}
		try {
			return (StringBuffer)((CallSite)linker.get()).getTarget().invokeExact(stringBuffer, value);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 31; starts each right-end item from a new StringBuffer.
	 */
	private static StringBuffer newRightEndBuffer(final Object stringBuffer, final Object text) {
		CallSiteLinker linker = CallSiteLinker.cells.get(31);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(31, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBufferPairType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(31, null, failure);
			}
		}
		try {
			return (StringBuffer)((CallSite)linker.get()).getTarget().invokeExact(stringBuffer, text);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 32, (Object, int)void; receives scoreline.leftStart - 1, so a stored value of 1 selects
	 * index 0 and a stored 0 passes -1.
	 */
	private static void selectLeftStart(final Object receiver, final int argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(32);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(32, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", selectType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(32, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	private static MethodType selectType() {
		// Shared by cells 32 to 35, 40, 45, 46 and 47.
		final Class<?>[] parameters = {Object.class, int.class};
		return MethodType.methodType(void.class, parameters);
	}
	/**
	 * Cell 33; receives scoreline.leftEnd - 1.
	 */
	private static void selectLeftEnd(final Object receiver, final int argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(33);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(33, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", selectType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(33, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 34; receives scoreline.rightStart - 1.
	 */
	private static void selectRightStart(final Object receiver, final int argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(34);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(34, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", selectType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(34, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 35; receives scoreline.rightEnd - 1.
	 */
	private static void selectRightEnd(final Object receiver, final int argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(35);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(35, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", selectType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(35, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cells 36 to 39 each add one of the four left-kind items in turn, so item k of that choice is
	 * the one added by cell 36 + k.
	 */
	private static void addLeftKindItem1(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(36);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(36, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(36, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 37; adds the left-kind item at index 1.
	 */
	private static void addLeftKindItem2(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(37);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(37, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(37, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 38; adds the left-kind item at index 2.
	 */
	private static void addLeftKindItem3(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(38);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(38, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(38, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 39; adds the last left-kind item, at index 3.
	 */
	private static void addLeftKindItem4(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(39);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(39, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(39, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 40; receives scoreline.leftKind unchanged, so the stored kind must be an index from 0
	 * to 3 into the items added by cells 36 to 39.
	 */
	private static void selectLeftKind(final Object receiver, final int argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(40);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(40, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", selectType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(40, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cells 41 to 44 mirror cells 36 to 39 for the right-kind choice; this one adds index 0.
	 */
	private static void addRightKindItem1(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(41);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(41, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(41, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 42; adds the right-kind item at index 1.
	 */
	private static void addRightKindItem2(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(42);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(42, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(42, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 43; adds the right-kind item at index 2.
	 */
	private static void addRightKindItem3(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(43);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(43, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(43, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 44; adds the right-kind item at index 3.
	 */
	private static void addRightKindItem4(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(44);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(44, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(44, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 45; receives scoreline.rightKind unchanged, an index into the items from cells 41 to
	 * 44.
	 */
	private static void selectRightKind(final Object receiver, final int argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(45);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(45, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", selectType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(45, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 46, selectType shape; mouseReleased passes the left-kind label and 4.
	 */
	private static void alignLeftKindLabel(final Object receiver, final int argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(46);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(46, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", selectType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(46, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 47; receives the right-kind label and 4.
	 */
	private static void alignRightKindLabel(final Object receiver, final int argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(47);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(47, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", selectType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(47, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 48; receives the dialog panel and the DataSet built in mouseReleased, before any label
	 * or choice is added.
	 */
	private static void setLayout(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(48);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(48, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(48, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 49, taking the panel, a component and a text; the first of twelve add calls, cells 49
	 * to 60, each with its own slot.
	 */
	private static void addLabelLeftStart(final Object receiver, final Object p0, final Object p1) {
		CallSiteLinker linker = CallSiteLinker.cells.get(49);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(49, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(49, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	private static MethodType tripleVoidType() {
		// Shared by cells 49 to 60 and 69.
		final Class<?>[] parameters = {Object.class, Object.class, Object.class};
		return MethodType.methodType(void.class, parameters);
	}
	/**
	 * Cell 50; adds the left-start choice right after its label.
	 */
	private static void addChoiceLeftStart(final Object receiver, final Object p0, final Object p1) {
		CallSiteLinker linker = CallSiteLinker.cells.get(50);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(50, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(50, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 51; adds the right-start label.
	 */
	private static void addLabelRightStart(final Object receiver, final Object p0, final Object p1) {
		CallSiteLinker linker = CallSiteLinker.cells.get(51);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(51, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(51, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 52; adds the right-start choice.
	 */
	private static void addChoiceRightStart(final Object receiver, final Object p0, final Object p1) {
		CallSiteLinker linker = CallSiteLinker.cells.get(52);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(52, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(52, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 53; adds the left-end label.
	 */
	private static void addLabelLeftEnd(final Object receiver, final Object p0, final Object p1) {
		CallSiteLinker linker = CallSiteLinker.cells.get(53);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(53, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(53, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 54; adds the left-end choice.
	 */
	private static void addChoiceLeftEnd(final Object receiver, final Object p0, final Object p1) {
		CallSiteLinker linker = CallSiteLinker.cells.get(54);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(54, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(54, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 55; adds the right-end label.
	 */
	private static void addLabelRightEnd(final Object receiver, final Object p0, final Object p1) {
		CallSiteLinker linker = CallSiteLinker.cells.get(55);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(55, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(55, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 56; adds the right-end choice.
	 */
	private static void addChoiceRightEnd(final Object receiver, final Object p0, final Object p1) {
		CallSiteLinker linker = CallSiteLinker.cells.get(56);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(56, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(56, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 57; adds the left-kind label, the one passed 4 through cell 46.
	 */
	private static void addLabelLeftKind(final Object receiver, final Object p0, final Object p1) {
		CallSiteLinker linker = CallSiteLinker.cells.get(57);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(57, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(57, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 58; adds the left-kind choice.
	 */
	private static void addChoiceLeftKind(final Object receiver, final Object p0, final Object p1) {
		CallSiteLinker linker = CallSiteLinker.cells.get(58);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(58, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(58, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 59; adds the right-kind label.
	 */
	private static void addLabelRightKind(final Object receiver, final Object p0, final Object p1) {
		CallSiteLinker linker = CallSiteLinker.cells.get(59);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(59, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(59, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 60, the last add call; adds the right-kind choice.
	 */
	private static void addChoiceRightKind(final Object receiver, final Object p0, final Object p1) {
		CallSiteLinker linker = CallSiteLinker.cells.get(60);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(60, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(60, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, p0, p1);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 61, (Object)String; receives the OptionDialog and returns the String that mouseReleased
	 * compares with two texts.
	 */
	private static String showDialog(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(61);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(61, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(61, null, failure);
			}
		}
		try {
			return (String)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 62, (Object, Object)boolean; a true result takes the branch that writes the scoreline
	 * back.
	 */
	private static boolean matchesOk(final Object value, final Object keyword) {
		CallSiteLinker linker = CallSiteLinker.cells.get(62);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(62, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(62, null, failure);
			}
		}
		try {
			return (boolean)((CallSite)linker.get()).getTarget().invokeExact(value, keyword);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	private static MethodType booleanPairType() {
		// Shared by cells 62 and 74.
		final Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(boolean.class, parameters);
	}
	/**
	 * Cell 63, (Object)int; its 0-based result is swapped with cell 64's if it is larger, then
	 * raised by 1.
	 */
	private static int selectedLeftStart(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(63);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(63, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(63, null, failure);
			}
		}
		try {
			return (int)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 64; the left-end index read back after OK.
	 */
	private static int selectedLeftEnd(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(64);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(64, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(64, null, failure);
			}
		}
		try {
			return (int)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 65; the right-start index, ordered against cell 66's.
	 */
	private static int selectedRightStart(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(65);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(65, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(65, null, failure);
			}
		}
		try {
			return (int)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 66; the right-end index read back after OK.
	 */
	private static int selectedRightEnd(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(66);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(66, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(66, null, failure);
			}
		}
		try {
			return (int)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 67; its result is stored into leftKind unchanged.
	 */
	private static int selectedLeftKind(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(67);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(67, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(67, null, failure);
			}
		}
		try {
			return (int)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 68; its result is stored into rightKind unchanged.
	 */
	private static int selectedRightKind(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(68);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(68, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(68, null, failure);
			}
		}
		try {
			return (int)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 69; receives the data set from cell 70, this component and the edited Scoreline, in
	 * that order.
	 */
	private static void saveScoreline(final Object p0, final Object p1, final Object p2) {
		CallSiteLinker linker = CallSiteLinker.cells.get(69);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(69, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(69, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 70; gives the data set used for saving, linked separately from cell 11.
	 */
	private static DataSet currentDataSet(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(70);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(70, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", dataSetType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(70, null, failure);
			}
		}
		try {
			return (DataSet)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 71, (Object)Container; its result is validated and then laid out after saving.
	 */
	private static Container parentOf(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(71);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(71, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", containerType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(71, null, failure);
			}
		}
		try {
			return (Container)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	private static MethodType containerType() {
		// Shared by cells 71 and 75.
		final Class<?>[] parameters = {Object.class};
		return MethodType.methodType(Container.class, parameters);
	}
	/**
	 * Cell 72. This static overload takes an argument, so the one-argument call in mouseReleased
	 * resolves here rather than to the component's own no-argument validate.
	 */
	private static void validate(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(72);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(72, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSingleType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(72, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	private static MethodType voidSingleType() {
		// Shared by cells 72, 73, 77 and 78.
		final Class<?>[] parameters = {Object.class};
		return MethodType.methodType(void.class, parameters);
	}
	/**
	 * Cell 73; called right after cell 72 on the same container.
	 */
	private static void doLayout(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(73);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(73, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSingleType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(73, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 74; tried only when cell 62 returns false, and a true result takes the cancel branch.
	 */
	private static boolean matchesCancel(final Object value, final Object keyword) {
		CallSiteLinker linker = CallSiteLinker.cells.get(74);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(74, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(74, null, failure);
			}
		}
		try {
			return (boolean)((CallSite)linker.get()).getTarget().invokeExact(value, keyword);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 75; gives the container that the cancel branch passes to cells 76, 77 and 78.
	 */
	private static Container enclosingContainer(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(75);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(75, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", containerType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(75, null, failure);
			}
		}
		try {
			return (Container)((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 76; receives the container from cell 75 and this component.
	 */
	private static void addComponent(final Object receiver, final Object argument) {
		CallSiteLinker linker = CallSiteLinker.cells.get(76);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(76, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairVoidType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(76, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 77; revalidates the container after cell 76.
	 */
	private static void revalidate(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(77);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(77, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSingleType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(77, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
	/**
	 * Cell 78, the highest index, so the 79-slot cells array has no spare slot left for another
	 * wrapper.
	 */
	private static void repaint(final Object receiver) {
		CallSiteLinker linker = CallSiteLinker.cells.get(78);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(78, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSingleType(), ""), null);
			} catch (final LinkageError failure) {
				linker = CallSiteLinker.keep(78, null, failure);
			}
		}
		try {
			((CallSite)linker.get()).getTarget().invokeExact(receiver);
		} catch (final Throwable failure) {
			throw CallSiteLinker.pass(failure);
		}
	}
}

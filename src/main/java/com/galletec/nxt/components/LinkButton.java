/*
 * Paints a borderless, transparent Swing button with its label centered: gray when disabled, red
 * when enabled, and a lighter red on rollover. Each graphics, font and logging call in
 * paintComponent goes through a small static helper. On first use, the helper links a method
 * handle through the bootstrap method and caches it in a fixed slot of CallSiteLinker.sites. Slot
 * 1 holds the bootstrap handle itself, and slots 0 and 2 to 20 hold one call each. A failed link
 * is cached too, so every later call through that slot throws the same LinkageError.
 */
package com.galletec.nxt.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;

import javax.swing.JButton;

public class LinkButton extends JButton {

	/**
	 * Label that paintComponent draws; it is kept in step with JButton's own text only by the
	 * setText override below.
	 */
	private String text = "";
	/**
	 * Runs during class initialization, first through slot 2 (classText) and then slot 0
	 * (loggerFor), so a linkage failure in either slot appears as soon as the class is
	 * initialized.
	 */
	private static final Logger logger = loggerFor(classText(LinkButton.class));

	public LinkButton() {
		// Rollover tracking must be on, or the model never reports isRollover and the lighter
		// hover color in paintComponent is never chosen.
		setRolloverEnabled(true);

		// Non-opaque with no border, so the parent shows through and no border insets shrink the
		// area used for centering.
		setOpaque(false);
		setBorder(null);
	}

	@Override
	public void setText(String text) {
		// Stores the label first so the repaint below draws the new value; super.setText still
		// runs so JButton's own text stays current.
		this.text = text;
		super.setText(text);
		repaint();
	}

	@Override
	public void paintComponent(Graphics g) {
		// The model is read once so the rollover state tested below matches this paint pass.
		var buttonModel = getModel();
		var g2d = (Graphics2D) graphicsFor(g);

		// Fills the whole component with a fully transparent color, so no pixels from an earlier
		// paint remain under the text.
		applyClearColor(g2d, new Color(0, 0, 0, 0));
		applyClearArea(g2d, 0, 0, getWidth(), getHeight());

		applyAntialiasing(g2d, RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Only the last color set before drawing applies. Enabled sets red, then rollover
		// overrides it; disabled uses gray whatever the rollover state.
		if (!isEnabled()) {
			applyDisabledColor(g2d, new Color(179, 176, 182));
		} else {
			applyEnabledColor(g2d, new Color(255, 33, 24));

			if (buttonModel.isRollover()) {
				applyRolloverColor(g2d, new Color(252, 70, 35));
			}
		}

		Font font = null;

		try {
			// The calls below are linked at run time, so the compiler cannot see the checked exceptions they throw.
			if (false) {
				throw (FontFormatException) null;
			}
			if (false) {
				throw (IOException) null;
			}
			// The font is rebuilt at size 15 on every paint and not cached; the size is passed
			// boxed because the helper's slot takes an Object.
			font = fontFor(ImagePanel$MenuButton.decryptString(""), boxFloat(15.0F));
			applyFont(g2d, font);

			// Measures the string in the current font, so applyFont must run first or the width
			// would be for the previous font.
			var strWidth = (int) extentOf(boundsFor(fontMetricsOf(g2d), text, g2d));
			// Integer centering, for example width 200 and text width 80 give x = 100 - 40 = 60;
			// text wider than the button gives a negative x and is clipped on both sides.
			var x = getWidth() / 2 - strWidth / 2;

			// Vertical placement: with height 40 and a font measure of 15, y = 20 + 15 / 3 = 25,
			// both divisions truncating.
			applyText(g2d, text, x, getHeight() / 2 + fontMeasure(font) / 3);
		} catch (FontFormatException | IOException e) {
			// On a font failure the text is skipped and only the message is logged; the background
			// and color set above still take effect.
			report(logger, exceptionText(e));
		}

		// Runs after the try, so it still runs when the font fails, but an unchecked exception
		// from any helper skips it.
		finish(g2d);
	}

	// Resolves a call site from an encoded class, member name and descriptor.
	private static Object bootstrap(MethodHandles.Lookup lookup, String in, MethodType type, String out) {
		// Four state words stirred by the key; they carry over between 8-character blocks, so the
		// characters must be processed strictly in order.
		int ps0 = 0;
		int ps1 = 0;
		int ps2 = 0;
		int ps3 = 0;
		int in2 = 0;
		MethodHandle tempMtype;
		Exception ps = null;

		// Runs at most once: in2 is set to 2 before any work, so after a caught exception the loop
		// ends and BootstrapMethodError is thrown.
		while (in2 == 0) {
			try {
				in2 = 2;
				char[] tempObj = in.toCharArray();
				int[] s = new int[4];
				// Packs the first eight characters of in into four 32-bit key words, two
				// characters each, with the odd-indexed character in the high half.
				s[0] = ((tempObj[1] << 16) | tempObj[0]);
				s[1] = ((tempObj[3] << 16) | tempObj[2]);
				s[2] = ((tempObj[5] << 16) | tempObj[4]);
				s[3] = ((tempObj[7] << 16) | tempObj[6]);
				char[] ps2a = out.toCharArray();
				int id = ps2a.length;

				for (int i = 0; i < id; i++) {
					// Every eighth character the state is stirred for 48 rounds, mixing in key
					// word j % 4 plus j, before the next block is transformed.
					if (i % 8 == 0) {
						for (int j = 0; j <= 47; j++) {
							ps1 += ps0 + ((ps0 << 6) ^ (ps0 >> 8)) + (s[j % 4] + j);
							ps0 += ps1 + ((ps1 << 6) ^ (ps1 >> 8)) + (s[j % 4] + j);
							ps3 += ps2 + ((ps2 << 6) ^ (ps2 >> 8)) + (s[j % 4] + j);
							ps2 += ps3 + ((ps3 << 6) ^ (ps3 >> 8)) + (s[j % 4] + j);
						}
					}

					// Each character is XORed with one state word: the upper half of ps0 or ps2
					// for even positions in the block, and the low 16 bits of ps1 or ps3 (through
					// the char cast) for odd ones.
					switch (i % 8) {
						case 0, 4 -> ps2a[i] = (char) (ps2a[i] ^ (ps0 >> 16));
						case 1, 5 -> ps2a[i] = (char) (ps2a[i] ^ ps1);
						case 2, 6 -> ps2a[i] = (char) (ps2a[i] ^ (ps2 >> 16));
						case 3, 7 -> ps2a[i] = (char) (ps2a[i] ^ ps3);
					}
				}

				// Decoded layout: char 0 picks the lookup kind, char 1 holds the class name length
				// n, chars 2 to n+1 hold the class name, char n+2 holds the member name length m,
				// and the rest after that name is the descriptor. With n = 5, the name length sits
				// at index 7 and the name starts at index 8.
				var tempCls = Class.forName(new String(ps2a, 2, ps2a[1]));

				// A value of 184 selects findStatic; any other value selects findVirtual on the
				// same class, name and descriptor.
				switch (ps2a[0]) {
					case 184 -> {
						tempMtype = lookup.findStatic(tempCls, new String(ps2a, ps2a[1] + 3, ps2a[ps2a[1] + 2]), MethodType.fromMethodDescriptorString(new String(ps2a, ps2a[1] + ps2a[ps2a[1] + 2] + 3, ps2a.length - (ps2a[1] + ps2a[ps2a[1] + 2] + 3)), LinkButton.class.getClassLoader()));
					}
					default -> {
						tempMtype = lookup.findVirtual(tempCls, new String(ps2a, ps2a[1] + 3, ps2a[ps2a[1] + 2]), MethodType.fromMethodDescriptorString(new String(ps2a, ps2a[1] + ps2a[ps2a[1] + 2] + 3, ps2a.length - (ps2a[1] + ps2a[ps2a[1] + 2] + 3)), LinkButton.class.getClassLoader()));

					}
				}
				// Adapts the found handle to the caller's requested type, mostly Object
				// parameters, so the helpers' invokeExact calls match; an impossible adaptation
				// throws and ends in BootstrapMethodError.
				tempMtype = tempMtype.asType(type);
			} catch (Exception e) {
				ps = e;
				continue;
			}
			return new ConstantCallSite(tempMtype);
		}
		throw new BootstrapMethodError();
	}

	// Links each call site once and caches the result or the linkage failure per index.
	private static final class CallSiteLinker {
		/**
		 * Exactly one of site and fail is meant to be set; get() decides by fail alone.
		 */
		final Object site;
		final LinkageError fail;
		/**
		 * One slot per linked call, indices 0 to 20, matching the 21 helpers below.
		 */
		static final AtomicReferenceArray<CallSiteLinker> sites = new AtomicReferenceArray<>(21);
		CallSiteLinker(Object site, LinkageError fail) {
			this.site = site;
			this.fail = fail;
		}
		static CallSiteLinker keep(int bsmi, Object next, LinkageError fail) {
			// Stores only into an empty slot, so when threads race the first entry wins and every
			// caller returns that same stored entry.
			sites.compareAndSet(bsmi, null, new CallSiteLinker(next, fail));
			return sites.get(bsmi);
		}
		Object get() {
			if (fail != null) {
				// A cached failure is rethrown on each use rather than retrying the link.
				throw fail;
			}
			return site;
		}
		/**
		 * args are lookup, name, requested MethodType and extra data, in the order the bootstrap
		 * method expects.
		 */
		static Object link(MethodHandle bsm, Object... args) {
			Object o;
			try {
				o = bsm.invokeWithArguments(args);
				if (!(o instanceof CallSite)) {
					throw new ClassCastException();
				}
				// The target type must equal the requested MethodType exactly, because the helpers
				// call it with invokeExact.
				if (!((CallSite) o).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
			return o;
		}
		static Object constant(MethodHandle bsm, Object... args) {
			try {
				// Requires a bootstrap method that takes a Lookup first and at least two
				// parameters.
				if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Class<?> type = (Class<?>) args[2];
				// Passes the bootstrap result through an identity handle of class args[2], so a
				// value of the wrong type fails and is wrapped as BootstrapMethodError.
				return MethodHandles.identity(type).invoke(bsm.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		/**
		 * Turns a reflective lookup failure into the matching LinkageError, reusing a LinkageError
		 * cause as is.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			}
			// Defaults to IncompatibleClassChangeError, then narrows by exception kind; the later
			// checks override the default.
			LinkageError fail = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				fail = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				fail = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				fail = new NoSuchFieldError(ex.getMessage());
			}
			// The cause is the original cause if there is one, otherwise the reflective exception
			// itself.
			fail.initCause(ex.getCause() == null ? ex : ex.getCause());
			return fail;
		}
		/**
		 * The unchecked cast to T is erased, so any Throwable, checked ones included, leaves
		 * without being declared; the RuntimeException return type only lets callers write throw
		 * pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
	}
	private static Logger loggerFor(Object source) {
		// Pattern shared by every call helper: read the slot, link and cache on the first miss,
		// then invokeExact the target. Its static types must match loggerType exactly, which is
		// why the result is cast right at the call.
		CallSiteLinker site = CallSiteLinker.sites.get(0);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(0, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(0, null, fail);
			}
		}
		try {
			return ((Logger) ((CallSite) site.get()).getTarget().invokeExact(source));
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	/**
	 * Looks up the bootstrap method itself with this class's lookup, so the private method is
	 * reachable; reflective failures are mapped to LinkageError by failure().
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinker site = CallSiteLinker.sites.get(1);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(LinkButton.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException ex) {
				site = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(1, null, fail);
			}
		}
		return (MethodHandle) site.get();
	}
	private static MethodType bootstrapType() {
		// Must match bootstrap's parameter list exactly, or findStatic fails and slot 1 caches the
		// error.
		return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
	}
	private static MethodType loggerType() {
		return MethodType.methodType(Logger.class, new Class<?>[]{Object.class});
	}
	private static String classText(Object source) {
		// Slot 2, called from the logger field's initializer, so it is linked before any painting.
		CallSiteLinker site = CallSiteLinker.sites.get(2);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(2, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(2, null, fail);
			}
		}
		try {
			return ((String) ((CallSite) site.get()).getTarget().invokeExact(source));
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType stringType() {
		return MethodType.methodType(String.class, new Class<?>[]{Object.class});
	}
	/**
	 * paintComponent casts the result to Graphics2D, so a target returning another Graphics
	 * subtype fails there with ClassCastException.
	 */
	private static Graphics graphicsFor(Object graphics) {
		CallSiteLinker site = CallSiteLinker.sites.get(3);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(3, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", graphicsType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(3, null, fail);
			}
		}
		try {
			return ((Graphics) ((CallSite) site.get()).getTarget().invokeExact(graphics));
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType graphicsType() {
		return MethodType.methodType(Graphics.class, new Class<?>[]{Object.class});
	}
	/**
	 * Slot 4; shares the two-Object void signature with the slots 7, 8, 9, 12 and 18 helpers.
	 */
	private static void applyClearColor(Object g2d, Object color) {
		CallSiteLinker site = CallSiteLinker.sites.get(4);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(4, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(4, null, fail);
			}
		}
		try {
			((CallSite) site.get()).getTarget().invokeExact(g2d, color);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType voidPairType() {
		return MethodType.methodType(void.class, new Class<?>[]{Object.class, Object.class});
	}
	/**
	 * Slot 5; the four int coordinates stay primitive in the signature, so invokeExact gets them
	 * unboxed.
	 */
	private static void applyClearArea(Object g2d, int x, int y, int width, int height) {
		CallSiteLinker site = CallSiteLinker.sites.get(5);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(5, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntsType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(5, null, fail);
			}
		}
		try {
			((CallSite) site.get()).getTarget().invokeExact(g2d, x, y, width, height);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType voidObjectIntsType() {
		return MethodType.methodType(void.class, new Class<?>[]{Object.class, int.class, int.class, int.class, int.class});
	}
	/**
	 * Slot 6; key and value are passed as Object to fit voidTripleType.
	 */
	private static void applyAntialiasing(Object g2d, Object key, Object value) {
		CallSiteLinker site = CallSiteLinker.sites.get(6);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(6, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", voidTripleType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(6, null, fail);
			}
		}
		try {
			((CallSite) site.get()).getTarget().invokeExact(g2d, key, value);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType voidTripleType() {
		return MethodType.methodType(void.class, new Class<?>[]{Object.class, Object.class, Object.class});
	}
	private static void applyDisabledColor(Object g2d, Object color) {
		CallSiteLinker site = CallSiteLinker.sites.get(7);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(7, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(7, null, fail);
			}
		}
		try {
			((CallSite) site.get()).getTarget().invokeExact(g2d, color);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static void applyEnabledColor(Object g2d, Object color) {
		CallSiteLinker site = CallSiteLinker.sites.get(8);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(8, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(8, null, fail);
			}
		}
		try {
			((CallSite) site.get()).getTarget().invokeExact(g2d, color);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static void applyRolloverColor(Object g2d, Object color) {
		CallSiteLinker site = CallSiteLinker.sites.get(9);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(9, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(9, null, fail);
			}
		}
		try {
			((CallSite) site.get()).getTarget().invokeExact(g2d, color);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	/**
	 * Slot 10; the declared throws of the linked target reach paintComponent through pass()
	 * unchanged.
	 */
	private static Font fontFor(Object fontSource, Object fontSize) {
		CallSiteLinker site = CallSiteLinker.sites.get(10);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(10, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", fontType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(10, null, fail);
			}
		}
		try {
			return ((Font) ((CallSite) site.get()).getTarget().invokeExact(fontSource, fontSize));
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType fontType() {
		return MethodType.methodType(Font.class, new Class<?>[]{Object.class, Object.class});
	}
	/**
	 * Slot 11; the only signature with a primitive float parameter, so invokeExact must receive a
	 * float, not a Float.
	 */
	private static Float boxFloat(float value) {
		CallSiteLinker site = CallSiteLinker.sites.get(11);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(11, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", floatType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(11, null, fail);
			}
		}
		try {
			return ((Float) ((CallSite) site.get()).getTarget().invokeExact(value));
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType floatType() {
		return MethodType.methodType(Float.class, new Class<?>[]{float.class});
	}
	private static void applyFont(Object g2d, Object font) {
		CallSiteLinker site = CallSiteLinker.sites.get(12);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(12, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(12, null, fail);
			}
		}
		try {
			((CallSite) site.get()).getTarget().invokeExact(g2d, font);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	/**
	 * Slot 13; the (double) cast on invokeExact declares a primitive return, which must match
	 * doubleType exactly.
	 */
	private static double extentOf(Object rect2D) {
		CallSiteLinker site = CallSiteLinker.sites.get(13);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(13, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", doubleType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(13, null, fail);
			}
		}
		try {
			return ((double) ((CallSite) site.get()).getTarget().invokeExact(rect2D));
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType doubleType() {
		return MethodType.methodType(double.class, new Class<?>[]{Object.class});
	}
	/**
	 * Slot 14; the argument order is metrics, text, graphics, as paintComponent passes them.
	 */
	private static Rectangle2D boundsFor(Object fontMetrics, Object text, Object g2d) {
		CallSiteLinker site = CallSiteLinker.sites.get(14);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(14, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", rectangleType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(14, null, fail);
			}
		}
		try {
			return ((Rectangle2D) ((CallSite) site.get()).getTarget().invokeExact(fontMetrics, text, g2d));
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType rectangleType() {
		return MethodType.methodType(Rectangle2D.class, new Class<?>[]{Object.class, Object.class, Object.class});
	}
	private static FontMetrics fontMetricsOf(Object g2d) {
		CallSiteLinker site = CallSiteLinker.sites.get(15);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(15, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", fontMetricsType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(15, null, fail);
			}
		}
		try {
			return ((FontMetrics) ((CallSite) site.get()).getTarget().invokeExact(g2d));
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType fontMetricsType() {
		return MethodType.methodType(FontMetrics.class, new Class<?>[]{Object.class});
	}
	/**
	 * Slot 16; draws at the given baseline position computed in paintComponent.
	 */
	private static void applyText(Object g2d, Object text, int x, int y) {
		CallSiteLinker site = CallSiteLinker.sites.get(16);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(16, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", voidPairIntsType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(16, null, fail);
			}
		}
		try {
			((CallSite) site.get()).getTarget().invokeExact(g2d, text, x, y);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType voidPairIntsType() {
		return MethodType.methodType(void.class, new Class<?>[]{Object.class, Object.class, int.class, int.class});
	}
	/**
	 * Slot 17; the int result feeds the vertical offset, where it is divided by 3 with truncation.
	 */
	private static int fontMeasure(Object font) {
		CallSiteLinker site = CallSiteLinker.sites.get(17);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(17, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(17, null, fail);
			}
		}
		try {
			return ((int) ((CallSite) site.get()).getTarget().invokeExact(font));
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType intType() {
		return MethodType.methodType(int.class, new Class<?>[]{Object.class});
	}
	/**
	 * Slot 18; reached only from the font-failure branch, so it is linked on the first failure.
	 */
	private static void report(Object logger, Object message) {
		CallSiteLinker site = CallSiteLinker.sites.get(18);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(18, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(18, null, fail);
			}
		}
		try {
			((CallSite) site.get()).getTarget().invokeExact(logger, message);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	/**
	 * Slot 19; reuses stringType, the same signature as classText in slot 2.
	 */
	private static String exceptionText(Object e) {
		CallSiteLinker site = CallSiteLinker.sites.get(19);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(19, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(19, null, fail);
			}
		}
		try {
			return ((String) ((CallSite) site.get()).getTarget().invokeExact(e));
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	/**
	 * Slot 20, the last slot; takes only the graphics object and returns nothing.
	 */
	private static void finish(Object g2d) {
		CallSiteLinker site = CallSiteLinker.sites.get(20);
		if (site == null) {
			try {
				site = CallSiteLinker.keep(20, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
			} catch (LinkageError fail) {
				site = CallSiteLinker.keep(20, null, fail);
			}
		}
		try {
			((CallSite) site.get()).getTarget().invokeExact(g2d);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}
	private static MethodType voidType() {
		return MethodType.methodType(void.class, new Class<?>[]{Object.class});
	}
}

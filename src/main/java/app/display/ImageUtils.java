/*
 * Provides AWT and text helpers: an IPv4 string check built as a character state machine,
 * aspect-preserving size scaling, lenient integer parsing, offscreen image creation through a
 * hidden window, a root-container search, null-stripping array copies, reflective method lookup,
 * and caller details read from a printed stack trace. Almost every library operation goes through
 * a private wrapper that links a call site once through the bootstrap and keeps it in a shared
 * cell array, with one cell per wrapper. The hidden frame and window are built on the first
 * createImage call and then reused. lineOffset is filled in during class initialization and later
 * lets getCallerInfo skip the leading lines of a trace.
 */
package app.display;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class ImageUtils
{
	/**
	 * Hidden owner frame for window; both are set together on the first createImage call and never
	 * replaced.
	 */
	private static Frame frame			= null;
	private static Window window		= null;
	/**
	 * Runs during class initialization, after frame and window are set to null; getCallerInfo adds
	 * it to its level argument.
	 */
	private static int lineOffset		= computeLineOffset();

	/**
	 * Returns true if and only if the specified string is a valid IPv4
	 * address: four decimal numbers of one to three digits, each at most
	 * 255, separated by dots, with optional leading and trailing spaces and
	 * tabs but no internal spaces or tabs.
	 */
	public static final boolean isValidIpv4(String s)
	{
		// state counts parsing stages: 0 skips leading blanks, odd states 1, 3, 5 and 7 read one
		// octet each, even states 2, 4 and 6 expect a dot, and 8 skips trailing blanks. n is one
		// more than the number of digits read in the current octet.
		int state = 0, n = 1, i = 0;
		boolean valid = true;
		char[] c = toChars(s);

		while (i < c.length)
		{
			switch (state)
			{
			// Octet states; a non-digit ends the octet by stepping i back so the next state sees
			// the same character again.
			case 1:
			case 3:
			case 5:
			case 7:
				int stateIn = state;
				int nIn = n;

				if (isDigit(c[i]))
				{
					n++;

					// Three digits make n reach 4, which forces the move to the dot state, so
					// "1234" fails there on the '4'.
					if (n == 4)
					{
						state++;
					}
				}
				else if (n == 1)
				{
					// A non-digit before any digit (n == 1) rejects the string, for example
					// "1..2".
					valid = false;

					break;
				}
				else
				{
					// The i-- undoes the coming i++, so the terminating character is examined
					// again by the dot or trailing-blank state.
					state++;
					i--;
				}

				if (state != stateIn || i == c.length - 1)
				{
					// The sum runs from j = i - n + 2 to i, which covers exactly n - 1 digits, and
					// place is divided by 10 after each one; "255" passes and "256" fails the
					// check below.
					int place = (int)power(10.0, (double)n - 2.0);
					int value = 0;

					for (int j = i - n + 2; j <= i; value += digit(c[j++], 10) * place,
						place /= 10)
					;

					if (value > 255)
					{
						valid = false;
					}
				}
				break;
			case 2:
			case 4:
			case 6:
				// A dot moves to the next octet state and resets the digit count; any other
				// character rejects the string.
				if (c[i] == '.')
				{
					state++;
					n = 1;
				}
				else
				{
					valid = false;
				}
				break;
			// Blanks are skipped. The first other character advances the state and is read again,
			// so a stray character after the last octet reaches state 9, and the final check
			// returns false.
			case 0:
			case 8:
				if (c[i] != ' ' && c[i] != '\t')
				{
					state++;
					i--;
				}
				break;
			}

			if (!valid)
			{
				break;
			}
			i++;
		}
		// In state 7 at least one digit must follow the last dot
		return (valid && ((state == 7 && n > 1) || state == 8));
	}

	/** Usage: newDim = scaleToFit(maxDim, picDim) */
	public static final Dimension scaleToFit(
		Dimension maxSize,
		Dimension actualSize)
	{
		// Each ratio says how much the picture may grow or shrink along one axis. The smaller
		// ratio is used for both axes, so the aspect ratio holds and both sides fit. For max
		// 100x100 and picture 200x50, the ratios are 0.5 and 2.0, and the result is 100x25.
		// Casting to int truncates. A zero picture side gives an infinite ratio, and the other
		// ratio is then used.
		double scaleWidth = (double)maxSize.width/(double)actualSize.width;
		double scaleHeight = (double)maxSize.height/(double)actualSize.height;
		int scaledWidth, scaledHeight;

		if (scaleWidth < scaleHeight)
		{
			scaledWidth = (int)((double)actualSize.width*scaleWidth);
			scaledHeight = (int)((double)actualSize.height*scaleWidth);
		}
		else
		{
			scaledWidth = (int)((double)actualSize.width*scaleHeight);
			scaledHeight = (int)((double)actualSize.height*scaleHeight);
		}
		return new Dimension(scaledWidth, scaledHeight);
	}

	/** Like scaleToFit, but never returns a size larger than actualSize. */
	public static final Dimension fitWithin(
		Dimension maxSize,
		Dimension actualSize)
	{
		// scaleToFit may enlarge a small picture; in that case actualSize itself is returned, not
		// a copy.
		Dimension dim = scaleToFit(maxSize, actualSize);

		if (dim.width > actualSize.width || dim.height > actualSize.height)
		{
			return actualSize;
		}
		return dim;
	}


	/** Returns 0 on any parsing exception. */
	public static final int parseIntOrZero(String num)
	{
		int value = 0;
		try
		{
			// new Integer throws NumberFormatException for null, empty or non-integer text such as
			// "1.5", and all of these give 0. Exceptions of other types raised by toInt are not
			// caught.
			value = toInt(new Integer(num));
		}
		catch (NumberFormatException ex){}
		return value;
	}


	public static final Image createImage(Dimension dim)
	{
		return createImage(dim.width, dim.height);
	}

	public static final Image createImage(int w, int h)
	{
		// Width and height are raised to at least 1, so (0, -5) asks for a 1x1 image.
		if (w < 1)
		{
			w = 1;
		}
		if (h < 1)
		{
			h = 1;
		}

		// Only window is tested. The frame and window are created once, placed at 0,0 and packed
		// before the first image is made from the window.
		if (window == null)
		{
			frame = new Frame();
			window = new Window(frame);
			setLocation(window, 0, 0);
			pack(window);
		}

		return createImage(window, w, h);
	}


	public static final Container getRootContainer(Component comp)
	{
		if (comp == null)
		{
			return null;
		}

		// Starts at the parent, so a component with no parent gives null, not itself. Otherwise
		// the last non-null container on the chain is returned.
		Container con = parentOf(comp), root = null;

		while (con != null)
		{
			root = con;
			con = parentOfContainer(con);
		}
		return root;
	}


	public static final Object[] copyNonNull(Object[] src, Class compClass)
	{
		try
		{
			if (src == null)
			{
				// No source array: an empty array of the given component type
				if (compClass == null)
				{
					return new Object[0];
				}
				return (Object[])newArray(compClass, 0);
			}

			// The first pass counts the non-null entries so the destination can be sized exactly.
			int used = 0;
			for (int i = 0; i < src.length; i++)
			{
				if (src[i] != null)
				{
					used++;
				}
			}

			// Created by newArrayCopy from classOf applied to the source array's class, with
			// length used.
			Object[] dest = (Object[])newArrayCopy(classOf(src.getClass()), used);

			int j = 0;
			// The second pass copies in source order. For [a, null, b], used is 2 and dest becomes
			// [a, b].
			for (int i = 0; i < src.length; i++)
			{
				if (src[i] != null)
				{
					dest[j++] = src[i];
				}
			}
			return dest;
		}
		catch (NegativeArraySizeException ex)
		{
			// A negative size from the array creation gives null instead of an exception.
			return null;
		}
	}


	public static final Method findMethod(
		String ownerClass,
		String name,
		String[] params)
	{
	try
	{
	// A null parameter list means a method with no parameters.
	if (params == null)
	{
		params = new String[0];
	}

	Class owner = loadClass(ownerClass);
	Class paramClasses[] = new Class[params.length];

	for (int i = 0; i < paramClasses.length; i++)
	{
		// Each parameter name is resolved separately, in order, so paramClasses[i] matches
		// params[i].
		paramClasses[i] = loadParamClass(params[i]);
	}

	return getMethod(owner, name, paramClasses);
	}
	catch (Exception err)
	{
	// Any Exception in loading or lookup is printed and turns into a null result; Errors still
	// propagate.
	printStackTrace(err);
	}
	return null;
	}





	/**
	 * Returns {className, methodName, location}. location is the text after the last colon inside
	 * the frame's parentheses, usually the line number, and is empty when there is no colon. If
	 * parsing fails partway, every field not yet assigned stays empty.
	 */
	public static final String[] getCallerInfo(int level)
	{
		String className = "", methodName = "", location = "";

		try
		{
			// The exception is created here only so that its stack trace starts at this method.
			throw new Exception();
		}
		catch (Exception ex)
		{
		try
		{
			// The PrintWriter buffers output, so it must be flushed before toByteArray or the
			// bytes may be incomplete.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			PrintWriter pw = new PrintWriter(baos);
			printTrace(ex, pw);
			flush(pw);
			byte[] series = toByteArray(baos);
			// Skips n lines by finding n newlines. If lineOffset counts only the header line,
			// level 0 selects this method's own frame and level 1 its caller. A level beyond the
			// trace runs off the array, and the catch below absorbs it.
			int i = 0, j, k, m, n = level + lineOffset;
			for (int line = 0; line < n; line++)
			{
				while (series[i] != '\n')
				{
					i++;
				}
				i++;
			}
			// Now series[i] is the first character of line n
			j = i;
			// A frame line such as "\tat p.C.m(C.java:42)" is scanned for its leading spaces, then
			// the word "at", then one space, which leaves j at 'p'.
			while (series[j] == ' ')
			{
				j++;
			}
			// Stops at the space after the word before the qualified name.
			while (series[j] != ' ')
			{
				j++;
			}

			// Now we're at the beginning of the class name
			j++;
			// k stops at '(' or a space, the end of "p.C.m".
			k = j;
			while ((series[k] != ' ') && (series[k] != '('))
			{
				k++;
			}

			// Now we're at the end of the class/method name
			m = k;
			// Walks back to the last dot, which separates the class name "p.C" from the method
			// name "m".
			while (series[m] != '.')
			{
				m--;
			}

			m++;
			// Now we're at the first letter of the method name
			className = new String(series, j, m - 1 - j);
			methodName = new String(series, m, k - m);

			// end finds the newline. Subtracting the separator length ("\n" or "\r\n") lands on
			// the closing ')', so the location excludes it.
			int end = k;
			while (series[end] != '\n')
			{
				end++;
			}

			// Step back past the line separator to the closing parenthesis
			end -= System.lineSeparator().length();
			int start = end;
			// The search for a colon stops at k, so a colon in the class or method part is never
			// taken. In "(C.java:42)" start ends on ':' and the location is "42".
			while ((start > k) && (series[start] != ':'))
			{
				start--;
			}
			// Now we're at the colon before the line number if present
			if  (start == k)
			{
				// No colon, the location stays empty
				start = end;
			}
			else
			{
				// Skip past colon
				start++;
			}

			// Any exception in the parsing above is swallowed, and the fields keep whatever was
			// assigned before it.
			location = new String(series, start, end - start);
		}
		catch (Exception xErr)
		{
		}
		}
		// Never returns null; missing parts are empty strings.
		return new String[] {className, methodName, location};
		}


	/** Counts the stack trace lines that come before the first frame of this class. */
	protected static final int computeLineOffset()
	{
		// The result is the number of newlines before the first place where the class name bytes
		// occur in a fresh trace, that is, the header lines above this class's first frame.
		int lineOffset = 0;
		try
		{
			throw new Exception();
		}
		catch (Exception ex)
		{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			PrintWriter pw = new PrintWriter(baos);
			printTrace2(ex, pw);
			flush2(pw);

			byte[] series = toByteArray2(baos);
			// The needle is readClassBytes applied to getClassName of this class, and it is
			// compared byte for byte with the printed trace.
			byte[] myClass = (byte[])readClassBytes(getClassName(new ImageUtils().getClass()));
			int i = 0, j;
			boolean matchFound = false;

			// There is no explicit bound. If no match exists, series[i + j] goes past the end, and
			// the catch below sets the offset to 0.
			while (!matchFound)
			{
				j = 0;
				while ((j < myClass.length) && (myClass[j] == series[i + j]))
				{
					j++;
				}

				if (j == myClass.length)
				{
					matchFound = true;
				}
				else
				{
					// Each newline passed before the match adds one line to the offset.
					if (series[i] == '\n')
					{
						lineOffset++;
					}
					i++;
				}
			}
		}
		catch (Exception ex2)
		{
			// Any failure leaves getCallerInfo with no offset, counting lines from the top of the
			// trace.
			lineOffset = 0;
		}
		}
		return lineOffset;
	}




	/**
	 * Bootstrap for the indirect call sites: decodes the owner class, method
	 * name and descriptor of the target from the data string, keyed by the
	 * first eight characters of the call site name, and binds the target as a
	 * constant call site.
	 */
	private static Object bootstrap(
		MethodHandles.Lookup l,
		String name,
		MethodType type,
		String data)
	{
		// The for (;;) only declares the state arrays h and key; each pass through the try either
		// returns a call site or throws.
		for (int h[] = {0, 0, 0, 0}, key[] = new int[4];;)
			try
			{
				char c[] = name.toCharArray();

				// Packs the first eight chars of name into four ints, two per int with the odd
				// char in the high half. A name shorter than eight chars throws here, which
				// becomes a BootstrapMethodError.
				key[0] = ((int)c[1]) << 16 | (int)c[0];
				key[1] = ((int)c[3]) << 16 | (int)c[2];
				key[2] = ((int)c[5]) << 16 | (int)c[4];
				key[3] = ((int)c[7]) << 16 | (int)c[6];
				c = data.toCharArray();

				for (int j = 0, length = c.length; j < length; j++)
				{
					// Every eighth character, h is stirred by 48 rounds that mix all four key
					// words, so each group of eight chars uses fresh state.
					if ((j % 8) == 0)
					{
						for (int k = 0; k <= 47; k++)
						{
							h[1] += h[0] + ((h[0] << 6) ^ (h[0] >> 8)) + (key[(k % 4)] + k);
							h[0] += h[1] + ((h[1] << 6) ^ (h[1] >> 8)) + (key[(k % 4)] + k);
							h[3] += h[2] + ((h[2] << 6) ^ (h[2] >> 8)) + (key[(k % 4)] + k);
							h[2] += h[3] + ((h[3] << 6) ^ (h[3] >> 8)) + (key[(k % 4)] + k);
						}
					}

					// Even positions XOR with the high 16 bits of an h word and odd positions with
					// its low bits (the char cast keeps 16 bits); positions 4 to 7 reuse the words
					// of positions 0 to 3.
					switch (j % 8)
					{
					case 0: c[j] = (char)((h[0] >> 16) ^ (int)c[j]); break;
					case 1: c[j] = (char)(h[1] ^ (int)c[j]); break;
					case 2: c[j] = (char)((h[2] >> 16) ^ (int)c[j]); break;
					case 3: c[j] = (char)(h[3] ^ (int)c[j]); break;
					case 4: c[j] = (char)((h[0] >> 16) ^ (int)c[j]); break;
					case 5: c[j] = (char)(h[1] ^ (int)c[j]); break;
					case 6: c[j] = (char)((h[2] >> 16) ^ (int)c[j]); break;
					case 7: c[j] = (char)(h[3] ^ (int)c[j]); break;
					}
				}

				// Decoded layout: c[1] is the class name length and the name starts at index 2,
				// then one char gives the method name length, then the name, and the rest is the
				// method descriptor.
				Class caller = Class.forName(new String(c, 2, c[1]));
				// c[0] equal to 184 selects findStatic and any other value selects findVirtual.
				// The descriptor is resolved with this class's loader.
				MethodHandle handle = (c[0] == 184)
					? l.findStatic(
					caller,
					new String(c, c[1] + 3, c[c[1] + 2]),
					MethodType.fromMethodDescriptorString(
					new String(
					c,
					c[1] + c[c[1] + 2] + 3,
					c.length - (c[1] + c[c[1] + 2] + 3)),
					ImageUtils.class.getClassLoader()))
					: l.findVirtual(
					caller,
					new String(c, c[1] + 3, c[c[1] + 2]),
					MethodType.fromMethodDescriptorString(
					new String(
					c,
					c[1] + c[c[1] + 2] + 3,
					c.length - (c[1] + c[c[1] + 2] + 3)),
					ImageUtils.class.getClassLoader()));
				// asType adapts the found handle to the type the call site was requested with;
				// ConstantCallSite fixes it permanently.
				return new ConstantCallSite(handle.asType(type));
			}
			catch (Exception e)
			{
				// Errors pass through unchanged, and every other exception is replaced by a
				// BootstrapMethodError with no cause.
				try
				{
					throw e;
				}
				catch (Error y) {throw y;}
				catch (Throwable x) {throw new
						BootstrapMethodError();}
			}
	}

	/** Returns the handle of the bootstrap method, cached in cell 1. */
	private static MethodHandle bootstrapHandle()
	{
		// Cell 1 holds either the bootstrap handle or the LinkageError from finding it. The lookup
		// is attempted once, and later calls get the same handle or the same error.
		CallSiteCache cache = CallSiteCache.cells.get(1);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					1,
					MethodHandles.lookup().findStatic(
					ImageUtils.class,
					"",
					bootstrapType()),
					null);
			}
			catch (ReflectiveOperationException x)
			{
				cache = CallSiteCache.keep(1, null, CallSiteCache.failure(x));
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(1, null, y);
			}
		// Throws the stored LinkageError if the lookup failed.
		return (MethodHandle)cache.get();
	}

	/**
	 * Matches the parameters of bootstrap: lookup, name, requested type and data string.
	 */
	private static MethodType bootstrapType()
	{
		return MethodType.methodType(
			Object.class,
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class,
			String.class);
	}


	private static MethodType toCharsType()
	{
		return MethodType.methodType(char[].class, Object.class);
	}

	/**
	 * Every wrapper below works the same way. On first use it asks the bootstrap for a call site
	 * of its exact type and stores it in its own cell, then it calls the site's target with
	 * invokeExact.
	 */
	private static char[] toChars(Object x)
	{
		// Cell 0 belongs to this wrapper alone; the cell numbers are fixed and must stay distinct.
		CallSiteCache<?> cache = CallSiteCache.cells.get(0);
		if (cache == null)
			try
			{
				// A link failure is stored as well, so every later call rethrows the same
				// LinkageError instead of linking again.
				cache = CallSiteCache.keep(
					0,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					toCharsType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(0, null, y);
			}
		try
		{
			// invokeExact needs the cast and argument types to match the target type exactly; site
			// has already checked that the target type equals toCharsType.
			return (char[])((CallSite)(cache.get())).getTarget().invokeExact(x);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static MethodType isDigitType()
	{
		return MethodType.methodType(boolean.class, char.class);
	}

	/**
	 * Cell 2; isValidIpv4 calls this once per octet character.
	 */
	private static boolean isDigit(char c)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(2);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					2,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					isDigitType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(2, null, y);
			}
		try
		{
			return (boolean)((CallSite)(cache.get())).getTarget().invokeExact(c);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static MethodType powerType()
	{
		return MethodType.methodType(double.class, double.class, double.class);
	}

	/**
	 * Cell 3; isValidIpv4 uses its result, cast to int, as the starting place value of an octet.
	 */
	private static double power(double x, double y)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(3);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					3,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					powerType(),
					""),
					null);
			}
			catch (LinkageError y2)
			{
				cache = CallSiteCache.keep(3, null, y2);
			}
		try
		{
			return (double)((CallSite)(cache.get())).getTarget().invokeExact(x, y);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static MethodType digitType()
	{
		return MethodType.methodType(int.class, char.class, int.class);
	}

	/**
	 * Cell 4; called with radix 10 for each octet digit.
	 */
	private static int digit(char c, int r)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(4);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					4,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					digitType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(4, null, y);
			}
		try
		{
			return (int)((CallSite)(cache.get())).getTarget().invokeExact(c, r);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static MethodType toIntType()
	{
		return MethodType.methodType(int.class, Object.class);
	}

	/**
	 * Cell 5; gives parseIntOrZero its result.
	 */
	private static int toInt(Object x)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(5);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					5,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					toIntType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(5, null, y);
			}
		try
		{
			return (int)((CallSite)(cache.get())).getTarget().invokeExact(x);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static MethodType setLocationType()
	{
		return MethodType.methodType(void.class, Object.class, int.class, int.class);
	}

	/**
	 * Cell 6; the void return in setLocationType lets invokeExact be called as a plain statement.
	 */
	private static void setLocation(Object c, int x, int y)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(6);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					6,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					setLocationType(),
					""),
					null);
			}
			catch (LinkageError y2)
			{
				cache = CallSiteCache.keep(6, null, y2);
			}
		// No result is cast, since the site type returns void.
		try
		{
			((CallSite)(cache.get())).getTarget().invokeExact(c, x, y);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static MethodType voidOfObjectType()
	{
		return MethodType.methodType(void.class, Object.class);
	}

	private static void pack(Object c)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(7);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					7,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					voidOfObjectType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(7, null, y);
			}
		try
		{
			((CallSite)(cache.get())).getTarget().invokeExact(c);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static MethodType createImageType()
	{
		return MethodType.methodType(Image.class, Object.class, int.class, int.class);
	}

	/**
	 * Cell 8; shares the name createImage with the public overloads but takes the target as its
	 * first argument.
	 */
	private static Image createImage(Object c, int w, int h)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(8);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					8,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					createImageType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(8, null, y);
			}
		try
		{
			return (Image)((CallSite)(cache.get())).getTarget().invokeExact(c, w, h);
		}
		catch (Throwable h2) {throw CallSiteCache.pass(h2);}
	}

	private static MethodType containerOfObjectType()
	{
		return MethodType.methodType(Container.class, Object.class);
	}

	/**
	 * Cell 9. parentOfContainer has the same type but uses cell 10, so each gets its own call
	 * site.
	 */
	private static Container parentOf(Object c)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(9);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					9,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					containerOfObjectType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(9, null, y);
			}
		try
		{
			return (Container)((CallSite)(cache.get())).getTarget().invokeExact(c);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static Container parentOfContainer(Object c)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(10);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					10,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					containerOfObjectType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(10, null, y);
			}
		try
		{
			return (Container)((CallSite)(cache.get())).getTarget().invokeExact(c);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static MethodType objectIntToObjectType()
	{
		return MethodType.methodType(Object.class, Object.class, int.class);
	}

	/**
	 * Cell 11, used for the empty result. newArrayCopy has the same type in cell 12 and makes
	 * copyNonNull's destination.
	 */
	private static Object newArray(Object t, int l)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(11);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					11,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					objectIntToObjectType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(11, null, y);
			}
		try
		{
			return (Object)((CallSite)(cache.get())).getTarget().invokeExact(t, l);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static Object newArrayCopy(Object t, int l)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(12);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					12,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					objectIntToObjectType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(12, null, y);
			}
		try
		{
			return (Object)((CallSite)(cache.get())).getTarget().invokeExact(t, l);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static MethodType classOfObjectType()
	{
		return MethodType.methodType(Class.class, Object.class);
	}

	/**
	 * Cells 13, 14 and 15 serve classOf, loadClass and loadParamClass; all three share one type
	 * but link separately.
	 */
	private static Class classOf(Object o)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(13);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					13,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					classOfObjectType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(13, null, y);
			}
		try
		{
			return (Class)((CallSite)(cache.get())).getTarget().invokeExact(o);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static Class loadClass(Object name)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(14);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					14,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					classOfObjectType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(14, null, y);
			}
		try
		{
			return (Class)((CallSite)(cache.get())).getTarget().invokeExact(name);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static Class loadParamClass(Object name)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(15);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					15,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					classOfObjectType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(15, null, y);
			}
		try
		{
			return (Class)((CallSite)(cache.get())).getTarget().invokeExact(name);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static MethodType getMethodType()
	{
		return MethodType.methodType(
			Method.class,
			Object.class,
			Object.class,
			Class[].class);
	}

	/**
	 * Cell 16; the Class[] argument keeps its array type in the call site type, so invokeExact
	 * matches.
	 */
	private static Method getMethod(Object ownerClass, Object name, Class[] paramClasses)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(16);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					16,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					getMethodType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(16, null, y);
			}
		try
		{
			return (Method)((CallSite)(cache.get())).getTarget().invokeExact(
				ownerClass,
				name,
				paramClasses);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	/**
	 * Cell 17; findMethod's error path.
	 */
	private static void printStackTrace(Object t)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(17);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					17,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					voidOfObjectType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(17, null, y);
			}
		try
		{
			((CallSite)(cache.get())).getTarget().invokeExact(t);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static MethodType objectPairVoidType()
	{
		return MethodType.methodType(void.class, Object.class, Object.class);
	}

	/**
	 * Cell 18 serves getCallerInfo. printTrace2 in cell 21 does the same job for
	 * computeLineOffset, which runs during class initialization.
	 */
	private static void printTrace(Object t, Object pw)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(18);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					18,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					objectPairVoidType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(18, null, y);
			}
		try
		{
			((CallSite)(cache.get())).getTarget().invokeExact(t, pw);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static void flush(Object pw)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(19);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					19,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					voidOfObjectType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(19, null, y);
			}
		try
		{
			((CallSite)(cache.get())).getTarget().invokeExact(pw);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static MethodType objectToByteArrayType()
	{
		return MethodType.methodType(byte[].class, Object.class);
	}

	/**
	 * Cell 20; cell 23 is its twin for computeLineOffset.
	 */
	private static byte[] toByteArray(Object baos)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(20);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					20,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					objectToByteArrayType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(20, null, y);
			}
		try
		{
			return (byte[])((CallSite)(cache.get())).getTarget().invokeExact(baos);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static void printTrace2(Object t, Object pw)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(21);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					21,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					objectPairVoidType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(21, null, y);
			}
		try
		{
			((CallSite)(cache.get())).getTarget().invokeExact(t, pw);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static void flush2(Object pw)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(22);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					22,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					voidOfObjectType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(22, null, y);
			}
		try
		{
			((CallSite)(cache.get())).getTarget().invokeExact(pw);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static byte[] toByteArray2(Object baos)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(23);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					23,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					objectToByteArrayType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(23, null, y);
			}
		try
		{
			return (byte[])((CallSite)(cache.get())).getTarget().invokeExact(baos);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	/**
	 * Cell 24; gives computeLineOffset the byte pattern it searches for.
	 */
	private static byte[] readClassBytes(Object name)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(24);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					24,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					objectToByteArrayType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(24, null, y);
			}
		try
		{
			return (byte[])((CallSite)(cache.get())).getTarget().invokeExact(name);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	private static MethodType objectToStringType()
	{
		return MethodType.methodType(String.class, Object.class);
	}

	/**
	 * Cell 25, the highest index; cells has room for exactly 26 entries.
	 */
	private static String getClassName(Object clazz)
	{
		CallSiteCache<?> cache = CallSiteCache.cells.get(25);
		if (cache == null)
			try
			{
				cache = CallSiteCache.keep(
					25,
					CallSiteCache.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					objectToStringType(),
					""),
					null);
			}
			catch (LinkageError y)
			{
				cache = CallSiteCache.keep(25, null, y);
			}
		try
		{
			return (String)((CallSite)(cache.get())).getTarget().invokeExact(
				clazz);
		}
		catch (Throwable h) {throw CallSiteCache.pass(h);}
	}

	/**
	 * An immutable cell entry that holds either a linked value or the LinkageError raised while
	 * linking.
	 */
	private static final class CallSiteCache<V>
	{
		/**
		 * One slot per index 0 to 25. A slot stays null until its first use and is never cleared.
		 */
		@SuppressWarnings("unchecked")
		static final AtomicReferenceArray<CallSiteCache<?>> cells =
			new AtomicReferenceArray(new CallSiteCache[26]);
		final V value;
		final LinkageError error;

		CallSiteCache(V v, LinkageError e)
		{
			value = v;
			error = e;
		}

		/**
		 * compareAndSet keeps only the first entry stored; a thread that loses the race returns
		 * the winner's entry, so all callers share one site.
		 */
		static <V> CallSiteCache<V> keep(int i, V v, LinkageError e)
		{
			cells.compareAndSet(i, null, new CallSiteCache(v, e));
			return (CallSiteCache<V>)cells.get(i);
		}

		/**
		 * Rethrows the recorded error on each call, so a failed link keeps failing the same way.
		 */
		V get()
			throws LinkageError
		{
			if (error != null)
			{
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle h, Object... a)
		{
			try
			{
				// Runs the bootstrap with (lookup, name, type, data); a[2] is the requested
				// MethodType.
				Object y = h.invokeWithArguments(a);
				if (!(y instanceof CallSite))
				{
					throw new ClassCastException();
				}
				// The target type must equal the requested type exactly, which makes the callers'
				// invokeExact casts valid.
				if (!((CallSite)y).getTarget().type().equals(a[2]))
				{
					throw new WrongMethodTypeException();
				}
				return y;
			}
			catch (Error z) {throw z;}
			catch (Throwable h2) {throw new BootstrapMethodError(h2);}
		}

		/**
		 * Accepts only handles whose first parameter is a Lookup and that take at least two
		 * parameters. It passes the bootstrap result through an identity handle of type a[2],
		 * which checks that the result has that type.
		 */
		static Object constant(MethodHandle h, Object... a)
		{
			try
			{
				if (h.type().parameterCount() < 2
					|| h.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)a[2]).invoke(h.invokeWithArguments(a));
			}
			catch (Error z) {throw z;}
			catch (Throwable h2) {throw new BootstrapMethodError(h2);}
		}

		/**
		 * Turns a reflective failure into a LinkageError. A cause that is already a LinkageError
		 * is returned as it is.
		 */
		static LinkageError failure(ReflectiveOperationException e)
		{
			if (e.getCause() instanceof LinkageError)
			{
				return (LinkageError)e.getCause();
			}

			// Defaults to IncompatibleClassChangeError; the checks below replace it for access,
			// missing method and missing field failures.
			LinkageError y = new IncompatibleClassChangeError(e.getMessage());

			if (e instanceof IllegalAccessException)
			{
				y = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException)
			{
				y = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException)
			{
				y = new NoSuchFieldError(e.getMessage());
			}

			// The new error keeps the original cause, or the exception itself when it has none.
			y.initCause(e.getCause() == null ? e : e.getCause());
			return y;
		}

		/**
		 * Rethrows any Throwable, checked ones included, without wrapping it. T is inferred as an
		 * unchecked type at each call, and the declared return type lets callers write throw
		 * pass(h).
		 */
		static <T extends Throwable> RuntimeException pass(
			Throwable x)
			throws T
		{
			// Never returns normally; the cast is unchecked, so x is thrown as it is.
			throw (T)x;
		}
	}
}

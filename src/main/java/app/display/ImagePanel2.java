/*
 * A canvas that holds one image and renders it in one of five modes, mostly through an off-screen
 * buffer that is rebuilt whenever the image, the mode or the panel size changes. assignImage
 * records the image and its size, and updateBuffer then drops the old buffer, makes a new one at
 * the panel size and fills it through the paint method chosen by the mode. paint tiles the image
 * directly in plain mode and copies the buffer in the other modes. width and height are set only
 * by componentResized, so no buffer exists before the first resize to a non-zero size. Most calls
 * on other objects go through linkedCall methods, each of which resolves a call site once through
 * bootstrap and caches it in a LinkageCell slot.
 */
package app.display;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ComponentEvent;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ImagePanel2 extends BaseCanvas
{
	/**
	 * Mode values are 0 to 4, and setMode rejects anything outside that range.
	 */
	public static final int MODE_PLAIN = 0;
	public static final int MODE_SCALED = 1;
	public static final int MODE_BUFFERED = 2;
	public static final int MODE_CENTERED = 3;
	public static final int MODE_ORIGIN = 4;
	/**
	 * Shared by all panels. The constructor copies it into scaleHints, so changing it affects only
	 * panels constructed afterwards.
	 */
	protected static int defaultScaleHints = Image.SCALE_DEFAULT;

	/**
	 * Existing panels keep the hints they copied at construction; use setScaleHints on an instance
	 * to change those.
	 */
	public static void setDefaultScaleHints( int scaleHints )
	{
		defaultScaleHints = scaleHints;
	}

	/**
	 * The constructor stores this without a range check. For a value outside 0 to 4, the switch in
	 * updateBuffer matches no case and draws nothing into the buffer.
	 */
	protected int mode;
	/**
	 * Passed as the last argument of the scaling calls in paintScaled and paintBuffered.
	 */
	protected int scaleHints;
	/**
	 * Last panel size seen by componentResized. Both start at zero, which keeps updateBuffer from
	 * building a buffer until the first resize.
	 */
	protected int width, height;
	/**
	 * Read in assignImage only when the image is non-null, so assigning null keeps the previous
	 * image's size.
	 */
	protected int imageWidth, imageHeight;
	protected Image image;
	/**
	 * Off-screen image that paint copies in every mode except plain. While it is null, paint fills
	 * the area with a colour instead.
	 */
	protected Image buffer = null;

	/**
	 * Does not rebuild the buffer; the new hints take effect at the next updateBuffer, for example
	 * one caused by setMode, setImage or a resize.
	 */
	public void setScaleHints(final int val)
	{
		this.scaleHints = val;
	}


	/**
	 * Starts with no image in plain mode. paint fills with a colour until an image is set.
	 */
	public ImagePanel2() {
		this( (Image) null );
	}

	public ImagePanel2(final Image img) {
		this( img, ImagePanel2.MODE_PLAIN );
	}

	/**
	 * width and height are still zero here, so assignImage records the image but builds no buffer.
	 */
	public ImagePanel2(final Image imgsource, final int mode)
	{
		super();

		this.mode = mode;
		this.scaleHints = ImagePanel2.defaultScaleHints;
		// Issued before assignImage, so it runs ahead of the first updateBuffer.
		linkedCall0( this, this );
		this.assignImage( imgsource );
	}

	/**
	 * Out-of-range values return at once, leaving the mode and the buffer unchanged.
	 */
	public void setMode(final int mode)
	{
		if( (mode < 0) || (mode > 4) ) return;
		this.mode = mode;
		// The buffer is rebuilt before linkedCall1 runs, so that call already sees the content for
		// the new mode.
		this.updateBuffer();
		linkedCall1( this );
	}

	/**
	 * Same as assignImage.
	 */
	public void setImage(final Image img)
	{
		assignImage( img );
	}

	/**
	 * Stores the image, then rebuilds the buffer. With a null image the buffer becomes a plain
	 * colour fill.
	 */
	public void assignImage(final Image img)
	{
		this.image = img;
		if( this.image != null )
		{
			// Both size reads pass the image plus a null second argument and store the int results
			// as the image width and height.
			this.imageWidth = linkedCall2( this.image, null );
			this.imageHeight = linkedCall3( this.image, null );
		}
		this.updateBuffer();
		linkedCall4( this );
	}

	/**
	 * Order matters: the old buffer is released and cleared first. If the size is zero, buffer
	 * therefore stays null rather than holding a stale image.
	 */
	protected void updateBuffer()
	{
		if (this.buffer != null){
			// The old buffer goes to linkedCall5 before the reference is dropped; linkedCall6
			// takes no arguments and runs after the clear.
			linkedCall5( this.buffer );
			this.buffer = null;
			linkedCall6();
		}
		// False before the first resize or when the panel has zero area, leaving buffer null so
		// paint uses its colour fill.
		if( (this.width > 0) && (this.height > 0) )
		{
			// The new buffer matches the panel size, and the Graphics from linkedCall8 draws into
			// it for the rest of this method.
			this.buffer = linkedCall7( this, this.width, this.height );
			final Graphics g = linkedCall8( this.buffer );
			// With no image, the whole buffer is filled with a colour obtained from the panel
			// through linkedCall10.
			if( this.image == null )
			{
				linkedCall9( g, linkedCall10( this ) );
				linkedCall11( g, 0, 0, this.width, this.height );
			}
			else
			{
				// In plain mode paintPlain leaves the buffer untouched, because paint tiles the
				// image directly instead of copying the buffer.
				switch( this.mode )
				{
				case MODE_PLAIN: paintPlain( g ); break;
				case MODE_SCALED: paintScaled( g ); break;
				case MODE_BUFFERED: paintBuffered( g ); break;
				case MODE_CENTERED: paintCentered( g ); break;
				case MODE_ORIGIN: paintOrigin( g ); break;
				}
			}
			// Runs once per rebuilt buffer, after all drawing into g has finished.
			linkedCall12( g );
		}
	}

	/**
	 * Empty on purpose: plain mode is drawn straight onto the screen Graphics in paint.
	 */
	protected void paintPlain(final Graphics g)
	{
	}

	/**
	 * Fits the image into the panel. linkedCall13 derives the target size from the panel size and
	 * the original size, the image is scaled to that size, and the tracker calls run before
	 * drawing. The background is then filled and the scaled image drawn centred. Example: panel
	 * 400x300 and a target of 400x200 give an offset of (0, 50).
	 */
	protected void paintScaled(final Graphics g)
	{
		final MediaTracker mt = new MediaTracker( this );
		final Dimension sz = new Dimension( this.width, this.height );
		final Dimension origSz = new Dimension( this.imageWidth, this.imageHeight );
		final Dimension dstSz = linkedCall13( sz, origSz );
		final Image scaledImage = linkedCall14( this.image, dstSz.width, dstSz.height, this.scaleHints );

		try {
			// keeps the checked exception of the linked wait catchable
			if( false ) {
				throw (InterruptedException) null;
			}
			// The tracker and scaled image go to linkedCall15 with id 0, then the tracker goes to
			// linkedCall16. An interrupt is swallowed and drawing proceeds anyway.
			linkedCall15( mt, scaledImage, 0 );
			linkedCall16( mt );
		}
		catch( final InterruptedException e ) {}

		linkedCall17( g, linkedCall18( this ) );
		linkedCall19( g, 0, 0, this.width, this.height );
		// Integer division truncates toward zero. If the target size exceeds the panel, the
		// offsets go negative and the image is cropped on both sides.
		linkedCall20( g, scaledImage, (this.width-dstSz.width)/2, (this.height-dstSz.height)/2, null );
	}

	/**
	 * Replaces the buffer made in updateBuffer with the result of linkedCall21 (the image at panel
	 * size with the current hints), so paint later copies that result. g belongs to the replaced
	 * buffer and is not drawn into.
	 */
	protected void paintBuffered(final Graphics g)
	{
		final MediaTracker mt = new MediaTracker( this );

		this.buffer = linkedCall21( this.image, this.width, this.height, this.scaleHints );
		try {
			// keeps the checked exception of the linked wait catchable
			if( false ) {
				throw (InterruptedException) null;
			}
			// Same tracker sequence as paintScaled, with id 0. An InterruptedException leaves the
			// new buffer in place.
			linkedCall22( mt, this.buffer, 0 );
			linkedCall23( mt );
		} catch( final InterruptedException e ) {}
	}

	/**
	 * Draws the image at its natural size, centred. Example: panel 400x300 and image 100x50 give
	 * (150, 125). A larger image gets negative offsets and is cropped evenly.
	 */
	protected void paintCentered(final Graphics g)
	{
		linkedCall24( g, linkedCall25( this ) );
		linkedCall26( g, 0, 0, this.width, this.height );
		linkedCall27( g, this.image, (this.width-this.imageWidth)/2, (this.height-this.imageHeight)/2, null );
	}

	/**
	 * Draws the image unscaled at the top-left corner. A larger image is cropped on the right and
	 * bottom.
	 */
	protected void paintOrigin(final Graphics g)
	{
		linkedCall28( g, linkedCall29( this ) );
		linkedCall30( g, 0, 0, this.width, this.height );
		linkedCall31( g, this.image, 0, 0, null );
	}


	/**
	 * Goes straight to paint, which in every mode covers the area it draws with either the image,
	 * the buffer or a colour fill.
	 */
	@Override
	public void update(final Graphics g) {
		this.paint( g );
	}

	@Override
	public void paint(final Graphics g)
	{
		// The painted area comes from linkedCall32 on each paint, not from the width and height
		// fields, which change only in componentResized.
		final Dimension sz = linkedCall32( this );

		if( this.mode == MODE_PLAIN )
		{
			// The positive-size checks are required: with a zero tile width, imageWidth * x stays
			// 0 and the loop below would never end.
			if( (this.image != null) && (this.imageWidth > 0) && (this.imageHeight > 0) )
			{
				// Tiles from the origin until a tile starts at or past the edge. Example: width
				// 250 and tile 100 give x = 0, 1, 2, and the last tile is clipped.
				for( int x = 0; this.imageWidth * x < sz.width; x++ )
				{
					for( int y = 0; this.imageHeight * y < sz.height; y++ )
					{
						linkedCall33( g, this.image, x * this.imageWidth, y * this.imageHeight, null );
					}
				}
			}
			else
			{
				linkedCall34( g, linkedCall35( this ) );
				linkedCall36( g, 0, 0, sz.width, sz.height );
			}
		}
		else
		{
			// Null before the first non-zero resize, or when the panel has zero area.
			if( this.buffer == null )
			{
				linkedCall37( g, linkedCall38( this ) );
				linkedCall39( g, 0, 0, sz.width, sz.height );
			}
			else linkedCall40( g, this.buffer, 0, 0, null );
		}

		// Called last, so anything the superclass draws lands on top of the image.
		super.paint( g );
	}

	/**
	 * Rebuilds only when the size really changed, which avoids recreating the buffer on repeated
	 * events with the same size.
	 */
	@Override
	public void componentResized(final ComponentEvent e)
	{
		final Dimension sz = linkedCall41( this );
		if( (sz.width != this.width) || (sz.height != this.height) )
		{
			this.width = sz.width;
			this.height = sz.height;
			this.updateBuffer();
		}
	}

	/**
	 * Moving, showing and hiding need no rebuild, because the buffer depends only on size, image
	 * and mode.
	 */
	@Override
	public void componentMoved(final ComponentEvent e) {
	}

	@Override
	public void componentShown(final ComponentEvent e) {
	}

	@Override
	public void componentHidden(final ComponentEvent e) {
	}


	// Resolves a call site from the encoded owner class, method name and descriptor, keyed by the call-site name.
	private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String encoded) {
		// The loop body runs at most once: tried is set to 2 before any work, so continue after a
		// failure leaves the loop and the BootstrapMethodError below is thrown.
		int tried = 0;
		while (tried == 0) {
			MethodHandle handle;
			try {
				tried = 2;
				// The states start from zero on every call, so the same name and encoded text
				// always yield the same output.
				int stateA = 0;
				int stateB = 0;
				int stateC = 0;
				int stateD = 0;
				// Packs the first eight characters of the site name into four ints, two characters
				// each, with the odd-indexed character in the high half. A shorter name throws
				// here and ends in BootstrapMethodError.
				int[] key = new int[4];
				char[] nameChars = name.toCharArray();
				key[0] = nameChars[1] << 16 | nameChars[0];
				key[1] = nameChars[3] << 16 | nameChars[2];
				key[2] = nameChars[5] << 16 | nameChars[4];
				key[3] = nameChars[7] << 16 | nameChars[6];
				char[] data = encoded.toCharArray();
				int length = data.length;
				for (int index = 0; index < length; index++) {
					// At the start of each block of eight characters, the four states advance
					// through 48 rounds of shift-xor-add mixing. Key words are used in the order
					// 0,1,2,3 plus the round number, and int overflow simply wraps.
					if (index % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							stateB += stateA + (stateA << 6 ^ stateA >> 8) + (key[round % 4] + round);
							stateA += stateB + (stateB << 6 ^ stateB >> 8) + (key[round % 4] + round);
							stateD += stateC + (stateC << 6 ^ stateC >> 8) + (key[round % 4] + round);
							stateC += stateD + (stateD << 6 ^ stateD >> 8) + (key[round % 4] + round);
						}
					}
					// Positions 0 and 4 of each block are xored with the high 16 bits of stateA, 2
					// and 6 with the high bits of stateC, and 1, 3, 5 and 7 with the low 16 bits
					// of stateB or stateD kept by the char cast.
					switch (index % 8) {
					case 0:
						data[index] = (char) (stateA >> 16 ^ data[index]);
						break;
					case 1:
						data[index] = (char) (stateB ^ data[index]);
						break;
					case 2:
						data[index] = (char) (stateC >> 16 ^ data[index]);
						break;
					case 3:
						data[index] = (char) (stateD ^ data[index]);
						break;
					case 4:
						data[index] = (char) (stateA >> 16 ^ data[index]);
						break;
					case 5:
						data[index] = (char) (stateB ^ data[index]);
						break;
					case 6:
						data[index] = (char) (stateC >> 16 ^ data[index]);
						break;
					case 7:
						data[index] = (char) (stateD ^ data[index]);
						break;
					default:
						break;
					}
				}
				// The decoded layout is: data[0] is the kind, data[1] is the owner-name length n,
				// and the owner name is at 2..n+1. data[n+2] is the member-name length m, the name
				// starts at n+3, and the descriptor fills the rest. Example: n = 10 puts the name
				// length at index 12 and the name from 13.
				Class<?> owner = Class.forName(new String(data, 2, data[1]));
				MethodHandle found;
				// This one kind value selects a static lookup. Every other value uses findVirtual,
				// whose handle takes the receiver as its first parameter.
				switch (data[0]) {
				case '\u00b8':
					found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
							data.length - (data[1] + data[data[1] + 2] + 3)), ImagePanel2.class.getClassLoader()));
					break;
				default:
					found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
							data.length - (data[1] + data[data[1] + 2] + 3)), ImagePanel2.class.getClassLoader()));
					break;
				}
				// Adapts the found handle to the call-site type, for example from Object
				// parameters to the real receiver type. An incompatible type throws here and ends
				// the loop.
				handle = found.asType(type);
			} catch (Exception e) {
				continue;
			}
			// The target of a ConstantCallSite cannot change, so each linked slot keeps one target
			// for the life of the class.
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Each linkedCall method follows this pattern. On first use it reads its slot, builds and
	 * stores a call site if the slot is empty, and stores a linking error instead on failure, so
	 * every later call rethrows that same error without retrying. invokeExact needs exactly the
	 * declared static types, which is why the parameters are Object or int.
	 */
	private static void linkedCall0(Object first, Object second) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(0);
		if (linked == null) {
			try {
				// The type passed here becomes arguments[2] in LinkageCell.site, which checks that
				// the target's type equals it.
				linked = LinkageCell.keep(0,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(0, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			// pass rethrows anything the target throws unchanged, including checked exceptions,
			// although this method declares none.
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Slot 1 caches the handle of the static bootstrap method used by every other slot. A failed
	 * lookup is stored as a LinkageError, so all later linkedCall methods fail the same way.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(1);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ImagePanel2.class, "", siteType0()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective exceptions are converted into the matching LinkageError by failure.
				linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				linked = LinkageCell.keep(1, null, error);
			}
		}
		// get throws the stored error instead of returning when lookup failed.
		return (MethodHandle) linked.get();
	}

	/**
	 * Matches bootstrap's parameters: lookup, site name, site type and encoded text, returning
	 * Object.
	 */
	private static MethodType siteType0() {
		Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * (Object, Object) returning void, shared by linkedCall0, 9, 17, 24, 28, 34 and 37.
	 */
	private static MethodType siteType1() {
		Class[] parameters = new Class[]{Object.class, Object.class};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Slot 2; every linkedCall k with k of 1 or more uses slot k+1.
	 */
	private static void linkedCall1(Object first) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(2);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(2,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType2(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(2, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * (Object) returning void, shared by linkedCall1, 4, 5, 12, 16 and 23.
	 */
	private static MethodType siteType2() {
		Class[] parameters = new Class[]{Object.class};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static int linkedCall2(Object first, Object second) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(3);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(3,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType3(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(3, null, error);
			}
		}
		try {
			// invokeExact returns int here, so the cast to int must match the site type exactly or
			// the call throws WrongMethodTypeException.
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * (Object, Object) returning int, used by the two image-size reads, linkedCall2 and 3.
	 */
	private static MethodType siteType3() {
		Class[] parameters = new Class[]{Object.class, Object.class};
		return MethodType.methodType(Integer.TYPE, parameters);
	}

	private static int linkedCall3(Object first, Object second) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(4);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(4,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType3(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(4, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static void linkedCall4(Object first) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(5);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(5,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType2(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(5, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static void linkedCall5(Object first) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(6);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(6,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType2(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(6, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static void linkedCall6() {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(7);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(7,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType4(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(7, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * No parameters and no result; used only by linkedCall6.
	 */
	private static MethodType siteType4() {
		Class[] parameters = new Class[0];
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Produces the buffer image in updateBuffer from the panel and the two ints of the panel size.
	 */
	private static Image linkedCall7(Object first, int second, int third) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(8);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(8,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType5(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(8, null, error);
			}
		}
		try {
			return (Image) ((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * (Object, int, int) returning Image, used only by linkedCall7.
	 */
	private static MethodType siteType5() {
		Class[] parameters = new Class[]{Object.class, Integer.TYPE, Integer.TYPE};
		return MethodType.methodType(Image.class, parameters);
	}

	/**
	 * Produces the Graphics that updateBuffer draws into the new buffer.
	 */
	private static Graphics linkedCall8(Object first) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(9);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(9,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType6(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(9, null, error);
			}
		}
		try {
			return (Graphics) ((CallSite) linked.get()).getTarget().invokeExact(first);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static MethodType siteType6() {
		Class[] parameters = new Class[]{Object.class};
		return MethodType.methodType(Graphics.class, parameters);
	}

	private static void linkedCall9(Object first, Object second) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(10);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(10,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(10, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Gives the fill colour for an empty buffer; linkedCall18, 25, 29, 35 and 38 have the same
	 * shape for the other fills.
	 */
	private static Color linkedCall10(Object first) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(11);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(11,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType7(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(11, null, error);
			}
		}
		try {
			return (Color) ((CallSite) linked.get()).getTarget().invokeExact(first);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * (Object) returning Color, shared by every colour lookup before a fill.
	 */
	private static MethodType siteType7() {
		Class[] parameters = new Class[]{Object.class};
		return MethodType.methodType(Color.class, parameters);
	}

	private static void linkedCall11(Object first, int second, int third, int fourth, int fifth) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(12);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(12,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType8(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(12, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first, second, third, fourth, fifth);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * (Object, int, int, int, int) returning void, used by the six rectangle fills, which all
	 * start at 0, 0.
	 */
	private static MethodType siteType8() {
		Class[] parameters = new Class[]{Object.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static void linkedCall12(Object first) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(13);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(13,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType2(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(13, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Computes the target size in paintScaled from the panel size and the original image size.
	 */
	private static Dimension linkedCall13(Object first, Object second) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(14);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(14,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType9(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(14, null, error);
			}
		}
		try {
			return (Dimension) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * (Object, Object) returning Dimension, used only by linkedCall13.
	 */
	private static MethodType siteType9() {
		Class[] parameters = new Class[]{Object.class, Object.class};
		return MethodType.methodType(Dimension.class, parameters);
	}

	/**
	 * Gives the scaled image in paintScaled from the image, target width, target height and scale
	 * hints.
	 */
	private static Image linkedCall14(Object first, int second, int third, int fourth) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(15);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(15,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType10(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(15, null, error);
			}
		}
		try {
			return (Image) ((CallSite) linked.get()).getTarget().invokeExact(first, second, third, fourth);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * (Object, int, int, int) returning Image, shared by linkedCall14 and 21.
	 */
	private static MethodType siteType10() {
		Class[] parameters = new Class[]{Object.class, Integer.TYPE, Integer.TYPE, Integer.TYPE};
		return MethodType.methodType(Image.class, parameters);
	}

	private static void linkedCall15(Object first, Object second, int third) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(16);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(16,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType11(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(16, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * (Object, Object, int) returning void, shared by the two tracker calls that pass id 0.
	 */
	private static MethodType siteType11() {
		Class[] parameters = new Class[]{Object.class, Object.class, Integer.TYPE};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static void linkedCall16(Object first) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(17);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(17,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType2(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(17, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static void linkedCall17(Object first, Object second) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(18);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(18,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(18, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static Color linkedCall18(Object first) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(19);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(19,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType7(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(19, null, error);
			}
		}
		try {
			return (Color) ((CallSite) linked.get()).getTarget().invokeExact(first);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static void linkedCall19(Object first, int second, int third, int fourth, int fifth) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(20);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(20,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType8(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(20, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first, second, third, fourth, fifth);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * The boolean result of the image-drawing calls is ignored by every caller.
	 */
	private static boolean linkedCall20(Object first, Object second, int third, int fourth, Object fifth) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(21);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(21,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType12(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(21, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second, third, fourth, fifth);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * (Object, Object, int, int, Object) returning boolean, used by linkedCall20, 27, 31, 33 and
	 * 40, each passing null as the last argument.
	 */
	private static MethodType siteType12() {
		Class[] parameters = new Class[]{Object.class, Object.class, Integer.TYPE, Integer.TYPE, Object.class};
		return MethodType.methodType(Boolean.TYPE, parameters);
	}

	/**
	 * Gives the image that paintBuffered makes the new buffer.
	 */
	private static Image linkedCall21(Object first, int second, int third, int fourth) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(22);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(22,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType10(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(22, null, error);
			}
		}
		try {
			return (Image) ((CallSite) linked.get()).getTarget().invokeExact(first, second, third, fourth);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static void linkedCall22(Object first, Object second, int third) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(23);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(23,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType11(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(23, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static void linkedCall23(Object first) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(24);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(24,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType2(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(24, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static void linkedCall24(Object first, Object second) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(25);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(25,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(25, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static Color linkedCall25(Object first) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(26);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(26,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType7(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(26, null, error);
			}
		}
		try {
			return (Color) ((CallSite) linked.get()).getTarget().invokeExact(first);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static void linkedCall26(Object first, int second, int third, int fourth, int fifth) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(27);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(27,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType8(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(27, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first, second, third, fourth, fifth);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static boolean linkedCall27(Object first, Object second, int third, int fourth, Object fifth) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(28);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(28,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType12(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(28, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second, third, fourth, fifth);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static void linkedCall28(Object first, Object second) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(29);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(29,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(29, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static Color linkedCall29(Object first) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(30);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(30,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType7(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(30, null, error);
			}
		}
		try {
			return (Color) ((CallSite) linked.get()).getTarget().invokeExact(first);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static void linkedCall30(Object first, int second, int third, int fourth, int fifth) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(31);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(31,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType8(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(31, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first, second, third, fourth, fifth);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static boolean linkedCall31(Object first, Object second, int third, int fourth, Object fifth) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(32);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(32,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType12(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(32, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second, third, fourth, fifth);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Gives the area size that paint works with.
	 */
	private static Dimension linkedCall32(Object first) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(33);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(33,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType13(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(33, null, error);
			}
		}
		try {
			return (Dimension) ((CallSite) linked.get()).getTarget().invokeExact(first);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * (Object) returning Dimension, shared by linkedCall32 and 41.
	 */
	private static MethodType siteType13() {
		Class[] parameters = new Class[]{Object.class};
		return MethodType.methodType(Dimension.class, parameters);
	}

	/**
	 * Draws one tile per call inside the nested loop in paint. Its site is linked on the first
	 * call and reused for the remaining tiles.
	 */
	private static boolean linkedCall33(Object first, Object second, int third, int fourth, Object fifth) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(34);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(34,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType12(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(34, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second, third, fourth, fifth);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static void linkedCall34(Object first, Object second) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(35);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(35,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(35, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static Color linkedCall35(Object first) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(36);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(36,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType7(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(36, null, error);
			}
		}
		try {
			return (Color) ((CallSite) linked.get()).getTarget().invokeExact(first);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static void linkedCall36(Object first, int second, int third, int fourth, int fifth) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(37);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(37,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType8(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(37, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first, second, third, fourth, fifth);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static void linkedCall37(Object first, Object second) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(38);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(38,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(38, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static Color linkedCall38(Object first) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(39);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(39,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType7(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(39, null, error);
			}
		}
		try {
			return (Color) ((CallSite) linked.get()).getTarget().invokeExact(first);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static void linkedCall39(Object first, int second, int third, int fourth, int fifth) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(40);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(40,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType8(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(40, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(first, second, third, fourth, fifth);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Copies the buffer at 0, 0 in every mode except plain.
	 */
	private static boolean linkedCall40(Object first, Object second, int third, int fourth, Object fifth) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(41);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(41,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType12(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(41, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second, third, fourth, fifth);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Gives the size that componentResized compares with width and height.
	 */
	private static Dimension linkedCall41(Object first) {
		LinkageCell linked = (LinkageCell) LinkageCell.cells.get(42);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(42,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType13(),
						""),
						null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(42, null, error);
			}
		}
		try {
			return (Dimension) ((CallSite) linked.get()).getTarget().invokeExact(first);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Holds either a linked value or the error from linking it. An instance never changes after
	 * construction, so it can be shared freely between threads.
	 */
	private static final class LinkageCell {
		/**
		 * One slot per linked site: slot 0 for linkedCall0, slot 1 for the bootstrap handle, and
		 * slots 2 to 42 for linkedCall1 to 41.
		 */
		static final AtomicReferenceArray cells = new AtomicReferenceArray(43);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first stored cell win when threads race. Returning the
		 * slot's content, not the new cell, makes every caller use the same site or the same
		 * error.
		 */
		static LinkageCell keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, (Object)null, new LinkageCell(value, error));
			return (LinkageCell)cells.get(cell);
		}

		/**
		 * A cell holding an error throws it on each read, so a failed link fails the same way
		 * every time.
		 */
		Object get() {
			if(this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * arguments[2] is the site type given by the caller. A non-CallSite result or a target of
		 * a different type is rejected, and non-Error throwables are wrapped in
		 * BootstrapMethodError, while Errors propagate as they are.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if(!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Accepts only bootstraps with at least two parameters whose first is a Lookup. The result
		 * passes through an identity handle of the type in arguments[2], which fails if the value
		 * does not fit that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is the
		 * default, replaced by the error matching an access, missing-method or missing-field
		 * exception, with the cause set to the original's cause or the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if(thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
				if(thrown instanceof IllegalAccessException) {
					error = new IllegalAccessError(thrown.getMessage());
				}

				if(thrown instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(thrown.getMessage());
				}

				if(thrown instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(thrown.getMessage());
				}

				error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
				return error;
			}
		}

		/**
		 * Generic erasure means the cast checks nothing at run time, so any throwable, checked or
		 * not, leaves unchanged. The declared RuntimeException is never returned; it only lets
		 * callers write throw pass(...) so the compiler sees the statement end.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}

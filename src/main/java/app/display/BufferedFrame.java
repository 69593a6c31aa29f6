/*
 * A Frame that paints into an off-screen image and then copies that image to the window in one
 * draw. The constructor registers the frame with its listener helpers and builds the image; paint
 * fills the image with the background colour, paints the children into it, then draws it.
 * componentResized holds the window to a minimum size, rebuilds the image when the window outgrows
 * it, and fills the margin beyond the window with white. Calls on other objects go through private
 * static helpers that link a call site through the bootstrap method on first use and keep the
 * result, or the linkage error, in a shared slot array indexed by a fixed number per helper.
 */
package app.display;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
* A frame with can operate with double buffered graphics for
* smooth animation.<p>
*
*/
public class BufferedFrame
extends Frame
implements ComponentListener, WindowListener {
   /**
    * Drawing target for the off-screen image; null until rebuildBuffer succeeds and again after
    * dispose, and paint draws nothing while it is null.
    */
   protected Graphics bufferGraphics;
   protected Image    buffer;
   /**
    * Size the image was built with, 10 larger each way than the dimension obtained through the
    * toolkit; componentResized compares the window size against it to decide on a rebuild.
    */
   protected Dimension bufferSize;
   /**
    * Lower bound that componentResized enforces on the window; at 0 by 0 no size is ever clamped,
    * and dispose sets it to null.
    */
   protected Dimension minimumSize = new Dimension (0,0);


//---- CONSTRUCTORS -----------------------------------------------------------
   public BufferedFrame () { this (null); }



/**
 * Double buffering is set up in the 
 * constructor. <p>
 */
   public BufferedFrame (String title)
  { super  (title); 

    // rebuildBuffer flushes an old image only when buffer is non-null, so starting from null makes
    // the first build skip that step.
    buffer         = null;
    bufferGraphics = null;

    // Both registrations pass this frame as each argument and happen before the buffer is built.
    addComponentListener (this, this);
    addWindowListener    (this, this);

    // If the dimension obtained in rebuildBuffer is not positive, no image is made and paint
    // returns at once until a later rebuild succeeds.
    rebuildBuffer ();

  } // BufferedFrame 


 @Override
  public void setMinimumSize (Dimension d)
  {
    // Copies the fields into the existing object instead of keeping d, so later changes to the
    // caller's Dimension have no effect; a null d throws NullPointerException.
    minimumSize.width  = d.width;
    minimumSize.height = d.height;
  }


  /**
   * Same effect as setMinimumSize from two ints; neither value is range-checked.
   */
  public void setMinimumDimensions (int w, int h)
  { minimumSize.width  = w;
    minimumSize.height = h;
  }


 /**
  * Returns a copy so callers cannot change the stored minimum through the result.
  */
 @Override
  public Dimension getMinimumSize ()
  { return new Dimension (minimumSize); }


 /**
  * Forwarding straight to paint leaves all clearing to paint, which fills the whole window area in
  * the buffer itself before copying it out.
  */
 @Override
  public void update (Graphics g) { paint (g); }


/**
 * Double buffering: draw everything to an off-screen image
 * before drawing with the primary Graphics context. <p>
 */
 @Override
  public void paint (Graphics g) 
  {
    // Guards the case where rebuildBuffer returned early or dispose has run.
    if (bufferGraphics == null) return;
     
    // Only the bounding rectangle of the incoming clip is applied to the buffer, so the fill and
    // child painting below cover that rectangle and no more.
    Rectangle r = getClip (g).getBounds ();

    setClip (bufferGraphics, r);
    setColor (bufferGraphics, getBackground (this));

    // The fill uses the frame size, not the buffer size, so the 10-pixel margin and any area
    // beyond the window keep whatever componentResized last put there.
    Dimension dimension  = getSize (this);
    fillRect 
    ( bufferGraphics, 0, 0, dimension.width, dimension.height
    );

    // The superclass paints the children into the buffer's graphics, not onto the screen, so
    // nothing partial becomes visible.
    super.paint (bufferGraphics);    

    // One copy at the origin with a null observer; the boolean result of the helper is not used.
    drawImage (g, buffer, 0, 0, null);
  }



  /**
   * Example: a dimension of 1024 by 768 gives bufferSize 1034 by 778, and an image of that size.
   * The new image and its graphics replace the fields used by paint and componentResized.
   */
  private void rebuildBuffer ()
  {
    Toolkit toolkit = getToolkit (this);
    bufferSize      = getScreenSize (toolkit);

    // Returning here keeps any old image, but bufferSize has already been replaced with the
    // non-positive values.
    if (bufferSize.width  <= 0
    ||  bufferSize.height <= 0
    ) return;


    bufferSize.width  += 10;
    bufferSize.height += 10;


    // The old image is flushed and dropped and the collection helper is called before the new
    // image is created, so both need not be held at once.
    if (buffer != null) 
       {
         flushImage (buffer); 
         buffer = null;

         collectGarbage ();
        } 

    buffer         = createBufferImage (bufferSize.width, bufferSize.height);
    // Any graphics of the previous image is replaced here, so later drawing always targets the
    // current image.
    bufferGraphics = getGraphics (buffer);
  } 



 @Override
  public void dispose ()
  {
    // The image is released through its helper before the fields are cleared; afterwards paint
    // returns at its first check because bufferGraphics is null.
    if (buffer != null) releaseImage (buffer);

    bufferGraphics = null;
    bufferSize     = null;
    minimumSize    = null;
    buffer         = null;
    // Runs before super.dispose so the release happens while the frame is still intact.
    releaseResources ();

    super.dispose ();
  } // dispose;


//---- CALLBACKS --------------------------------------------------------------

/**
 * ComponentListener. <p>
 */
 @Override
  public void componentResized (ComponentEvent incoming)
  {  
    // Example: with a minimum of 300 by 200 and a resize to 250 by 400, width becomes 300, adjust
    // is true and setSize is called with 300 by 400; the rest of the method then works with the
    // clamped size.
    boolean adjust   = false;
    Dimension dimension = getSizeOf (this);

    if (dimension.width < minimumSize.width)
       { dimension.width  = minimumSize.width;
         adjust           = true;
        } 

    if (dimension.height < minimumSize.height)
       { dimension.height = minimumSize.height;
         adjust           = true;
        } 

    // setSize is called only when a bound was actually applied, so an ordinary resize does not
    // trigger another size change.
    if (adjust) setSize (this, dimension);


   // Rebuild buffer to maximize it in the event this
   // window gets resized by the user:
   //
    if (dimension.width > bufferSize.width
    ||  dimension.height > bufferSize.height
    ) rebuildBuffer ();


   // Make sure that the background color is white
   // in any area that is now uncovered following a
   // resize.
   //
    int bufferWidth         = getWidth  (buffer, null);
    // Read after any rebuild above, so these are the current image's size; the observer passed is
    // null.
    int bufferHeight        = getHeight (buffer, null);

    setColorWhite (bufferGraphics, Color.white);

    // Right strip: with a buffer 1034 wide and a window 800 wide it starts at x 800, is 234 wide
    // and spans the full image height.
    fillRectRight 
    ( bufferGraphics
    , dimension.width
    , 0
    , (int)(bufferWidth - dimension.width)
    , bufferHeight
    );

    // Bottom strip only spans the window width, since the right strip already covers the corner;
    // with height 778 and a window 600 high it starts at y 600 and is 178 high.
    fillRectBottom 
    ( bufferGraphics
    , 0
    , dimension.height
    , dimension.width
    , (int)(bufferHeight - dimension.height)
    );
  } // componentResized;


 /**
  * Moves, shows and hides need no buffer work; only resizing changes what the buffer must cover.
  */
 @Override 
  public void componentMoved (ComponentEvent incoming) {}

 @Override 
  public void componentShown (ComponentEvent incoming) {}

 @Override 
  public void componentHidden (ComponentEvent incoming) {}
//---- WindowListener ---------------------------------------------------------


 @Override 
  public void windowOpened (WindowEvent incoming) {}

 /**
  * Closing the window calls the exit helper with 0 directly, without calling dispose first.
  */
 @Override 
  public void windowClosing (WindowEvent incoming) 
  { 
    exit (0);
  } // windowClosing;


 /**
  * The remaining window events need no handling here.
  */
 @Override 
  public void windowClosed (WindowEvent incoming) {}

 @Override 
  public void windowIconified (WindowEvent incoming) {}

 @Override 
  public void windowDeiconified (WindowEvent incoming) {}

 @Override 
  public void windowActivated (WindowEvent incoming) {}

 @Override 
  public void windowDeactivated (WindowEvent incoming) {}


  // Resolves a dynamic call site: the key is taken from the name, the info
  // string is decoded in place into owner class, method name and descriptor.
  private static Object bootstrap (MethodHandles.Lookup caller, String name, MethodType type, String info) {
    // attempt is set to 2 on entry, so the loop body runs once; a caught exception's continue ends
    // the loop and falls through to the BootstrapMethodError below.
    int attempt = 0;
    Exception ex = null;
    while (attempt == 0) {
      MethodHandle mh;
      try {
        attempt = 2;
        int a0 = 0, a1 = 0, a2 = 0, a3 = 0;
        // name must have at least eight chars; a shorter one throws inside the try and ends in
        // BootstrapMethodError.
        char[] key = name.toCharArray();
        // Each int packs two chars, the odd-index char in the high 16 bits and the even-index char
        // in the low 16, giving four key words.
        int[] c = new int[]{
          (key[1] << 16) | key[0],
          (key[3] << 16) | key[2],
          (key[5] << 16) | key[4],
          (key[7] << 16) | key[6]
        };
        char[] out = info.toCharArray();
        int n = out.length;
        // The accumulators are never reset, so each block of eight chars uses state carried over
        // from all earlier blocks.
        for (int p = 0; p < n; ++p) {
          if (p % 8 == 0) {
            // At the start of every block of eight chars, 48 mixing rounds update a0 to a3,
            // cycling through the four key words with c[r % 4] plus the round number.
            for (int r = 0; r <= 47; ++r) {
              a1 += a0 + ((a0 << 6) ^ (a0 >> 8)) + (c[r % 4] + r);
              a0 += a1 + ((a1 << 6) ^ (a1 >> 8)) + (c[r % 4] + r);
              a3 += a2 + ((a2 << 6) ^ (a2 >> 8)) + (c[r % 4] + r);
              a2 += a3 + ((a3 << 6) ^ (a3 >> 8)) + (c[r % 4] + r);
            }
          }
          // Positions 0 and 4 use the high 16 bits of a0, 1 and 5 the low 16 bits of a1, 2 and 6
          // the high bits of a2, 3 and 7 the low bits of a3; the char cast keeps 16 bits.
          switch (p % 8) {
            case 0:
              out[p] = (char)((a0 >> 16) ^ out[p]);
              break;
            case 1:
              out[p] = (char)(a1 ^ out[p]);
              break;
            case 2:
              out[p] = (char)((a2 >> 16) ^ out[p]);
              break;
            case 3:
              out[p] = (char)(a3 ^ out[p]);
              break;
            case 4:
              out[p] = (char)((a0 >> 16) ^ out[p]);
              break;
            case 5:
              out[p] = (char)(a1 ^ out[p]);
              break;
            case 6:
              out[p] = (char)((a2 >> 16) ^ out[p]);
              break;
            case 7:
              out[p] = (char)(a3 ^ out[p]);
              break;
            // p is never negative, so p % 8 is always 0 to 7 and this branch is never taken.
            default:
              break;
          }
        }
        // Chars from index 2 onward, out[1] of them, form the owner class name, loaded through
        // Class.forName.
        Class owner = Class.forName(new String(out, 2, out[1]));
        MethodHandle found;
        // The first char selects the lookup: 0xB8 uses findStatic, any other value findVirtual.
        int mhType = out[0];
        switch (mhType) {
          case 0xB8:
            // The method name follows a length char at index out[1] + 2; everything after the name
            // is parsed as the method descriptor, using this class's loader.
            found = caller.findStatic(owner, new String(out, out[1] + 3, out[out[1] + 2]), MethodType.fromMethodDescriptorString(new String(out, out[1] + out[out[1] + 2] + 3, out.length - (out[1] + out[out[1] + 2] + 3)), BufferedFrame.class.getClassLoader()));
            break;
          default:
            found = caller.findVirtual(owner, new String(out, out[1] + 3, out[out[1] + 2]), MethodType.fromMethodDescriptorString(new String(out, out[1] + out[out[1] + 2] + 3, out.length - (out[1] + out[out[1] + 2] + 3)), BufferedFrame.class.getClassLoader()));
            break;
        }
        // asType adapts the found handle to the call site's type, such as casting an Object
        // argument to the receiver class; a mismatch throws and is caught above.
        mh = found.asType(type);
      } catch (Exception e) {
        ex = e;
        continue;
      }
      // A ConstantCallSite keeps this target fixed for the life of the site.
      return new ConstantCallSite(mh);
    }
    throw new BootstrapMethodError();
  }
  
  /**
   * Slot 0: the first call links the site and keeps it, or keeps the LinkageError, which every
   * later call then rethrows; a Throwable from the target is rethrown unchanged through pass.
   */
  private static void addComponentListener(Object arg0, Object arg1) { 
		LinkCell site = LinkCell.cells.get(0);
		if (site == null) {
			try {
				site = LinkCell.keep(
					0,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToVoid(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(0, null, cause);
			}
		}
		// invokeExact needs the exact static types (Object, Object) to void, which LinkCell.site
		// has already checked against the target's type.
		try {
			((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable throwable) {
			// pass always throws, so this throw statement only satisfies the compiler.
			throw LinkCell.pass(throwable);
		}
	}


/**
 * Slot 1 holds the handle to the static bootstrap method of this class, found once and shared by
 * all helpers; a lookup failure is turned into a LinkageError and kept.
 */
private static MethodHandle bootstrapHandle() {
		LinkCell linkCell = LinkCell.cells.get(1);
		if (linkCell == null) {
			try {
				linkCell = LinkCell.keep(
					1, MethodHandles.lookup().findStatic(BufferedFrame.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linkCell = LinkCell.keep(1, null, LinkCell.failure(e));
			} catch (LinkageError e) {
				linkCell = LinkCell.keep(1, null, e);
			}
		}
		return (MethodHandle)linkCell.get();
	}

	/**
	 * Matches the bootstrap signature: Lookup, String, MethodType and String, returning Object.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(
			Object.class,
			new Class[] {
				MethodHandles.Lookup.class,
				String.class,
				MethodType.class,
				String.class,
			});
	}

private static MethodType objectObjectToVoid() {
		return MethodType.methodType(
			void.class,
			new Class[] {
				Object.class,
				Object.class
			});
	}
/**
 * Slot 2, same (Object, Object) to void shape as slot 0 but linked separately.
 */
private static void addWindowListener(Object arg0, Object arg1) { 
		LinkCell site = LinkCell.cells.get(2);
		if (site == null) {
			try {
				site = LinkCell.keep(
					2,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToVoid(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(2, null, cause);
			}
		}
		try {
			((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}
/**
 * Slot 3; the cast to Shape is part of the invokeExact signature and must match objectToShape
 * exactly.
 */
private static Shape getClip(Object arg0) { 
		LinkCell site = LinkCell.cells.get(3);
		if (site == null) {
			try {
				site = LinkCell.keep(
					3,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToShape(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(3, null, cause);
			}
		}
		try {
			return (Shape)((CallSite)site.get()).getTarget().invokeExact(arg0);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}

private static MethodType objectToShape() {
		return MethodType.methodType(
			Shape.class,
			new Class[] {
				Object.class,
			});
	}
private static void setClip(Object arg0, Object arg1) { 
		LinkCell site = LinkCell.cells.get(4);
		if (site == null) {
			try {
				site = LinkCell.keep(
					4,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToVoid(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(4, null, cause);
			}
		}
		try {
			((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}
private static void setColor(Object arg0, Object arg1) { 
		LinkCell site = LinkCell.cells.get(5);
		if (site == null) {
			try {
				site = LinkCell.keep(
					5,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToVoid(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(5, null, cause);
			}
		}
		try {
			((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}
/**
 * Slot 6; its result is passed straight to setColor in paint.
 */
private static Color getBackground(Object arg0) { 
		LinkCell site = LinkCell.cells.get(6);
		if (site == null) {
			try {
				site = LinkCell.keep(
					6,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToColor(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(6, null, cause);
			}
		}
		try {
			return (Color)((CallSite)site.get()).getTarget().invokeExact(arg0);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}

private static MethodType objectToColor() {
		return MethodType.methodType(
			Color.class,
			new Class[] {
				Object.class,
			});
	}
/**
 * Slot 7; getSizeOf in slot 18 has the same type but is linked and cached on its own.
 */
private static Dimension getSize(Object arg0) { 
		LinkCell site = LinkCell.cells.get(7);
		if (site == null) {
			try {
				site = LinkCell.keep(
					7,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToDimension(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(7, null, cause);
			}
		}
		try {
			return (Dimension)((CallSite)site.get()).getTarget().invokeExact(arg0);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}

private static MethodType objectToDimension() {
		return MethodType.methodType(
			Dimension.class,
			new Class[] {
				Object.class,
			});
	}
/**
 * Slot 8; the four int arguments are passed unboxed, matching objectIntIntIntIntToVoid.
 */
private static void fillRect(Object arg0, int arg1, int arg2, int arg3, int arg4) { 
		LinkCell site = LinkCell.cells.get(8);
		if (site == null) {
			try {
				site = LinkCell.keep(
					8,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntIntIntIntToVoid(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(8, null, cause);
			}
		}
		try {
			((CallSite)site.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}

private static MethodType objectIntIntIntIntToVoid() {
		return MethodType.methodType(
			void.class,
			new Class[] {
				Object.class,
				int.class,int.class,int.class,int.class
			});
	}
/**
 * Slot 9; the boolean return must be declared for invokeExact to match, even though paint ignores
 * it.
 */
private static boolean drawImage(Object arg0, Object arg1, int arg2, int arg3, Object arg4) { 
		LinkCell site = LinkCell.cells.get(9);
		if (site == null) {
			try {
				site = LinkCell.keep(
					9,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectIntIntObjectToBoolean(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(9, null, cause);
			}
		}
		try {
			return (boolean)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}

private static MethodType objectObjectIntIntObjectToBoolean() {
		return MethodType.methodType(
			boolean.class,
			new Class[] {
				Object.class,
				Object.class,
				int.class,int.class,
				Object.class
			});
	}
/**
 * Slot 10; rebuildBuffer changes the returned Dimension in place by adding the margin.
 */
private static Dimension getScreenSize(Object arg0) { 
		LinkCell site = LinkCell.cells.get(10);
		if (site == null) {
			try {
				site = LinkCell.keep(
					10,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToDimension(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(10, null, cause);
			}
		}
		try {
			return (Dimension)((CallSite)site.get()).getTarget().invokeExact(arg0);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}
/**
 * Slot 11; paint and componentResized reach it only through rebuildBuffer.
 */
private static Toolkit getToolkit(Object arg0) { 
		LinkCell site = LinkCell.cells.get(11);
		if (site == null) {
			try {
				site = LinkCell.keep(
					11,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToToolkit(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(11, null, cause);
			}
		}
		try {
			return (Toolkit)((CallSite)site.get()).getTarget().invokeExact(arg0);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}

private static MethodType objectToToolkit() {
		return MethodType.methodType(
			Toolkit.class,
			new Class[] {
				Object.class,
			});
	}
private static void flushImage(Object arg0) { 
		LinkCell site = LinkCell.cells.get(12);
		if (site == null) {
			try {
				site = LinkCell.keep(
					12,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(12, null, cause);
			}
		}
		try {
			((CallSite)site.get()).getTarget().invokeExact(arg0);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}

private static MethodType objectToVoid() {
		return MethodType.methodType(
			void.class,
			new Class[] {
				Object.class,
			});
	}
/**
 * Slot 13; a no-argument site with type () to void.
 */
private static void collectGarbage() { 
		LinkCell site = LinkCell.cells.get(13);
		if (site == null) {
			try {
				site = LinkCell.keep(
					13,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToVoid(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(13, null, cause);
			}
		}
		try {
			((CallSite)site.get()).getTarget().invokeExact();
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}

private static MethodType noArgsToVoid() {
		return MethodType.methodType(
			void.class,
			new Class[] {
			});
	}
/**
 * Slot 14; takes only the two sizes and no receiver argument.
 */
private static Image createBufferImage(int arg0, int arg1) { 
		LinkCell site = LinkCell.cells.get(14);
		if (site == null) {
			try {
				site = LinkCell.keep(
					14,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intIntToImage(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(14, null, cause);
			}
		}
		try {
			return (Image)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}

private static MethodType intIntToImage() {
		return MethodType.methodType(
			Image.class,
			new Class[] {
				int.class,int.class
			});
	}
/**
 * Slot 15; its result becomes bufferGraphics.
 */
private static Graphics getGraphics(Object arg0) { 
		LinkCell site = LinkCell.cells.get(15);
		if (site == null) {
			try {
				site = LinkCell.keep(
					15,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToGraphics(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(15, null, cause);
			}
		}
		try {
			return (Graphics)((CallSite)site.get()).getTarget().invokeExact(arg0);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}

private static MethodType objectToGraphics() {
		return MethodType.methodType(
			Graphics.class,
			new Class[] {
				Object.class,
			});
	}
/**
 * Slot 16; used by dispose, while slot 12 serves rebuildBuffer.
 */
private static void releaseImage(Object arg0) { 
		LinkCell site = LinkCell.cells.get(16);
		if (site == null) {
			try {
				site = LinkCell.keep(
					16,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(16, null, cause);
			}
		}
		try {
			((CallSite)site.get()).getTarget().invokeExact(arg0);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}

private static void releaseResources() { 
		LinkCell site = LinkCell.cells.get(17);
		if (site == null) {
			try {
				site = LinkCell.keep(
					17,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToVoid(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(17, null, cause);
			}
		}
		try {
			((CallSite)site.get()).getTarget().invokeExact();
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}
private static Dimension getSizeOf(Object arg0) { 
		LinkCell site = LinkCell.cells.get(18);
		if (site == null) {
			try {
				site = LinkCell.keep(
					18,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToDimension(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(18, null, cause);
			}
		}
		try {
			return (Dimension)((CallSite)site.get()).getTarget().invokeExact(arg0);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}

/**
 * Slot 19; called only when componentResized clamped a dimension.
 */
private static void setSize(Object arg0, Object arg1) { 
		LinkCell site = LinkCell.cells.get(19);
		if (site == null) {
			try {
				site = LinkCell.keep(
					19,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToVoid(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(19, null, cause);
			}
		}
		try {
			((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}
/**
 * Slot 20; slot 21 has the same (Object, Object) to int shape for the height.
 */
private static int getWidth(Object arg0, Object arg1) { 
		LinkCell site = LinkCell.cells.get(20);
		if (site == null) {
			try {
				site = LinkCell.keep(
					20,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToInt(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(20, null, cause);
			}
		}
		try {
			return (int)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}

private static MethodType objectObjectToInt() {
		return MethodType.methodType(
			int.class,
			new Class[] {
				Object.class,
				Object.class,
			});
	}
private static int getHeight(Object arg0, Object arg1) { 
		LinkCell site = LinkCell.cells.get(21);
		if (site == null) {
			try {
				site = LinkCell.keep(
					21,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToInt(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(21, null, cause);
			}
		}
		try {
			return (int)((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}
/**
 * Slot 22; a site separate from setColor in slot 5 although the type is the same.
 */
private static void setColorWhite(Object arg0, Object arg1) { 
		LinkCell site = LinkCell.cells.get(22);
		if (site == null) {
			try {
				site = LinkCell.keep(
					22,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToVoid(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(22, null, cause);
			}
		}
		try {
			((CallSite)site.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}
/**
 * Slot 23; slot 24 shares this type for the bottom strip.
 */
private static void fillRectRight(Object arg0, int arg1, int arg2, int arg3, int arg4) { 
		LinkCell site = LinkCell.cells.get(23);
		if (site == null) {
			try {
				site = LinkCell.keep(
					23,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntIntIntIntToVoid(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(23, null, cause);
			}
		}
		try {
			((CallSite)site.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}
private static void fillRectBottom(Object arg0, int arg1, int arg2, int arg3, int arg4) { 
		LinkCell site = LinkCell.cells.get(24);
		if (site == null) {
			try {
				site = LinkCell.keep(
					24,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntIntIntIntToVoid(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(24, null, cause);
			}
		}
		try {
			((CallSite)site.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}
/**
 * Slot 25, the last of the 26 slots.
 */
private static void exit(int arg0) { 
		LinkCell site = LinkCell.cells.get(25);
		if (site == null) {
			try {
				site = LinkCell.keep(
					25,
					LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intToVoid(), ""),
					null);
			} catch (LinkageError cause) {
				site = LinkCell.keep(25, null, cause);
			}
		}
		try {
			((CallSite)site.get()).getTarget().invokeExact(arg0);
		} catch (Throwable throwable) {
			throw LinkCell.pass(throwable);
		}
	}

private static MethodType intToVoid() {
		return MethodType.methodType(
			void.class,
			new Class[] {
				int.class
			});
	}
/**
 * One cached linking outcome per slot, shared by all threads.
 */
private static final class LinkCell {
		/**
		 * 26 slots, indices 0 to 25, one for each helper and one for the bootstrap handle.
		 */
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(26);
		/**
		 * Either the linked object with a null error, or a null value with the error to rethrow.
		 */
		final Object value;
		final LinkageError error;
		LinkCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps only the first stored cell, so threads racing to link the same slot
		 * all return that one outcome.
		 */
		static LinkCell keep(int which, Object site, LinkageError error) {
			cells.compareAndSet(which, null, new LinkCell(site, error));
			return cells.get(which);
		}

		/**
		 * A stored error is rethrown on every call, so a failed link keeps failing the same way.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap with args, requires a CallSite whose target type equals args[2],
		 * the expected MethodType; Errors pass through and anything else is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle mh, Object... args) {
			try {
				Object site = mh.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!(((CallSite)site).getTarget().type()).equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a bootstrap taking at least two parameters with Lookup first, then passes its
		 * result through an identity handle for the class in args[2], which converts it to that
		 * type.
		 */
		static Object constant(MethodHandle mh, Object... args) {
			try {
				// The bootstrap method must take (Lookup, String, ...)
				if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				// Invoke the bootstrap method
				Object result = mh.invokeWithArguments(args);
				// Return the constant
				return MethodHandles.identity((Class<?>)args[2]).invoke(result);
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError nested as the cause is returned as is; otherwise access, missing-method
		 * and missing-field failures map to matching errors and any other to
		 * IncompatibleClassChangeError, with the cause set.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError)cause.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		/**
		 * T is inferred as RuntimeException at each call, so a checked Throwable is rethrown
		 * unchanged without being declared.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
	}
}

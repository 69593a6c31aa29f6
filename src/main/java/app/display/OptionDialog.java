/*
 * Builds a modal dialog that shows wrapped message lines, a centered row of buttons and an
 * optional extra component inside an image panel, and reports which button was pressed by its
 * label text. The full constructor checks the frame, registers listeners, runs initComponents
 * (layout table, buttons, message lines from wrapText, the optional component) and then
 * centerDialog, which sizes, positions, clamps to the screen and shows. actionPerformed and
 * windowClosing react to input, and showAndGetResult resets result, gives focus and returns
 * result. Most platform calls go through private static helpers that link a call site on first
 * use, through decodeBootstrap, and keep it, or its linkage error, in a shared LinkageCache slot.
 * The static wrapperConstructor set by findConstructor is shared by all instances and decides how
 * createButton builds buttons.
 */
package app.display;

import app.scoring.DataSet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 *  A modal dialog that displays a message, an image,
 *  a row of buttons and an optional extra component.
 */
public class OptionDialog extends Dialog implements ActionListener,
                                                    WindowListener {

    /*------------------*
     *  Class methods.  *
     *------------------*/


/**
 *  Looks up the constructor used to create the buttons.
 *
 *  @param  bb  <b>IN</b>  a button whose class is searched
 */
public static void findConstructor(BevelButton bb)
{

  // Look up a one-argument constructor of the button's class.
  // If there is none, the constructor stays null.
    
  try {

    // Builds a one-element parameter-type array from a decoded value and asks getConstructor for
    // the matching constructor of the button's runtime class. Any Exception leaves
    // wrapperConstructor null, so createButton falls back to the plain BevelButton constructor.
    // The field is static, so the result affects every dialog built afterwards. Only dialogs
    // created after this call see the looked-up constructor.
    Class[] types = {null};
    types[0] = toClass(TextCodec.decode(""));
    wrapperConstructor = getConstructor(bb.getClass(), types);
  }
  catch ( Exception ex ) { wrapperConstructor = null; }
}


    /*------------------------*
     *  Class constants.       *
     *-------------------------*/


  protected static final int MIN_WIDTH = 300;


  /**
   * Fallback font used only when the dialog reports no font of its own: plain style, 12 point,
   * with a decoded family name. initComponents installs it on the dialog so that the wrapped lines
   * are measured and drawn with the same font.
   */
  protected static final Font DEFAULT_FONT = new Font( TextCodec.decode(""), 
                                                       Font.PLAIN,
                                                       12 );


    /*---------------------*
     *  Class variables.   *
     *---------------------*/

  protected static Constructor wrapperConstructor;


    /*-----------------------*
     *  Instance variables.  *
     *-----------------------*/


  protected BevelButton[]  buttons;
  /**
   * Label text of the chosen button. showAndGetResult clears it to an empty string, and
   * actionPerformed fills it. It stays empty when the window is closed without pressing a button.
   */
  protected String         result;

  /**
   * Outer panel added directly to the dialog under a one-row GridLayout. It holds imagePanel as
   * its single child.
   */
  protected DoubleBufferPanel  contentPanel;
  /**
   * Panel built around the supplied image. It receives the button row, the message panel and the
   * optional extra component, each under a decoded constraint string.
   */
  protected ImagePanel2        imagePanel;

  /**
   * Row of buttons with a black background and a centered FlowLayout with a 20-pixel horizontal
   * gap. Its preferred size, read after all buttons are added, sets the width used to wrap the
   * message.
   */
  protected BaseCanvas   buttonPanel;

  /**
   * Table of column and row sizes given to imagePanel. It is kept as a field so that
   * initComponents can change single entries after the message lines and the extra component are
   * known.
   */
  protected DataSet    layout;


    /*----------------*
     *  Constructors.  *
     *-----------------*/


public OptionDialog(   Frame frame, String title,
                       String message, String[] buttons,
                       Image image )
{
  // Passes null for the extra component, so no extra entry is added and the layout table keeps its
  // initial values at indexes 3 and 4.
  this(frame, title, message, buttons, image, null);
}

  /**
   *  Builds a dialog that contains a message (can be empty),
   *  a row of buttons and an image.
   *
   *  @param  frame    <b>IN</b>  the parent frame
   *  @param  title    <b>IN</b>  the title of the dialog
   *  @param  message  <b>IN</b>  the message text (can be empty)
   *  @param  labels   <b>IN</b>  the button names from left to right
   *  @param  image    <b>IN</b>  the artwork for the dialog
   *  @param  other    <b>IN</b>  an extra component (null omits it)
   */
public OptionDialog( Frame frame, String title,
                     String message, String[] labels,
                     Image image, Component other )
{
  // The dialog is created modal. Java requires the super call to come first, so the frame check
  // can only happen afterwards.
  super(frame, title, true);

  // A null frame is rejected with an IllegalArgumentException carrying a decoded message, before
  // any components are built.
  if ( frame == null )
     throw new IllegalArgumentException(TextCodec.decode(""));

  // Passes this dialog as both arguments, so one object serves as target and listener. This goes
  // through call-site slot 3, which is separate from the slot the protected constructor uses.
  attachListener(this, this);

  // Components must exist before centerDialog runs, because centerDialog reads the dialog size to
  // place it.
  initComponents(message, labels, image, other);

  // Runs last because it computes the position from the finished layout and then shows the window.
  centerDialog();
}


// Constructor that does not create components (for subclass use).

protected OptionDialog( Frame frame, String title )
{
  // Same modal setup and frame check as the full constructor, but it builds no components and does
  // not call centerDialog. A subclass using it has to do both itself.
  super(frame, title, true);

  if ( frame == null )
     throw new IllegalArgumentException( TextCodec.decode(""));

  // Goes through call-site slot 4 rather than the slot 3 used by the full constructor, again with
  // this dialog as both arguments.
  attachWindowListener(this, this);
}


/**
 * Turns null inputs into an empty message and an empty label array, so the later loops simply run
 * zero times. It then nests contentPanel inside the dialog and imagePanel inside contentPanel.
 * Next it fills the button row, wraps the message to the row's preferred width, and adds one
 * WrappingLabel per line to a stacked message panel. Finally it adjusts entries of the layout
 * table for the cases of no message lines and a supplied extra component.
 */
protected void initComponents(String message, String[] labels,
                              Image image, Component other)
{
    Dimension          panelSize;
    BaseCanvas         msgPanel;
    int                i;
    Font               font;
    Vector             v;
    WrappingLabel      lbl;

    if (message == null)
    {
      message = "";
    }

    if (labels == null)
    {
      labels = new String[0];
    }

    /***  Establish the primary layout.  ***/

      setLayout(this, new GridLayout(1, 0));

      contentPanel = new DoubleBufferPanel();
      addComponent(this, contentPanel);

      setPanelLayout(contentPanel, new GridLayout(1, 0));

      imagePanel = new ImagePanel2(image);
      addPanel(contentPanel, imagePanel);


        // Column and row sizes for the layout table.
      double size = 20;
      // The row list built below is {20, -2, 10, -2, 20} and the column list is {20, -1, 20}. The
      // entry at row index 2 is the 10 held in ht, and it is the one later replaced by 0.0 when
      // the message produces no lines.
      double ht = 10;
      double gap = -2;
      double[][] size2 = {{size, -1, size}, {size, gap, ht, gap, size}};

      layout = new DataSet(size2);


      setImageLayout(imagePanel, layout);


    /*-----------------------------------------*
     *  Assemble the container that holds the  *
     *  buttons.                               *
     *-----------------------------------------*/


    buttonPanel = new BaseCanvas();
    // The button panel is placed into imagePanel under a decoded constraint string, together with
    // the layout table installed just before.
    addToLayout(imagePanel, buttonPanel, TextCodec.decode(""));
    // FlowLayout.CENTER with a 20-pixel horizontal gap and no vertical gap keeps the buttons on
    // one centered row.
    setFlowLayout(buttonPanel, new FlowLayout(FlowLayout.CENTER, 20, 0));

    setBackground(buttonPanel, Color.black);


    // The array has one slot per label, in label order. actionPerformed relies on this order to
    // map a clicked button back to its index.
    buttons = new BevelButton[labels.length];

    for ( i = 0; i < buttons.length; ++i )
    {
      // createButton never returns null. On any Exception it builds a plain BevelButton, so each
      // index of the array gets a button.
      buttons[i] = createButton(labels[i]);

      addButton(buttonPanel, buttons[i]);
      // This dialog listens to each button, so actionPerformed receives every click.
      addActionListener(buttons[i], this);
    }

    // Read after the loop, so the width includes every button and the gaps between them. With no
    // labels the row may be narrow, but wrapText still raises the wrap width to MIN_WIDTH.
    panelSize = getPreferredSize(buttonPanel);


    /*------------------------------------------*
     *  Set up the message area with the        *
     *  wrapped message lines.                  *
     *------------------------------------------*/


    // Wrap the message to the width of the button row.


    msgPanel = new BaseCanvas();
    // The message panel goes into imagePanel under its own decoded constraint string, and its
    // children are stacked with zero spacing.
    addWithConstraints(imagePanel, msgPanel, TextCodec.decode(""));
    setLabelLayout(msgPanel, new StackLayout(0, 0, 0));


    // The font is read from the dialog so that wrapText measures with the font the labels will
    // use.
    font = getDialogFont(this);

    if (font == null)
    {
      font = DEFAULT_FONT;
      // The default font is also installed on the dialog, so later reads of the dialog font agree
      // with what was measured here.
      setFont(this, font);
    }

    // Example: a button row 240 pixels wide is raised to 300 by MIN_WIDTH inside wrapText, so
    // lines break near 300 pixels. A row 420 pixels wide keeps 420.
    v = wrapText(message, font, panelSize.width);

    for (i = 0; i < vectorSize(v); ++i)
    {
        // Each element of the vector is one line of text and becomes one WrappingLabel.
        lbl = new WrappingLabel((String) elementAt(v, i));
        // The label font is set explicitly to the font used for measuring, so the label width
        // matches the wrap calculation.
        setLabelFont(lbl, font);
        // A null second argument is passed through unchanged to this helper for every label.
        setLabelText(lbl, null);

        // Labels are added in vector order, so the lines appear in message order.
        addLabel(msgPanel, lbl);
    }

    // With no message lines, drop the gap
    // between the rows.

    if (vectorCount(v) == 0)
    {
        // Entry 2 is the one that held ht, which was 10, in the row list. It is set to 0.0 only
        // when the message produced no lines.
        setDataValue(layout, 2, 0.0);
    }


    /*---------------------------------*
     *  Add the optional extra         *
     *  component.                     *
     *---------------------------------*/

    if (other != null)
    {
        // Only when an extra component is given: entry 3 becomes -1 and entry 4 becomes 10 in the
        // layout table, before the component is added to imagePanel.
        setDataValueAt(layout, 3, -1);
        setDataSpacing(layout, 4, 10);

        // The extra component is added to imagePanel last, under a decoded constraint string.
        addPanelComponent(imagePanel, other, TextCodec.decode(""));

    }

    return;
}




/**
 * Packs the window, reads the dialog size and the parent's size and location, and places the
 * dialog centered over the parent. It then pulls the dialog back inside the screen, makes it
 * non-resizable and shows it. The packWindow call comes before the size is read, so the measured
 * size is the one taken after packing.
 */
protected void centerDialog()
{
  Container  container;
  Dimension  dialogSize, parentSize, screenSize;
  Point      parentPosition, dialogPosition;

  // Must come before getSize below, because the centering arithmetic uses the size read
  // afterwards.
  packWindow(this);

    // Set the position of this dialog.

  container = getParent(this);

  dialogSize = getSize(this);

  parentSize = getContainerSize(container);

  screenSize = getScreenSize(getToolkit(this));

  parentPosition = getLocation(container);

  dialogPosition = new Point();

  // Centers over the parent using a shift by one instead of a division by two. Example: parent at
  // x 100 and 800 wide, dialog 400 wide gives 100 + (400 >> 1) = 300. When the dialog is wider
  // than the parent the difference is negative and the shift rounds toward minus infinity, so -101
  // >> 1 is -51.
  dialogPosition.x = parentPosition.x + ((parentSize.width -
      dialogSize.width) >> 1);
  dialogPosition.y = parentPosition.y + ((parentSize.height -
      dialogSize.height) >> 1);

    // Make sure we're not off the screen.

  if ( (dialogPosition.x + dialogSize.width) > screenSize.width )
  {
    // Moves the dialog left so that its right edge meets the screen edge. Example: screen width
    // 1024, dialog width 400 at x 800 gives x = 624.
    dialogPosition.x = screenSize.width - dialogSize.width;
  }

  if ( (dialogPosition.y + dialogSize.height) > screenSize.height )
  {
    // Same correction vertically, so the bottom edge does not pass the screen height.
    dialogPosition.y = screenSize.height - dialogSize.height;
  }

  // These lower bounds are checked after the right and bottom corrections, so a dialog larger than
  // the screen ends at 0 with its top-left corner visible. Example: a 1200-wide dialog on a
  // 1024-wide screen first gets x = -176, and is then set to 0.
  if ( dialogPosition.x < 0 )
  {
    dialogPosition.x = 0;
  }

  if ( dialogPosition.y < 0 )
  {
    dialogPosition.y = 0;
  }

  setLocation(this, dialogPosition);
  // The resizable flag is set to false after the location and before the window is shown.
  setResizable(this, false);

  showWindow(this);
}



  // Create a button, through the looked-up constructor when there is one.


protected BevelButton createButton(String lbl)
{
  // When wrapperConstructor is set, the button comes from that constructor called with the label
  // as its only argument. Otherwise, or when that call throws any Exception (including a
  // ClassCastException if the created object is not a BevelButton), a plain BevelButton is built.
  // An Error from the call-site linkage is not an Exception, so it still propagates.
  BevelButton  bb = null;

  try
  {
    if ( wrapperConstructor == null )
    {
      bb = new BevelButton(lbl);
    }
    else
    {
      Object[] initArgs = {lbl};

      bb = (BevelButton) newInstance(wrapperConstructor, initArgs);
    }
  }
  catch ( Exception ex )
  {
    bb = new BevelButton(lbl);
  }

  return bb;
}




    // Wrap the message labels to the desired width.


protected Vector wrapText(String message, Font font, int width)
{
  // Splits message into lines whose measured width stays under maxWidth where possible, breaking
  // only at spaces and tabs, with newlines always forcing a break. The width is checked only when
  // a blank is reached. When the text before a blank is already too wide, the line is cut back to
  // its last earlier blank and scanning resumes after that point, so the overflowing word starts
  // the next line. A line with no earlier blank is emitted whole. The result is one vector element
  // per line.
  char    ch;
  int     i, totalLgth,
          wordWidth, maxWidth, trimLgth;
  Vector  labels = new Vector();
  FontMetrics fm;
  String  nextLbl = "";

  // A null message, a null font or a negative width is rejected with an IllegalArgumentException.
  // A width of zero is accepted and raised to MIN_WIDTH.
  if ( message == null )
    throw new IllegalArgumentException(TextCodec.decode(""));

  if ( font == null )
    throw new IllegalArgumentException(TextCodec.decode(""));

  if ( width < 0 )
    throw new IllegalArgumentException(TextCodec.decode(""));

  // An empty message returns an empty vector. initComponents reads that as no message lines and
  // changes the layout table.
  if ( textLength(message) == 0 ) return labels;


  // The wrap width is never below 300. Example: a width of 120 gives 300, and a width of 450 stays
  // 450.
  maxWidth = (width > MIN_WIDTH) ? width : MIN_WIDTH;

  // Initialize the various objects.

  fm = getFontMetrics(getToolkitFor(this), font);

  // Wrap the lines as needed.

  totalLgth = totalLength(message);

  // The loop index i is also moved inside the body, both backward when a line is cut and forward
  // when blanks are skipped, so it does not visit each character exactly once.
  for ( i = 0; i < totalLgth; ++i )
  {
    // Each character is read through a helper with the message and the current index.
    ch = charAt(message, i);

    if ( ch == '\n' )
    {
      // A newline stores the current line even when it is empty, so consecutive newlines produce
      // blank lines in the output.
      addElement(labels, nextLbl);
      nextLbl = "";

      continue;
    }

    // Accumulate the next word on this label.

    if ( (ch == ' ') || (ch == '\t') )
    {
      // The width of the text gathered so far, before the blank, is compared with maxWidth. While
      // it is narrower, the blank is appended and gathering goes on.
      if ( stringWidth(fm, nextLbl) < maxWidth )
      {
        // Continue the accumulation of text.

        nextLbl = bufferText(appendCharInto(appendStringTo(new StringBuffer(), nextLbl), ch));

        continue;
      }

      // If we get here, we have overflowed this line
      // and must wrap around to the next line.
      // Find the last space in the label.

      wordWidth = wordLength(nextLbl);

      // A non-blank placeholder makes the search loop below run at least once, whatever character
      // triggered the overflow.
      ch = '.';

      // Walks the index down from the value returned by wordLength, reading one character per
      // step, until a space or tab is read or the index reaches 0.
      while ( (wordWidth > 0) && (ch != ' ') && (ch != '\t') )
      {
        wordWidth--;
        ch = previousChar(nextLbl, wordWidth);
      }

      // If the entire line constitutes a full word,
      // we'll have to keep it intact.

      if ( wordWidth > 0 )
      {
        // If a blank was found, the scan position is moved back by trimLgth and forward by
        // wordWidth. Example: i = 40, trimLgth = 12 and wordWidth = 7 give i = 35, so the
        // characters after position 35 are scanned again for the next line.
        trimLgth = trailingLength(nextLbl);

        i = (i - trimLgth + wordWidth);

        // The stored line keeps only its first wordWidth characters, which drops the word that did
        // not fit.
        nextLbl = substring(nextLbl, 0, wordWidth);

        // Skip any extra blank spaces.

        while ( (i < (totalLgth - 1)) && (nextChar(message, i + 1) == ' ') )
        {
          // Blanks that follow in the message are skipped so that the next line does not start
          // with a space. Tabs are not skipped here.
          ++i;
        }
      }

      // Reached both after a cut and when no blank was found, in which case the whole line is
      // stored intact even though it is wider than maxWidth. The blank that triggered the overflow
      // is never appended to the stored line.
      addWord(labels, nextLbl);
      nextLbl = "";

      continue;
    }

    // Continue the accumulation of text.

    nextLbl = toStringOf(appendChar(appendString(new StringBuffer(), nextLbl), ch));
  }

  // Add on whatever we have left.

  if ( bufferedLength(nextLbl) > 0 )
  {
    // Text after the last break is kept only when it is not empty, so a trailing newline adds no
    // extra empty line.
    addRemainder(labels, nextLbl);
  }

  return labels;
}


// Show this dialog and return the button
// selection. Empty if closed without a choice.


public String showAndGetResult()
{
  // Cleared first so that a choice from an earlier showing is not returned again.
  result = "";

  // Focus goes to the first button only when no component already owns focus and at least one
  // button exists. With an empty label array this step is skipped.
  if ( (getFocusOwner(this) == null) && (buttons.length > 0) )
    requestFocus(buttons[0]);

  // The returned value is result as it stands once this call returns: the label text stored by
  // actionPerformed if a button was pressed in the meantime, and the empty string otherwise.
  disposeDialog(this);

  return result;
}


// Paint without clearing the window first.


@Override
public void update(Graphics g)
{
  // The Graphics object is passed straight to the paint helper together with this dialog.
  paint(this, g);
}


   /*-----------------------*
    *  ActionListener API.  *
    *-----------------------*/


@Override
public void actionPerformed(ActionEvent ae)
{
  // Finds the clicked button by identity in the buttons array. An event whose source is not one of
  // these buttons leaves i equal to buttons.length and is ignored.
  int i;
  Object  source = getSource(ae);


  for ( i = 0; i < buttons.length; ++i )
  {
    if ( source == buttons[i] )
      break;
  }

  if ( i < buttons.length )
  {
    // The label text is read back from the button itself, so result holds exactly what the button
    // shows.
    result = getText(buttons[i]);

    // Called only after result is set, so code waiting on the dialog sees the stored choice.
    disposeAfterChoice(this);
  }

  return;
}


   /*---------------------*
    *  WindowListener.    *
    *---------------------*/


@Override
public void windowOpened(WindowEvent we) { }


/**
 * Closing the window does not touch result, so showAndGetResult then returns the empty string it
 * stored at its start.
 */
@Override
public void windowClosing(WindowEvent we)
{
  disposeOnClosing(this);
}


/**
 * Only windowClosing has a body among these handlers, and every other window event is ignored.
 */
@Override
public void windowClosed(WindowEvent we) { }


@Override
public void windowIconified(WindowEvent we) { }


@Override
public void windowDeiconified(WindowEvent we) { }


@Override
public void windowActivated(WindowEvent we) { }


@Override
public void windowDeactivated(WindowEvent we) { }


  /*------------------------*
   *  Call site linkage.    *
   *------------------------*/



private static Object decodeBootstrap(MethodHandles.Lookup lookup, String bootMethodClass, MethodType bootMethodType, String methodDescriptors) {
  // Bootstrap for every call-site helper. It builds a four-int key from the first eight characters
  // of bootMethodClass, two characters per int with the higher-indexed character in the upper 16
  // bits, and then decodes methodDescriptors in place. It looks up the decoded static or virtual
  // method with the supplied lookup and adapts it to bootMethodType. The result is returned as a
  // ConstantCallSite, so the link never changes afterwards.
  boolean attempted = false;
  Exception failure = null;
  // The flag is set before the attempt, so the body runs once. Any exception ends the loop and
  // leads to a BootstrapMethodError with no cause attached.
  while (!attempted) {
    MethodHandle target;
    try {
      attempted = true;
      int h0 = 0;
      int h1 = 0;
      int h2 = 0;
      int h3 = 0;
      int[] key = new int[4];
      char[] cipher = bootMethodClass.toCharArray();
      // bootMethodClass needs at least eight characters, or the array access fails and the failure
      // becomes the BootstrapMethodError below.
      key[0] = cipher[1] <<16 | cipher[0];
      key[1] = cipher[3] <<16 | cipher[2];
      key[2] = cipher[5] <<16 | cipher[4];
      key[3] = cipher[7] <<16 | cipher[6];
      char[] payload = methodDescriptors.toCharArray();
      int pcount = payload.length;
      for (int i = 0; i < pcount; i ++) {
        // At the start of each block of eight characters, 48 mixing rounds update the four running
        // values h0 to h3 with the key word for the round, round % 4, plus the round number. The
        // values carry over between blocks, so each block is decoded with a different stream.
        if (i % 8 == 0) {
          for (int round = 0; round <= 47; round++) {
            h1 += ((h0 <<6) ^ (h0 >>8)) + (h0 + key[round % 4] + round);
            h0 += ((h1 <<6) ^ (h1 >>8)) + (h1 + key[round % 4] + round); 
            h3 += ((h2 <<6) ^ (h2 >>8)) + (h2 + key[round % 4] + round);
            h2 += ((h3 <<6) ^ (h3 >>8)) + (h3 + key[round % 4] + round);
          }
        }
        // Each character is XORed with one of the running values: the high half of h0 or h2, or
        // the low bits of h1 or h3. The compound XOR into a char keeps only the low 16 bits of the
        // result.
        switch (i % 8) {
          case 0: payload[i] ^= h0 >>16; 
          break;
          case 1: payload[i] ^= h1; 
          break;
          case 2: payload[i] ^= h2 >>16; 
          break;
          case 3: payload[i] ^= h3; 
          break;
          case 4: payload[i] ^= h0 >>16; 
          break;
          case 5: payload[i] ^= h1; 
          break;
          case 6: payload[i] ^= h2 >>16; 
          break;
          case 7: payload[i] ^= h3; 
          break;
        }
      }
      // Layout of the decoded text: index 0 holds a kind code, index 1 the class-name length, and
      // the class name starts at index 2. Example: if index 1 holds 5, the name fills indexes 2 to
      // 6, index 7 holds the method-name length, the method name starts at index 8, and the rest
      // of the text is the method descriptor.
      Class<?> clazz = Class.forName(new String(payload, 2, payload[1]));
      MethodHandle mh;
      // A kind code of 184 selects a static lookup, and any other value selects a virtual lookup
      // on the decoded class. In both cases the descriptor is resolved with this class's class
      // loader.
      switch (payload[0]) {
        case 184: mh = lookup.findStatic(clazz, new String(payload, payload[1] + 3, payload[payload[1] + 2]), MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1] + 2] + 3, payload.length - (payload[1] + payload[payload[1] + 2] + 3)), OptionDialog.class.getClassLoader())); 
        break;
        default: mh = lookup.findVirtual(clazz, new String(payload, payload[1] + 3, payload[payload[1] + 2]), MethodType.fromMethodDescriptorString(new String(payload, payload[1] + payload[payload[1] + 2] + 3, payload.length - (payload[1] + payload[payload[1] + 2] + 3)), OptionDialog.class.getClassLoader()));
      }
      // asType adapts the found handle to the helper's declared type, for example (Object)Class
      // for toClass. A handle that cannot be adapted throws here and leads to the
      // BootstrapMethodError.
      target = mh.asType(bootMethodType);
    } catch (Exception ex) {
      failure = ex;
      continue;
    }
    return new ConstantCallSite(target);
  }
  throw new BootstrapMethodError();
}

	/**
	 * Finds decodeBootstrap as a static method of this class with the bootstrapType signature and
	 * keeps the handle in slot 1. A reflective failure is turned into a LinkageError by
	 * LinkageCache.failure and stored instead, so every later call rethrows the same error from
	 * cache.get().
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCache cache = LinkageCache.cells.get(1);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(1, MethodHandles.lookup().findStatic(OptionDialog.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cache = LinkageCache.keep(1, null, LinkageCache.failure(error));
			} catch (LinkageError error) {
				cache = LinkageCache.keep(1, null, error);
			}
		}
		return (MethodHandle)cache.get();
	}

	/**
	 * Matches the decodeBootstrap parameters (Lookup, String, MethodType, String) and its Object
	 * return type exactly, as findStatic requires.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Call-site types like this one use Object for reference parameters, so the helpers can pass
	 * any receiver. The return type matches the cast applied to the invokeExact result.
	 */
	private static MethodType classType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(Class.class, parameters);
	}

	/**
	 * Type for getConstructor: a receiver and a Class array, returning a Constructor.
	 */
	private static MethodType constructorType() {
		Class<?>[] parameters = {Object.class, Class[].class};
		return MethodType.methodType(Constructor.class, parameters);
	}

	/**
	 * Shared by every two-argument void helper, such as attachListener and setLayout.
	 */
	private static MethodType voidPairType() {
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Shared by the add helpers that return a Component, such as addComponent and addButton.
	 */
	private static MethodType componentPairType() {
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(Component.class, parameters);
	}

	/**
	 * Shared by the three-argument void helpers that add a component under a constraint.
	 */
	private static MethodType voidTripleType() {
		Class<?>[] parameters = {Object.class, Object.class, Object.class};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Shared by the size helpers, getPreferredSize, getSize, getContainerSize and getScreenSize,
	 * which each take one argument and return a Dimension.
	 */
	private static MethodType dimensionType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(Dimension.class, parameters);
	}

	private static MethodType fontType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(Font.class, parameters);
	}

	/**
	 * Shared by the int-returning one-argument helpers, such as vectorSize, textLength and
	 * wordLength.
	 */
	private static MethodType intType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(int.class, parameters);
	}

	private static MethodType indexedObjectType() {
		Class<?>[] parameters = {Object.class, int.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Type for the helpers that set a double at an int index in the layout table.
	 */
	private static MethodType indexedDoubleType() {
		Class<?>[] parameters = {Object.class, int.class, double.class};
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodType voidSingleType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodType containerType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(Container.class, parameters);
	}

	private static MethodType toolkitType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(Toolkit.class, parameters);
	}

	private static MethodType pointType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(Point.class, parameters);
	}

	/**
	 * The boolean stays a primitive here, matching setResizable exactly, because invokeExact does
	 * no boxing.
	 */
	private static MethodType booleanSetterType() {
		Class<?>[] parameters = {Object.class, boolean.class};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Type for newInstance, which passes the argument array as one Object[] parameter.
	 */
	private static MethodType objectArrayType() {
		Class<?>[] parameters = {Object.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType fontMetricsType() {
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(FontMetrics.class, parameters);
	}

	/**
	 * Shared by charAt, previousChar and nextChar, which take an index and return a primitive
	 * char.
	 */
	private static MethodType charAtType() {
		Class<?>[] parameters = {Object.class, int.class};
		return MethodType.methodType(char.class, parameters);
	}

	private static MethodType stringType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Both append-char helpers return the StringBuffer so that calls can be chained, as in
	 * wrapText.
	 */
	private static MethodType appendCharType() {
		Class<?>[] parameters = {Object.class, char.class};
		return MethodType.methodType(StringBuffer.class, parameters);
	}

	private static MethodType appendObjectType() {
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(StringBuffer.class, parameters);
	}

	private static MethodType intPairType() {
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(int.class, parameters);
	}

	/**
	 * Type for substring: a receiver and two int bounds, returning a String.
	 */
	private static MethodType substringType() {
		Class<?>[] parameters = {Object.class, int.class, int.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodType componentType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(Component.class, parameters);
	}

	private static MethodType objectType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Resolves a class from the given value.  */
	private static Class toClass(Object value) {
		// Each helper follows this pattern. On first use it links a call site through
		// bootstrapHandle and decodeBootstrap and stores it in its own slot. Later calls reuse the
		// stored site. A LinkageError during linking is stored too, so every later call rethrows
		// it. Exceptions from the target reach the caller unchanged through LinkageCache.pass.
		LinkageCache cache = LinkageCache.cells.get(0);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", classType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the call-site type and the symbolic type to match exactly. The
			// Class cast and the single Object argument produce (Object)Class, which is the type
			// LinkageCache.site checked.
			return (Class)((CallSite)cache.get()).getTarget().invokeExact(value);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * Slot 2. The Class array is passed as one argument, not spread into separate arguments.
	 */
	private static Constructor getConstructor(Object arg0, Class[] arg1) {
		LinkageCache cache = LinkageCache.cells.get(2);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", constructorType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(2, null, error);
			}
		}
		try {
			return (Constructor)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * Slot 3, used by the full constructor. Slot 4, below, is used by the protected constructor.
	 */
	private static void attachListener(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(3);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(3, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void attachWindowListener(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(4);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(4, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(4, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void setLayout(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(5);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(5, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(5, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static Component addComponent(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(6);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(6, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", componentPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(6, null, error);
			}
		}
		try {
			return (Component)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void setPanelLayout(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(7);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(7, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(7, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static Component addPanel(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(8);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(8, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", componentPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(8, null, error);
			}
		}
		try {
			return (Component)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void setImageLayout(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(9);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(9, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(9, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void addToLayout(Object arg0, Object arg1, Object arg2) {
		LinkageCache cache = LinkageCache.cells.get(10);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(10, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTripleType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(10, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1, arg2);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void setFlowLayout(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(11);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(11, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(11, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void setBackground(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(12);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(12, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(12, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static Component addButton(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(13);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(13, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", componentPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(13, null, error);
			}
		}
		try {
			return (Component)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void addActionListener(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(14);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(14, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(14, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * Its Dimension width sets the wrap width in initComponents.
	 */
	private static Dimension getPreferredSize(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(15);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(15, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", dimensionType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(15, null, error);
			}
		}
		try {
			return (Dimension)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void addWithConstraints(Object arg0, Object arg1, Object arg2) {
		LinkageCache cache = LinkageCache.cells.get(16);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(16, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTripleType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(16, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1, arg2);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void setLabelLayout(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(17);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(17, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(17, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static Font getDialogFont(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(18);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(18, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", fontType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(18, null, error);
			}
		}
		try {
			return (Font)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void setFont(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(19);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(19, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(19, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * vectorSize (slot 20) and vectorCount (slot 25) have the same type but separate slots and
	 * separately decoded targets. One drives the label loop and the other the empty-message check.
	 */
	private static int vectorSize(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(20);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(20, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(20, null, error);
			}
		}
		try {
			return (int)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static Object elementAt(Object arg0, int arg1) {
		LinkageCache cache = LinkageCache.cells.get(21);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(21, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", indexedObjectType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(21, null, error);
			}
		}
		try {
			return (Object)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void setLabelFont(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(22);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(22, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(22, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void setLabelText(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(23);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(23, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(23, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static Component addLabel(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(24);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(24, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", componentPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(24, null, error);
			}
		}
		try {
			return (Component)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static int vectorCount(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(25);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(25, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(25, null, error);
			}
		}
		try {
			return (int)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * The int index and the double value stay primitives to match indexedDoubleType. The callers
	 * pass -1 and 10 as ints, which the compiler widens to double.
	 */
	private static void setDataValue(Object arg0, int arg1, double arg2) {
		LinkageCache cache = LinkageCache.cells.get(26);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(26, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", indexedDoubleType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(26, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1, arg2);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void setDataValueAt(Object arg0, int arg1, double arg2) {
		LinkageCache cache = LinkageCache.cells.get(27);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(27, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", indexedDoubleType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(27, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1, arg2);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void setDataSpacing(Object arg0, int arg1, double arg2) {
		LinkageCache cache = LinkageCache.cells.get(28);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(28, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", indexedDoubleType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(28, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1, arg2);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void addPanelComponent(Object arg0, Object arg1, Object arg2) {
		LinkageCache cache = LinkageCache.cells.get(29);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(29, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTripleType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(29, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1, arg2);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * Called by centerDialog before the dialog size is read.
	 */
	private static void packWindow(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(30);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(30, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSingleType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(30, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static Container getParent(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(31);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(31, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", containerType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(31, null, error);
			}
		}
		try {
			return (Container)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static Dimension getSize(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(32);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(32, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", dimensionType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(32, null, error);
			}
		}
		try {
			return (Dimension)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static Dimension getContainerSize(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(33);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(33, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", dimensionType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(33, null, error);
			}
		}
		try {
			return (Dimension)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static Dimension getScreenSize(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(34);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(34, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", dimensionType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(34, null, error);
			}
		}
		try {
			return (Dimension)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static Toolkit getToolkit(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(35);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(35, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", toolkitType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(35, null, error);
			}
		}
		try {
			return (Toolkit)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static Point getLocation(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(36);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(36, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", pointType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(36, null, error);
			}
		}
		try {
			return (Point)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void setLocation(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(37);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(37, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(37, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * Slot 38. A primitive boolean argument matches booleanSetterType.
	 */
	private static void setResizable(Object arg0, boolean arg1) {
		LinkageCache cache = LinkageCache.cells.get(38);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(38, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanSetterType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(38, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void showWindow(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(39);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(39, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSingleType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(39, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * Receives the looked-up constructor and the argument array from createButton. Any Exception
	 * thrown through here makes createButton fall back to a plain button.
	 */
	private static Object newInstance(Object arg0, Object[] arg1) {
		LinkageCache cache = LinkageCache.cells.get(40);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(40, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectArrayType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(40, null, error);
			}
		}
		try {
			return (Object)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static int textLength(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(41);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(41, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(41, null, error);
			}
		}
		try {
			return (int)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * Takes the value from getToolkitFor and the font, and returns the FontMetrics that wrapText
	 * uses for all its width checks.
	 */
	private static FontMetrics getFontMetrics(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(42);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(42, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", fontMetricsType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(42, null, error);
			}
		}
		try {
			return (FontMetrics)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static Toolkit getToolkitFor(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(43);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(43, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", toolkitType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(43, null, error);
			}
		}
		try {
			return (Toolkit)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static int totalLength(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(44);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(44, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(44, null, error);
			}
		}
		try {
			return (int)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static char charAt(Object arg0, int arg1) {
		LinkageCache cache = LinkageCache.cells.get(45);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(45, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", charAtType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(45, null, error);
			}
		}
		try {
			return (char)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void addElement(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(46);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(46, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(46, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static String toStringOf(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(47);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(47, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(47, null, error);
			}
		}
		try {
			return (String)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static StringBuffer appendChar(Object arg0, char arg1) {
		LinkageCache cache = LinkageCache.cells.get(48);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(48, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(48, null, error);
			}
		}
		try {
			return (StringBuffer)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static StringBuffer appendString(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(49);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(49, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(49, null, error);
			}
		}
		try {
			return (StringBuffer)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * Returns the pixel width used in the comparison with maxWidth in wrapText.
	 */
	private static int stringWidth(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(50);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(50, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(50, null, error);
			}
		}
		try {
			return (int)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static int wordLength(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(51);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(51, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(51, null, error);
			}
		}
		try {
			return (int)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static char previousChar(Object arg0, int arg1) {
		LinkageCache cache = LinkageCache.cells.get(52);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(52, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", charAtType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(52, null, error);
			}
		}
		try {
			return (char)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static int trailingLength(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(53);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(53, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(53, null, error);
			}
		}
		try {
			return (int)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * The int bounds stay primitives. wrapText passes 0 and the found blank index.
	 */
	private static String substring(Object arg0, int arg1, int arg2) {
		LinkageCache cache = LinkageCache.cells.get(54);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(54, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", substringType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(54, null, error);
			}
		}
		try {
			return (String)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1, arg2);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static char nextChar(Object arg0, int arg1) {
		LinkageCache cache = LinkageCache.cells.get(55);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(55, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", charAtType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(55, null, error);
			}
		}
		try {
			return (char)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void addWord(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(56);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(56, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(56, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * wrapText uses two separate sets of append and to-string helpers: bufferText, appendCharInto
	 * and appendStringTo for blanks (slots 57 to 59), and toStringOf, appendChar and appendString
	 * for other characters (slots 47 to 49).
	 */
	private static String bufferText(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(57);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(57, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(57, null, error);
			}
		}
		try {
			return (String)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static StringBuffer appendCharInto(Object arg0, char arg1) {
		LinkageCache cache = LinkageCache.cells.get(58);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(58, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(58, null, error);
			}
		}
		try {
			return (StringBuffer)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static StringBuffer appendStringTo(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(59);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(59, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(59, null, error);
			}
		}
		try {
			return (StringBuffer)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static int bufferedLength(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(60);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(60, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(60, null, error);
			}
		}
		try {
			return (int)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void addRemainder(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(61);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(61, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(61, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * showAndGetResult gives focus to the first button only when this helper returns null.
	 */
	private static Component getFocusOwner(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(62);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(62, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", componentType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(62, null, error);
			}
		}
		try {
			return (Component)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void requestFocus(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(63);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(63, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSingleType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(63, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void disposeDialog(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(64);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(64, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSingleType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(64, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void paint(Object arg0, Object arg1) {
		LinkageCache cache = LinkageCache.cells.get(65);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(65, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(65, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * Returns the event source that actionPerformed compares by identity with each button.
	 */
	private static Object getSource(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(66);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(66, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(66, null, error);
			}
		}
		try {
			return (Object)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static String getText(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(67);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(67, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(67, null, error);
			}
		}
		try {
			return (String)((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * Slot 68, used after a button choice. Slot 69, below, is used on window closing, and slot 64
	 * by showAndGetResult.
	 */
	private static void disposeAfterChoice(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(68);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(68, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSingleType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(68, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	private static void disposeOnClosing(Object arg0) {
		LinkageCache cache = LinkageCache.cells.get(69);
		if (cache == null) {
			try {
				cache = LinkageCache.keep(69, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSingleType(), ""), null);
			} catch (LinkageError error) {
				cache = LinkageCache.keep(69, null, error);
			}
		}
		try {
			((CallSite)cache.get()).getTarget().invokeExact(arg0);
		} catch (Throwable ex) {
			throw LinkageCache.pass(ex);
		}
	}

	/**
	 * One immutable record per call-site slot, holding either a linked value or the LinkageError
	 * from linking. The 70 shared slots are indexed 0 to 69: 1 for the bootstrap handle and the
	 * rest for the helpers.
	 */
	private static final class LinkageCache {
		final static AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<LinkageCache>(70);
		final Object value;
		final LinkageError error;
		LinkageCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static LinkageCache keep(int index, Object value, LinkageError error) {
			// compareAndSet keeps the first stored record when two threads link the same slot at
			// once. The method returns whatever the slot holds, so both threads end up with the
			// same record even if their own attempt lost.
			LinkageCache.cells.compareAndSet(index, null, new LinkageCache(value, error));
			return LinkageCache.cells.get(index);
		}
		Object get() {
			// A stored error is thrown again on each use, so a failed link keeps failing the same
			// way instead of being retried.
			if (error != null)
				throw error;
			else return value;
		}
		static Object site(MethodHandle bootMethodType, Object... args) {
			try {
				// args holds the lookup, a name, the MethodType and a descriptor, in the order
				// decodeBootstrap expects. args[2] is therefore the expected call-site type.
				Object obj = bootMethodType.invokeWithArguments(args);
				if (!(obj instanceof CallSite))
					throw new ClassCastException();
				// Requires the target type to equal the requested MethodType exactly, because the
				// helpers call invokeExact. A mismatch is reported as a WrongMethodTypeException
				// wrapped in a BootstrapMethodError.
				if (!((CallSite)obj).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return obj;
			} catch (Error err) {
				throw err;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}
		static Object constant(MethodHandle bootMethodType, Object... args) {
			try {
				// Accepts only a handle whose first of at least two parameters is a Lookup. It
				// then invokes the handle and passes the result through an identity handle for the
				// class in args[2], which converts it to that type.
				if (bootMethodType.type().parameterCount() < 2 || bootMethodType.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootMethodType.invokeWithArguments(args));
			} catch (Error err) {
				throw err;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}
		static LinkageError failure(ReflectiveOperationException ex) {
			// A LinkageError cause is returned directly. Otherwise the exception maps to
			// IllegalAccessError, NoSuchMethodError or NoSuchFieldError by type, and to
			// IncompatibleClassChangeError for anything else, with the cause kept.
			if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
			LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) le = new IllegalAccessError(ex.getMessage());
			if (ex instanceof NoSuchMethodException) le = new NoSuchMethodError(ex.getMessage());
			if (ex instanceof NoSuchFieldException) le = new NoSuchFieldError(ex.getMessage());
			le.initCause(ex.getCause() == null ? ex : ex.getCause());
			return le;
		}
		static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
			// Throws any Throwable without declaring it, because the generic cast is unchecked. It
			// never returns, and the RuntimeException return type only lets callers write throw
			// pass(ex).
			throw (T)ex;
		}
	}

}

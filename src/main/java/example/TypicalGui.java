/*
 * Builds a Swing window with a table layout, a menu bar, a row of numbered buttons, a grid of
 * colour swatch pairs and an info pane, and every Swing and layout operation goes through a
 * private static bridge method instead of a direct call. Each bridge reads its own slot in
 * CallLinkage.cells. On first use it obtains a call site from CallLinkage.site, using the handle
 * from bootstrapHandle, and stores it, or the LinkageError raised while getting it, with
 * CallLinkage.keep. Every call then invokes that site's target with invokeExact. bootstrapLink
 * derives a key from its second argument and XOR-decodes its fourth argument into a class name,
 * method name and descriptor. From these it returns a ConstantCallSite. The constructor needs its
 * steps in order: content pane and layout first, then components, then listener, size and pack.
 */
package example;

import app.scoring.DataSet;
import java.awt.Color;
import java.awt.Container;
import java.lang.invoke.MethodHandles;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class TypicalGui extends JFrame {

    /**
     * Only constructs the frame; everything the window shows is built inside the constructor.
     */
    public static void main(String[] args) {
        new TypicalGui();
    }

    public TypicalGui() {
        // The frame title is whatever Simple$RadTool.decrypt returns for its literal.
        super(Simple$RadTool.decrypt("")); 
        // Bridge in cell 0: passes this as a plain Object and gets back the Container that every
        // later add call targets.
        Container con = getContentPane(this);

        // The first inner array holds seven column entries and the second holds six row entries.
        // addInfoPane later derives an offset from the length of an array read back from the
        // table.
        double[][] size = {
            {10, -1, 5, -2, 5, -2, 10},
            {-2, 10, -1, 10, -2, 10}
        };
        DataSet table = new DataSet(size);
        // Bridge in cell 2 pairs the content pane with the DataSet. It runs before any component
        // is added, so the cells added later go into this layout.
        setLayout(con, table);


        // The menu bar is attached before the button panel, the swatches and the info pane, so the
        // constructor's order is also the order in which the content pane receives them.
        addMenuBar(con);


        addButtonPanel(con,table);


        addColorPanels(con, table);
        addInfoPane(con,table);

        // Registers the ExitOnClose listener before sizing, so the frame is fully wired by the
        // time pack runs.
        attachListener();
        // Bridge in cell 3 with width 640 and height 480. The pack bridge in cell 4 runs right
        // after it on the same frame.
        setSize(this, 640, 480);
       pack(this);
    }

    public void addMenuBar(Container con){
        JMenuBar mbar = new JMenuBar();

        // Four top-level labels. The index i used for them also selects the row of menuitems, so
        // the two arrays must stay the same length.
        String[] rootmenu = {Simple$RadTool.decrypt(""), 
                             Simple$RadTool.decrypt(""), 
                             Simple$RadTool.decrypt(""),
                             Simple$RadTool.decrypt("")};
        // The rows hold five, three, two and three labels, 13 items in all. Row i fills the menu
        // built from rootmenu[i]. A fifth root label without a fifth row would throw
        // ArrayIndexOutOfBoundsException in the inner loop.
        String[][] menuitems = {
         {Simple$RadTool.decrypt(""),
          Simple$RadTool.decrypt(""), 
          Simple$RadTool.decrypt(""),
          Simple$RadTool.decrypt(""),
          Simple$RadTool.decrypt("")},
         {Simple$RadTool.decrypt(""),
         Simple$RadTool.decrypt(""), 
         Simple$RadTool.decrypt("")},
        {Simple$RadTool.decrypt(""), 
        Simple$RadTool.decrypt("")},
        {Simple$RadTool.decrypt(""),
        Simple$RadTool.decrypt(""), 
        Simple$RadTool.decrypt("")},
        };
       for (int i=0; i<rootmenu.length; i++){
            JMenu child = new JMenu(rootmenu[i]);
            // The menu goes into the bar through bridge cell 5 before its items are added, so the
            // bar keeps the same left-to-right order as rootmenu.
            addMenu(mbar, child);
            for(int j=0; j<menuitems[i].length; j++){
                // Bridge cell 6 appends each item to the menu just created, in the order of its
                // row.
                addMenuItem(child, new JMenuItem(menuitems[i][j]));
            }
        }
        // Bridge cell 7 attaches the finished bar to the content pane with a third argument from
        // Simple$RadTool.decrypt.
        addMenuBarTo(con, mbar, Simple$RadTool.decrypt(""));
        
    }

    public void addButtonPanel(Container con, DataSet table){
        JPanel child1 = new JPanel();
        // Bridge cell 8 places the empty panel into the content pane first. The buttons added next
        // go into that panel, not into the content pane itself.
        addPanelTo(con, child1, Simple$RadTool.decrypt(""));
        // The loop runs for i = 1 through 5, giving five buttons.
        for (int i=1; i<=5; i++) {
            
            // Each label is built in a fresh StringBuffer. appendText (cell 12) adds a prefix,
            // appendInt (cell 11) adds i, and toText (cell 10) turns the buffer into the String
            // for the button, so the third button gets the prefix followed by 3. addButton is cell
            // 9.
            addButton(child1, new JButton(toText(appendInt(appendText(new StringBuffer(), Simple$RadTool.decrypt("")), i)))); 
        }
    }


    public void addColorPanels(Container con, DataSet table){
        // Five rows of two colours each. Row i gives the first and second ColorSwatch of one pass
        // through the loop.
        Color[][] colors = {{Color.white,   Color.black},
                            {Color.green,   Color.blue},
                            {Color.red,     Color.yellow},
                            {Color.pink,    Color.orange}, 
                            {Color.magenta, Color.cyan}};
        for (int i=0; i<colors.length; i++) {
            // Every pass calls the row-size bridge (cell 13) with index 2 and value -2 and the
            // column-size bridge (cell 14) with index 2 and value 5. These are the same arguments
            // on all five passes.
            setRowSize(table, 2, -2);
            setColumnSize(table, 2, 5);
            // The two swatches of a pair go through separate bridges, cell 15 and cell 16, each
            // with its own constraint string. Both receive this as the owning frame.
            addFirstCell(con, new ColorSwatch(this, colors[i][0]), Simple$RadTool.decrypt(""));
            addSecondCell(con, new ColorSwatch(this, colors[i][1]), Simple$RadTool.decrypt(""));
        }
        // Bridge cell 17 is called once, after all five pairs have been added.
        setGap(table, 2);

    
    }


    public void addInfoPane(Container con, DataSet table){
        // Reads back an array through bridge cell 18 and uses only its length. If that array is
        // the seven-entry first row passed to DataSet, size is 7.
        int size                = ((double[])getColumns(table)).length;
        JTextPane info          = new JTextPane();
        // With size 7 this gives offset 3. With fewer than four entries the offset would be
        // negative and is still appended as is.
        int offset              = size - 4; 
        // The label is built inside out: appendSuffix (cell 22) writes a decrypted prefix into a
        // new buffer, appendOffset (cell 21) appends the offset, and toLabel (cell 20) turns it
        // into a String. addTextPaneTo (cell 19) then places the pane with that string.
        addTextPaneTo(con, info, toLabel(appendOffset(appendSuffix(new StringBuffer(), Simple$RadTool.decrypt("")), offset)));
        
    }

    public void attachListener(){
        // Bridge cell 23 registers a new ExitOnClose bound to this frame.
        addWindowListener(this, new ExitOnClose(this));
        
        
    }

    // Decodes the packed call descriptor with a key taken from the caller signature and links the target method.
    private static java.lang.Object bootstrapLink(java.lang.invoke.MethodHandles.Lookup lookup, String _callerSignature, java.lang.invoke.MethodType type, String lineColumnFileData) { 
        // Working state for the decode below. hashA to hashD are the four keystream accumulators,
        // and keyWords holds the key derived from the caller signature.
        int[] scratch = null; int hashA = 0; int hashB = 0; Exception lastError = null;
        int hashC = 0; java.lang.invoke.MethodHandle handle; int[] keyWords = null; int index = 0;
        int length = 0; int spare = 0; char[] keyChars; int round = 0; int hashD = 0;
        char[] data = null; int state = 0;
        
        // state is set to 2 before any work, so an exception followed by continue re-tests the
        // condition and leaves the loop. The method then ends in the BootstrapMethodError at the
        // bottom, and only one attempt is ever made.
        while (state == 0) {
            scratch = null;
            try {
                state = 2;
                // The accumulators start from zero on every call. The same signature and data
                // therefore always produce the same keystream.
                hashD = round = hashA = hashB = 0;
                hashC = 0;
                spare = 0;
                keyChars = _callerSignature.toCharArray();
                keyWords = new int[4];
                // Each key word packs two chars, the odd-indexed one in the high 16 bits. For
                // chars 0x41 and 0x42 at positions 0 and 1, keyWords[0] is 0x00420041. A signature
                // shorter than eight chars throws here and ends in BootstrapMethodError.
                keyWords[0] = keyChars[1]<<16 | keyChars[0];
                keyWords[1] = keyChars[3]<<16 | keyChars[2];
                keyWords[2] = keyChars[5]<<16 | keyChars[4];
                keyWords[3] = keyChars[7]<<16 | keyChars[6];
                data = lineColumnFileData.toCharArray();
                length = data.length;
                index = 0;
                while(true) {
                    if (!(index < length)) {
                        break;
                    }
                    // The accumulators are remixed at the start of each 8-char block, at index 0,
                    // 8, 16 and so on. They are not reset between blocks, so each block's
                    // keystream depends on all earlier blocks.
                    if ((index%8)==0) {
                        round = 0;
                        // Runs 48 mixing rounds, round 0 through 47. Each round adds key word
                        // round % 4 plus the round number, so all four key words are used twelve
                        // times.
                        while(true) {
                            if (!(round<=47)) {
                                break;
                            }
                            // Each accumulator is updated from its partner's shifted, XORed value.
                            // Addition and left shifts wrap silently in 32-bit int arithmetic, and
                            // >> is an arithmetic shift that keeps the sign.
                            hashB += hashA + (((hashA << 6) ^ (hashA >> 8)) + (keyWords[(round%4)] + round));
                            hashA += hashB + (((hashB << 6) ^ (hashB >> 8)) + (keyWords[(round%4)] + round));
                            hashD += hashC + (((hashC << 6) ^ (hashC >> 8)) + (keyWords[(round%4)] + round));
                            hashC += hashD + (((hashD << 6) ^ (hashD >> 8)) + (keyWords[(round%4)] + round));
                            round++;
                        }
                    }
                    // The char's position inside its block picks the accumulator. Positions 0 and
                    // 4 use bits 16 to 31 of hashA, positions 1 and 5 the low 16 bits of hashB,
                    // positions 2 and 6 bits 16 to 31 of hashC, and positions 3 and 7 the low 16
                    // bits of hashD. The compound ^= narrows the int result back to char.
                    switch(index % 8) {
                    case 0: 
                    case 4: 
                        data[index] ^= (hashA >> 16);
                        break;
                    case 1: 
                    case 5: 
                        data[index] ^= hashB;
                        break;
                    case 2: 
                    case 6: 
                        data[index] ^= (hashC >> 16);
                        break;
                    case 3: 
                    case 7: 
                        data[index] ^= hashD;
                    }
                    index++;
                }
                // Decoded layout: data[0] is a kind code and data[1] is the class-name length n,
                // with the name at chars 2 to n+1. The method-name length m is at data[n+2], the
                // name follows, and the rest is the descriptor. With n = 5 and m = 3, the class
                // name is at 2 to 6, the method name at 8 to 10, and the descriptor starts at 11.
                java.lang.Class<?> klasse = java.lang.Class.forName(
                        new String(data, 2, data[1]));
                handle = null;
                // Kind code 184 resolves a static method. Every other value resolves a virtual
                // method, whose receiver becomes the handle's first parameter.
                switch ((char) data[0]) {
                case 184:
                    handle = lookup.findStatic(klasse,
                            new String(data, data[1]+3, data[data[1]+2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data, 3 + data[1] + data[2+data[1]], data.length - (data[1]+data[2+data[1]] + 3)), TypicalGui.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(klasse,
                            new String(data, data[1]+3, data[data[1]+2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data, 3 + data[1] + data[2+data[1]], data.length - (data[1]+data[2+data[1]] + 3)), TypicalGui.class.getClassLoader()));
                }
                // Adapts the found handle to the requested call type. CallLinkage.site later
                // requires the site's target type to equal exactly the type it passed in.
                handle = handle.asType(type);
            } catch(Exception e) {
                lastError = e;
                continue;
            }
            // A ConstantCallSite fixes the target for good, and each bridge caches it once in its
            // cell.
            return new java.lang.invoke.ConstantCallSite(handle);
        }
        throw new java.lang.BootstrapMethodError();
    }

    private static java.awt.Container getContentPane(Object v0) { 
        java.awt.Container res;
        // Cell 0 is read without locking. Several threads may resolve at the same time, but keep
        // lets only the first stored result into the cell.
        CallLinkage linkage = CallLinkage.cells.get(0);
        if(linkage == null ) {
            try {
                // The bootstrap receives this class's lookup and the (Object)Container type from
                // contentPaneType. That type must match the invokeExact shape below, or site
                // rejects it.
                linkage= CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", contentPaneType(), "" ), null);
            } catch ( LinkageError e ) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // from get instead of resolving again.
                linkage= CallLinkage.keep(0, null, e );
            }
        }

        try {
            // invokeExact needs the call's static type to be exactly (Object)Container, which the
            // Container cast supplies. Changing the cast or the parameter type without changing
            // contentPaneType would raise WrongMethodTypeException.
            res = (java.awt.Container) ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0);
        } catch ( Throwable thrown ) {
            // pass rethrows any Throwable from the target unchanged, including checked ones,
            // without wrapping.
            throw CallLinkage.pass( thrown );
        }
        return res;
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle itself. Every bridge calls this on its first
        // resolution, so it is looked up at most once per stored result.
        CallLinkage linkage = CallLinkage.cells.get(1);
        if(linkage == null ) {
            try {
                Class<?> klasse = TypicalGui.class;
                // Looks up a static method on TypicalGui with the four-parameter bootstrapType
                // shape.
                java.lang.invoke.MethodHandle mh = java.lang.invoke.MethodHandles.lookup().findStatic(klasse, "", bootstrapType());
                linkage= CallLinkage.keep(1, mh, null);
            } catch ( java.lang.ReflectiveOperationException e ) {
                // A ReflectiveOperationException is turned into the matching LinkageError by
                // failure before being cached.
                linkage= CallLinkage.keep(1, null, CallLinkage.failure(e) );
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(1, null, e );
            }
        }

        // get either returns the handle or throws the LinkageError stored in cell 1.
        return (java.lang.invoke.MethodHandle)linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // The shape is (Lookup, String, MethodType, String) returning Object, the same parameter
        // list as bootstrapLink.
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class });
    }

    private static java.lang.invoke.MethodType contentPaneType() {
        java.lang.Class[] parameters = new java.lang.Class[1];
        parameters[0] = java.lang.Object.class;
        // (Object)Container, the exact type used by getContentPane's invokeExact.
        return java.lang.invoke.MethodType.methodType(java.awt.Container.class, parameters );
    }

    private static void setLayout(Object v0, Object v1) { 
        // Cell 2, typed (Object, Object)void and shared with addWindowListener's shape. Each
        // bridge still keeps its own cell and so its own target.
        CallLinkage linkage = CallLinkage.cells.get(2);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsVoidType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(2, null, e );
            }
        }

        try {
            ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
    }

    private static java.lang.invoke.MethodType twoObjectsVoidType() {
        java.lang.Class[] parameters = new java.lang.Class[2];
        parameters[0] = java.lang.Object.class;
        parameters[1] = java.lang.Object.class;
        // Shape (Object, Object)void, used by cells 2 and 23.
        return java.lang.invoke.MethodType.methodType(void.class, parameters );
    }

    private static void setSize(Object v0, int v1, int v2) { 
        // Cell 3, with the int parameters kept primitive so the arguments 640 and 480 are passed
        // without boxing under invokeExact.
        CallLinkage linkage = CallLinkage.cells.get(3);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntIntVoidType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(3, null, e );
            }
        }

        try {
            ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1, v2);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
    }

    private static java.lang.invoke.MethodType objectIntIntVoidType() {
        java.lang.Class[] parameters = new java.lang.Class[3];
        parameters[0] = java.lang.Object.class;
        parameters[1] = int.class;
        parameters[2] = int.class;
        return java.lang.invoke.MethodType.methodType(void.class, parameters );
    }

    private static void pack(Object v0) { 
        // Cell 4, single Object argument, no result.
        CallLinkage linkage = CallLinkage.cells.get(4);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(4, null, e );
            }
        }

        try {
            ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
    }

    private static java.lang.invoke.MethodType objectVoidType() {
        java.lang.Class[] parameters = new java.lang.Class[1];
        parameters[0] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(void.class, parameters );
    }

    private static javax.swing.JMenu addMenu(Object v0, Object v1) { 
        javax.swing.JMenu res;
        // Cell 5. The returned JMenu is cast to match the (Object, Object)JMenu type, but the
        // caller ignores it.
        CallLinkage linkage = CallLinkage.cells.get(5);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsJMenuType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(5, null, e );
            }
        }

        try {
            res = (javax.swing.JMenu) ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
        return res;
    }

    private static java.lang.invoke.MethodType twoObjectsJMenuType() {
        java.lang.Class[] parameters = new java.lang.Class[2];
        parameters[0] = java.lang.Object.class;
        parameters[1] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(javax.swing.JMenu.class, parameters );
    }

    private static javax.swing.JMenuItem addMenuItem(Object v0, Object v1) { 
        javax.swing.JMenuItem res;
        // Cell 6, same pattern with a JMenuItem result.
        CallLinkage linkage = CallLinkage.cells.get(6);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsJMenuItemType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(6, null, e );
            }
        }

        try {
            res = (javax.swing.JMenuItem) ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
        return res;
    }

    private static java.lang.invoke.MethodType twoObjectsJMenuItemType() {
        java.lang.Class[] parameters = new java.lang.Class[2];
        parameters[0] = java.lang.Object.class;
        parameters[1] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(javax.swing.JMenuItem.class, parameters );
    }

    private static void addMenuBarTo(Object v0, Object v1, Object v2) { 
        // Cell 7, three Object arguments and no result, the shape also used by cells 8, 15, 16 and
        // 19.
        CallLinkage linkage = CallLinkage.cells.get(7);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsVoidType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(7, null, e );
            }
        }

        try {
            ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1, v2);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
    }

    private static java.lang.invoke.MethodType threeObjectsVoidType() {
        java.lang.Class[] parameters = new java.lang.Class[3];
        parameters[0] = java.lang.Object.class;
        parameters[1] = java.lang.Object.class;
        parameters[2] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(void.class, parameters );
    }

    private static void addPanelTo(Object v0, Object v1, Object v2) { 
        // Cell 8 shares threeObjectsVoidType with cell 7 but has its own site, so the two can
        // resolve to different targets.
        CallLinkage linkage = CallLinkage.cells.get(8);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsVoidType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(8, null, e );
            }
        }

        try {
            ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1, v2);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
    }

    private static java.awt.Component addButton(Object v0, Object v1) { 
        java.awt.Component res;
        // Cell 9. The Component result matches twoObjectsComponentType and is discarded by
        // addButtonPanel.
        CallLinkage linkage = CallLinkage.cells.get(9);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsComponentType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(9, null, e );
            }
        }

        try {
            res = (java.awt.Component) ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
        return res;
    }

    private static java.lang.invoke.MethodType twoObjectsComponentType() {
        java.lang.Class[] parameters = new java.lang.Class[2];
        parameters[0] = java.lang.Object.class;
        parameters[1] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(java.awt.Component.class, parameters );
    }

    private static String toText(Object v0) { 
        String res;
        // Cell 10. The (Object)String type is shared with toLabel in cell 20.
        CallLinkage linkage = CallLinkage.cells.get(10);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectStringType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(10, null, e );
            }
        }

        try {
            res = (String) ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
        return res;
    }

    private static java.lang.invoke.MethodType objectStringType() {
        java.lang.Class[] parameters = new java.lang.Class[1];
        parameters[0] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(String.class, parameters );
    }

    private static java.lang.StringBuffer appendInt(Object v0, int v1) { 
        java.lang.StringBuffer res;
        // Cell 11. The int stays primitive to match objectIntStringBufferType. The returned buffer
        // is passed straight to toText.
        CallLinkage linkage = CallLinkage.cells.get(11);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntStringBufferType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(11, null, e );
            }
        }

        try {
            res = (java.lang.StringBuffer) ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
        return res;
    }

    private static java.lang.invoke.MethodType objectIntStringBufferType() {
        java.lang.Class[] parameters = new java.lang.Class[2];
        parameters[0] = java.lang.Object.class;
        parameters[1] = int.class;
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuffer.class, parameters );
    }

    private static java.lang.StringBuffer appendText(Object v0, Object v1) { 
        java.lang.StringBuffer res;
        // Cell 12 starts each button label. Its result is the buffer that appendInt receives.
        CallLinkage linkage = CallLinkage.cells.get(12);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsStringBufferType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(12, null, e );
            }
        }

        try {
            res = (java.lang.StringBuffer) ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
        return res;
    }

    private static java.lang.invoke.MethodType twoObjectsStringBufferType() {
        java.lang.Class[] parameters = new java.lang.Class[2];
        parameters[0] = java.lang.Object.class;
        parameters[1] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuffer.class, parameters );
    }

    private static void setRowSize(Object v0, int v1, double v2) { 
        // Cell 13, typed (Object, int, double)void. The int literal 2 and the double -2 are
        // widened or passed as the type requires.
        CallLinkage linkage = CallLinkage.cells.get(13);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntDoubleVoidType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(13, null, e );
            }
        }

        try {
            ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1, v2);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
    }

    private static java.lang.invoke.MethodType objectIntDoubleVoidType() {
        java.lang.Class[] parameters = new java.lang.Class[3];
        parameters[0] = java.lang.Object.class;
        parameters[1] = int.class;
        parameters[2] = double.class;
        return java.lang.invoke.MethodType.methodType(void.class, parameters );
    }

    private static void setColumnSize(Object v0, int v1, double v2) { 
        // Cell 14, same type as cell 13 and its own site.
        CallLinkage linkage = CallLinkage.cells.get(14);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntDoubleVoidType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(14, null, e );
            }
        }

        try {
            ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1, v2);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
    }

    private static void addFirstCell(Object v0, Object v1, Object v2) { 
        // Cell 15 adds the first swatch of each pair.
        CallLinkage linkage = CallLinkage.cells.get(15);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsVoidType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(15, null, e );
            }
        }

        try {
            ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1, v2);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
    }

    private static void addSecondCell(Object v0, Object v1, Object v2) { 
        // Cell 16 adds the second swatch of each pair.
        CallLinkage linkage = CallLinkage.cells.get(16);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsVoidType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(16, null, e );
            }
        }

        try {
            ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1, v2);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
    }

    private static void setGap(Object v0, int v1) { 
        // Cell 17, typed (Object, int)void.
        CallLinkage linkage = CallLinkage.cells.get(17);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntVoidType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(17, null, e );
            }
        }

        try {
            ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
    }

    private static java.lang.invoke.MethodType objectIntVoidType() {
        java.lang.Class[] parameters = new java.lang.Class[2];
        parameters[0] = java.lang.Object.class;
        parameters[1] = int.class;
        return java.lang.invoke.MethodType.methodType(void.class, parameters );
    }

    private static double[] getColumns(Object v0) { 
        double[] res;
        // Cell 18. The result is cast to double[] to match objectDoubleArrayType, and only its
        // length is used.
        CallLinkage linkage = CallLinkage.cells.get(18);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectDoubleArrayType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(18, null, e );
            }
        }

        try {
            res = (double[]) ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
        return res;
    }

    private static java.lang.invoke.MethodType objectDoubleArrayType() {
        java.lang.Class[] parameters = new java.lang.Class[1];
        parameters[0] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(double[].class, parameters );
    }

    private static void addTextPaneTo(Object v0, Object v1, Object v2) { 
        // Cell 19 places the info pane with its built label.
        CallLinkage linkage = CallLinkage.cells.get(19);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsVoidType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(19, null, e );
            }
        }

        try {
            ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1, v2);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
    }

    private static String toLabel(Object v0) { 
        String res;
        // Cell 20 converts the info-pane buffer to a String.
        CallLinkage linkage = CallLinkage.cells.get(20);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectStringType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(20, null, e );
            }
        }

        try {
            res = (String) ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
        return res;
    }

    private static java.lang.StringBuffer appendOffset(Object v0, int v1) { 
        java.lang.StringBuffer res;
        // Cell 21 appends the int offset computed in addInfoPane.
        CallLinkage linkage = CallLinkage.cells.get(21);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntStringBufferType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(21, null, e );
            }
        }

        try {
            res = (java.lang.StringBuffer) ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
        return res;
    }

    private static java.lang.StringBuffer appendSuffix(Object v0, Object v1) { 
        java.lang.StringBuffer res;
        // Cell 22 starts the info-pane label in a new StringBuffer.
        CallLinkage linkage = CallLinkage.cells.get(22);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(22, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsStringBufferType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(22, null, e );
            }
        }

        try {
            res = (java.lang.StringBuffer) ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
        return res;
    }

    private static void addWindowListener(Object v0, Object v1) { 
        // Cell 23, the last bridge. Its index is the highest that fits the 24-slot array.
        CallLinkage linkage = CallLinkage.cells.get(23);
        if(linkage == null ) {
            try {
                linkage= CallLinkage.keep(23, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsVoidType(), "" ), null);
            } catch ( LinkageError e ) {
                linkage= CallLinkage.keep(23, null, e );
            }
        }

        try {
            ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(v0, v1);
        } catch ( Throwable thrown ) {
            throw CallLinkage.pass( thrown );
        }
    }

    // Holds one resolved call site (or the error from resolving it) per cell.
    private final static class CallLinkage {

        /**
         * 24 slots: cell 1 holds the bootstrap handle and cells 0 and 2 to 23 hold one call site
         * per bridge. A new bridge needs an unused index and a larger array.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage>(24);

        /**
         * Either the resolved object (a call site or a method handle) or, when resolution failed,
         * null with error set. The keep calls in this class pass exactly one of them as non-null.
         */
        final Object value;
        final LinkageError error;

        CallLinkage( Object value, LinkageError error ) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep( int index, Object value, LinkageError error ) {

            // compareAndSet installs only into an empty slot, so when threads race the first
            // stored result wins and later ones are dropped. The returned value is read back from
            // the slot, not the new object.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {

            // A failed resolution stays failed: every later call rethrows the same stored
            // LinkageError instance.
            if ( error != null ) {
                throw error;
            }

            return value;
        }

        static Object site( java.lang.invoke.MethodHandle boot_, Object ... args )   {

            try {
                // args are passed in order as lookup, name, type and extra string, so args[2] is
                // the MethodType the bridge expects.
                Object res = boot_.invokeWithArguments(args);
                if ( !( res instanceof java.lang.invoke.CallSite ) ) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type exactly, because the bridges
                // invoke it with invokeExact.
                if ( !(((java.lang.invoke.CallSite)res).getTarget().type().equals(args[2])) ) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return res;
            } catch ( Error err ) {
                throw err;
            } catch ( Throwable t )  {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static Object constant( java.lang.invoke.MethodHandle boot_, Object ... args )   {

            try {

                // Rejects a bootstrap handle that has fewer than two parameters or whose first
                // parameter is not Lookup, before invoking it.
                if (( boot_.type().parameterCount() < 2 ) || ( boot_.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
                    throw new java.lang.BootstrapMethodError();
                }

                // Calls the bootstrap, then passes its result through an identity handle for the
                // Class in args[2], which checks the result against that class before returning
                // it.
                return java.lang.invoke.MethodHandles.identity((Class<?>)(args[2])).invoke( boot_.invokeWithArguments(args));
            } catch ( Error err ) {
                throw err;
            } catch ( Throwable t )  {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static LinkageError failure( java.lang.ReflectiveOperationException ex ) {

            LinkageError err;
            // If the reflective exception already wraps a LinkageError, that error is returned as
            // is.
            if ( ex.getCause() instanceof LinkageError ) {
                return (LinkageError) ex.getCause();
            }

            // IncompatibleClassChangeError is the default. Access, missing-method and
            // missing-field exceptions are replaced with their matching Error types, in that
            // order.
            err = new java.lang.IncompatibleClassChangeError(ex.getMessage());
            if ( ex instanceof java.lang.IllegalAccessException ) {
                err = new java.lang.IllegalAccessError(ex.getMessage());
            }
            if ( ex instanceof java.lang.NoSuchMethodException ) {
                err = new java.lang.NoSuchMethodError(ex.getMessage());
            }
            if ( ex instanceof java.lang.NoSuchFieldException ) {
                err = new java.lang.NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original exception's cause when it has one, otherwise the exception
            // itself.
            err.initCause(ex.getCause()==null ? ex : ex.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass( Throwable t ) throws T {
            // The unchecked cast to T lets a checked Throwable leave a method that declares none.
            // Callers write throw pass(t) so the compiler sees that the statement never completes
            // normally.
            throw (T) t;
        }
    }
}

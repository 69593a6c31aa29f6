package example;

import java.awt.Frame;

/**
 * The layout tool's window: its tool panels open their option dialogs on it
 * and its window closer closes it.
 */
public class RadTool extends Frame {
}

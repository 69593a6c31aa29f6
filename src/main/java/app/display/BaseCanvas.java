package app.display;

import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * A panel that listens to its own component events: subclasses override the
 * events they handle (the double-buffered and image panels rebuild their
 * buffers when resized).
 */
public class BaseCanvas extends Panel implements ComponentListener {

    /**
     * Registers itself as its own listener, so a subclass only overrides the events it needs; the
     * empty handlers below ignore the rest.
     */
    public BaseCanvas() {
        addComponentListener(this);
    }

    @Override
    public void componentResized(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }
}

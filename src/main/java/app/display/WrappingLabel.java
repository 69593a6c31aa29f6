package app.display;

import java.awt.Label;

/**
 * One line of an option dialog's wrapped message.
 */
public class WrappingLabel extends Label {

    /**
     * The text is shown as given; this class splits nothing itself.
     */
    public WrappingLabel(String text) {
        super(text);
    }
}

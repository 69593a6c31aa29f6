package app.display;

import java.awt.Button;

/**
 * A button of the option dialog, made from its label.
 */
public class BevelButton extends Button {

    /**
     * The label becomes the button's text exactly as given.
     */
    public BevelButton(String label) {
        super(label);
    }
}

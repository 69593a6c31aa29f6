package com.galletec.nxt.components;

import javax.swing.JButton;

/**
 * A button of the program's components; {@link LogoPanel}'s logger is named after it.
 * Nothing in this source creates one.
 */
class GraphButton extends JButton {
}

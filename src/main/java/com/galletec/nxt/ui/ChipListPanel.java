package com.galletec.nxt.ui;

import javax.swing.JPanel;

/**
 * The panel that owns a {@link PanelToggleListener}. Nothing in this source creates one.
 */
class ChipListPanel extends JPanel {
}

package com.galletec.nxt.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action of the {@link AboutPanel}'s link button: shows the collected messages again.
 */
class LinkActionListener implements ActionListener {
    final AboutPanel panel;

    LinkActionListener(AboutPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Every click reloads the panel; the listener keeps no state of its own.
        panel.reload();
    }
}

package com.galletec.imageviewer;

import com.galletec.nxt.ui.AboutPanel;

/**
 * The program's window: its dashboard shows the log lines.
 */
class ImageFrame {
    static AboutPanel dashboard = new AboutPanel();
}

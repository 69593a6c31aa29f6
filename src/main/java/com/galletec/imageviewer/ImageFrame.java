package com.galletec.imageviewer;

import com.galletec.nxt.ui.AboutPanel;

/** Holds the AboutPanel that LogFormatter adds its log lines to. */
class ImageFrame {
    /**
     * Made once when the class is loaded and shared by every user.
     */
    static AboutPanel dashboard = new AboutPanel();
}

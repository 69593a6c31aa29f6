package com.galletec.nxt.chips;

import javax.swing.JPanel;

/**
 * A chip (plug-in): the class that a chip's jar names, loaded and made by {@link ChipLoader}.
 * The chips implement it; the program holds none of its own.
 */
public interface Chip {

    JPanel getPanel();

    String getVersion();

    String getInternalName();

    String getMenuName();

    /**
     * The icon is named by a string, not handed over as an image.
     */
    String getIcon();

    int[] getPermissions();

    JPanel getSettingsPanel();
}

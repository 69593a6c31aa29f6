package com.galletec.nxt.ui;

/**
 * The group of the menu that a {@link com.galletec.nxt.components.MenuButton} belongs to.
 */
public enum MenuGroup {
    /**
     * The only constant, so every non-null group is DEFAULT.
     */
    DEFAULT
}

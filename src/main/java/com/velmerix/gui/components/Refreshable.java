package com.velmerix.gui.components;

/**
 * Implemented by UI components that can be refreshed
 */
public interface Refreshable {
    /**
     * Takes no arguments and returns nothing; each implementation decides what it reloads.
     */
    public void refresh();
}

package com.velmerix.gui;

import com.velmerix.estimate.Estimation;

/**
 * Encapsulates the portion of the UI that displays file listings.
 */
public interface ResultsView {
    /**
     * Signal that the data has changed (reloaded, probably).
     */
    void refresh();

    /**
     * Adjust an existing adjustment or add a new one.
     */
    void showAdjustment(Estimation est);
}

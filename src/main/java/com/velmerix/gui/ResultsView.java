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
     * Opens the estimate window on the given estimate.
     */
    void showEstimate(Estimation est);
}

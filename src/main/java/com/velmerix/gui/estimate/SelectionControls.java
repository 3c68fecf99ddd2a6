package com.velmerix.gui.estimate;

import com.velmerix.parts.PartsType;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Toolbar actions for selection in the order view.
 */
public interface SelectionControls {

    /**
     * Marks the UI as dirty and updates controls.
     */
    void markDirty();

    /**
     * Refreshes toolbar state.
     *
     * @param processed true when the estimate has been processed
     */
    void refreshState(boolean processed);

    /**
     * Returns selected values and parts types.
     *
     * @return selection pair
     */
    Pair<List<String>, List<PartsType>> getSelection();

    /**
     * Sets locked state for toolbar controls.
     *
     * @param locked true to lock controls
     */
    void setLocked(boolean locked);
}

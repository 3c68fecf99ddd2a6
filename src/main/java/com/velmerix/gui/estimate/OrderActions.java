package com.velmerix.gui.estimate;

import com.velmerix.estimate.Estimation;

/**
 * Actions of the estimate window, called by its toolbar and its lines.
 */
public interface OrderActions {

    void enableControls();

    /**
     * @return true when the estimate has been processed
     */
    boolean isAdjusted();

    Estimation getConfig();

    /**
     * Marks the estimate as not processed.
     */
    void saveState();

    /**
     * @return the RO number entered
     */
    String getLabel();

    void resetFields();

    /**
     * Stores the RO number entered in the estimate.
     */
    void applyRoNumber();

    void validateFields();

    /**
     * @return the estimate ID entered
     */
    String getEstimateId();

    void packLayout();

    void displayErrors();

    void updateTotals();

    void focusFirst();

    /**
     * @return the discount entered, or null when it is invalid
     */
    Double getAmount();

    /**
     * Includes every line.
     */
    void markDirty();

    /**
     * Leaves every line unchanged, but those not to order.
     */
    void performSearch();

    /**
     * Orders no line.
     */
    void clearResults();

    /**
     * Orders no line but the PAN ones.
     */
    void lockControls();

    void initLayout();

    void cancelEdit();

    void applyEdits();

    void refresh();
}

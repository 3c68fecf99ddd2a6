package com.velmerix.gui.estimate;

import com.velmerix.estimate.Estimation;

/**
 * Actions of the estimate window, called by its toolbar and its lines.
 */
public interface OrderActions {

    void showShopName();

    /**
     * @return true when the estimate has been processed
     */
    boolean isAdjusted();

    Estimation getEstimation();

    /**
     * Marks the estimate as not processed.
     */
    void clearAdjusted();

    /**
     * @return the RO number entered
     */
    String getRoNumber();

    void focusRoNumber();

    /**
     * Stores the RO number entered in the estimate.
     */
    void applyRoNumber();

    void showNewRoNumber();

    /**
     * @return the estimate ID entered
     */
    String getEstimateId();

    void focusEstimateId();

    void applyEstimateId();

    void showNewEstimateId();

    void hideWindow();

    /**
     * @return the discount entered, or null when it is invalid
     */
    Double getDiscount();

    /**
     * Includes every line set not to change (N/C).
     */
    void changeAllNcToInclude();

    /**
     * Leaves every line unchanged, but those not to order.
     */
    void setAllNotToChange();

    /**
     * Orders no line.
     */
    void setAllNotToOrder();

    /**
     * Orders no line but the PAN ones.
     */
    void orderOemOnly();

    /**
     * Has no comment here; go by the implementing class.
     */
    void restoreLines();

    void toggleSupplement();

    void trackColumnWidth();

    void refresh();
}

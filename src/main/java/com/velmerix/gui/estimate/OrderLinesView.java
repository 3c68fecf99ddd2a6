package com.velmerix.gui.estimate;

import com.velmerix.estimate.Estimation;
import com.velmerix.parts.PartsType;

import java.util.List;

import javax.swing.JTable;

/**
 * The parts lines of the open estimate, as the toolbar and the invoice dialogs see them.
 */
public interface OrderLinesView {

    /**
     * Shows only the lines of these parts types.
     */
    void setPartsTypes(List<PartsType> partsTypes);

    /**
     * Applies the discount to the selected parts types.
     */
    void applyDiscount(Double discount);

    /**
     * Restores the original lines.
     */
    void refreshView();

    /**
     * Commits the changes and pushes the estimate to the trader folders.
     *
     * @return false when the changes could not be committed
     */
    boolean push(boolean readOnly);

    /**
     * Drops all changes.
     */
    void discardChanges();

    /**
     * Exports the lines of the estimate as a PDF.
     */
    void exportPdf(Estimation estimation);

    /**
     * Once the A/M cost is applied: pushes the estimate when auto commit is on, else lets the A/M price be edited.
     */
    void onPricesApplied();

    /**
     * @return the estimate shown
     */
    Estimation getEstimation();

    /**
     * Records an issued invoice on a line.
     */
    void recordInvoice(Integer lineNum, Long inventoryId, int qty, boolean vendor, Long invoiceNumber);

    /**
     * Rows are keyed by line number there; the table shows its rows in order.
     */
    LineItemTableModel getModel();

    JTable getTable();
}
